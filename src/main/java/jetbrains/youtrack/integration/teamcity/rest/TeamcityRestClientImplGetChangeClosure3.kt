package jetbrains.youtrack.integration.teamcity.rest

internal class TeamcityRestClientImplGetChangeClosure3(
        private val revisionId: String,
        private val buildTypeId: String
) : () -> String {
    override fun invoke(): String = "Exception when getting a TeamCity commit $revisionId in build type $buildTypeId"
}
