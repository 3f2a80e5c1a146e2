/*
 * Pulls one TeamCity change, identified by a hash, through the shared change-pulling flow and
 * exposes it as the action's result. The base class drives the pull; this class only supplies the
 * change list and picks the result from it.
 */
package jetbrains.youtrack.integration.teamcity.service

import jetbrains.buildServer.server.rest.data.Change
import jetbrains.youtrack.integration.teamcity.dtos.TeamcityChangeDTO
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.integration.teamcity.rest.TeamcityRestClient
import jetbrains.youtrack.integration.vcs.ResultedPullAction

internal class TeamcityPullSingleChangesAction(restClient: TeamcityRestClient,
                                      teamcityService: TeamcityService,
                                      processor: XdTeamcityChangeProcessor,
                                      private val hash:String)
    : ResultedPullAction<TeamcityChangeDTO>, TeamcityPullChangesAction(restClient, teamcityService, processor) {
    override var result: TeamcityChangeDTO? = null

    /**
     * Returns null rather than an empty list when the client finds no change for this build type
     * and hash; otherwise returns a one-element list.
     */
    override fun teamcityChanges(): List<Change>? = restClient.getChange(data.buildTypeId, hash)?.let { listOf(it) }

    // keeps the last pulled change as the result
    override fun process() {
        changes.forEach { result = it }
    }
}
