/*
 * A factory service that creates TeamCity pull actions for a processor: a project sync, a pull of
 * changes, or a fetch of one change by hash. Each action shares the injected TeamcityService.
 */
package jetbrains.youtrack.integration.teamcity.service

import jetbrains.youtrack.integration.teamcity.dtos.TeamcityChangeDTO
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.integration.teamcity.rest.TeamcityRestClient
import jetbrains.youtrack.integration.vcs.ResultedPullAction

import org.springframework.stereotype.Service

@Service
class TeamcityChangesService(
        private val teamcityService: TeamcityService) {
    fun newSyncProjectAction(restClient: TeamcityRestClient, processor: XdTeamcityChangeProcessor): TeamcityPullAction =
            TeamcitySyncProjectAction(restClient, teamcityService, processor)

    /**
     * Returns a ResultedPullAction over change DTOs rather than a TeamcityPullAction.
     */
    fun newSingleChangeAction(restClient: TeamcityRestClient, processor: XdTeamcityChangeProcessor, hash: String): ResultedPullAction<TeamcityChangeDTO> =
            TeamcityPullSingleChangesAction(restClient, teamcityService, processor, hash)

    fun newAction(restClient: TeamcityRestClient, processor: XdTeamcityChangeProcessor): TeamcityPullAction =
            TeamcityPullChangesAction(restClient, teamcityService, processor)
}
