package jetbrains.youtrack.integration.teamcity.impl.api

object TeamcityRestClientImplRawGetClosure2 : () -> String {
    override fun invoke() = "Error while communicating with TeamCity"
}
