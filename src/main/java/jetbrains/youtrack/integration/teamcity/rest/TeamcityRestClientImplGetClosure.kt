package jetbrains.youtrack.integration.teamcity.rest

object TeamcityRestClientImplGetClosure : () -> String {
    override fun invoke(): String {
        return "Error while communicating with TeamCity"
    }
}
