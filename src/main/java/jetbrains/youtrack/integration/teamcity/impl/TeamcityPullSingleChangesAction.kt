/*
 * Fetches a single TeamCity change by hash through the inherited pull flow and exposes the
 * processed change as this action's result.
 */
package jetbrains.youtrack.integration.teamcity.impl

import jetbrains.buildServer.server.rest.data.Change
import jetbrains.youtrack.integration.service.pulling.ResultedPullAction
import jetbrains.youtrack.integration.service.vcs.VcsChangesService
import jetbrains.youtrack.integration.teamcity.dto.TeamcityChangeDTO
import jetbrains.youtrack.integration.teamcity.impl.api.TeamcityRestClient
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor

internal class TeamcityPullSingleChangesAction(restClient: TeamcityRestClient, vcsChangesService: VcsChangesService, processor: XdTeamcityChangeProcessor, private val hash: String)
    : TeamcityPullChangesAction(restClient, vcsChangesService, processor), ResultedPullAction<TeamcityChangeDTO> {

    override var result: TeamcityChangeDTO? = null

    /**
     * Wraps the one change in a one-element list, or returns null when the client finds no change
     * for this build type and hash.
     */
    override fun teamcityChanges(): List<Change>? {
        val change = restClient.getChange(data.buildTypeId, hash)
        return if (change != null) {
            listOf(change)
        } else {
            null
        }
    }

    /**
     * Leaves result holding the last processed change; with no changes, result stays null.
     */
    override fun process() {
        changes.forEach {
            result = it
        }
    }
}
