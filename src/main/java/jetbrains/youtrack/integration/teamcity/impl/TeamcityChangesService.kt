/*
 * Creates TeamCity pull actions for a processor and REST client: a project sync, a pull of all
 * changes, or a pull of one change identified by a hash. The injected VcsChangesService goes to
 * both change-pulling actions but not to the sync action. Each call returns a new action instance.
 */
package jetbrains.youtrack.integration.teamcity.impl

import jetbrains.youtrack.integration.service.pulling.ResultedPullAction
import jetbrains.youtrack.integration.service.vcs.VcsChangesService
import jetbrains.youtrack.integration.teamcity.dto.TeamcityChangeDTO
import jetbrains.youtrack.integration.teamcity.impl.api.TeamcityRestClient
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import org.springframework.stereotype.Service

@Service
class TeamcityChangesService(
        private val vcsChangesService: VcsChangesService
) {

    fun newSyncProjectAction(restClient: TeamcityRestClient, processor: XdTeamcityChangeProcessor): TeamcityPullAction =
            TeamcitySyncProjectAction(restClient, processor)

    /**
     * Unlike the other factories, this one returns a ResultedPullAction typed to TeamcityChangeDTO
     * rather than a TeamcityPullAction.
     */
    fun newSingleChangeAction(restClient: TeamcityRestClient, processor: XdTeamcityChangeProcessor, hash: String): ResultedPullAction<TeamcityChangeDTO> =
        TeamcityPullSingleChangesAction(restClient, vcsChangesService, processor, hash)

    fun newAction(restClient: TeamcityRestClient, processor: XdTeamcityChangeProcessor): TeamcityPullAction =
            TeamcityPullChangesAction(restClient, vcsChangesService, processor)
}
