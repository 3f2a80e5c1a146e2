/*
 * Lists non-archived TeamCity projects through the REST client and wraps each one, passing itself
 * as the client supplier so projects can later fetch build configurations.
 */
package jetbrains.youtrack.integration.teamcity.gap

import jetbrains.youtrack.integration.teamcity.impl.api.TeamcityRestClient

class TeamcityRestDatabase(val rest: TeamcityRestClient) : () -> TeamcityRestClient {
    override fun invoke(): TeamcityRestClient = rest

    fun all(): Sequence<TeamcityProject> {
        return rest.getProjectsList()
            .filterNot { it.archived }
            .map { TeamcityProject(it.id, it.name, data = it, rest = this) }.asSequence()
    }
}
