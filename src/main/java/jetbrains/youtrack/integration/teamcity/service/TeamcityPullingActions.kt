/*
 * Builds lists of pull actions for one TeamCity server, for one of its change processors, or for a
 * single commit. The REST client is created inside a transient-store transaction when the object
 * is constructed, and it is validated once right after. Every builder method reuses that one
 * validation result and returns an empty list or null if it failed. forServer puts an
 * UpdateLastFetchStart action first and then appends the actions that forProcessor builds for each
 * change processor.
 */
package jetbrains.youtrack.integration.teamcity.service

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.integration.service.AbstractVcsService
import jetbrains.youtrack.integration.teamcity.dtos.TeamcityChangeDTO
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityServer
import jetbrains.youtrack.integration.teamcity.rest.TeamcityRestClient
import jetbrains.youtrack.integration.teamcity.rest.TeamcityValidationResult
import jetbrains.youtrack.integration.vcs.PullAction
import jetbrains.youtrack.integration.vcs.ResetStateMessageAction
import jetbrains.youtrack.integration.vcs.ResultedPullAction
import jetbrains.youtrack.integration.vcs.UpdateLastFetchStart

class TeamcityPullingActions(
        private val service: TeamcityService,
        private val buildsService: TeamcityBuildsService,
        private val changesService: TeamcityChangesService,
        private val server: XdTeamcityServer
) {
    /**
     * The server entity is read here, so the client lookup and its log line run inside a
     * transaction with the configured query-cancelling policy.
     */
    private val restClient: TeamcityRestClient = DnqUtils.getTransientStore().transactional(
            queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
        AbstractVcsService.logger.info("getting client for ${server.url}")
        service.unvalidatedClient(server)
    }

    /**
     * This is computed only once, at construction. A client that later becomes valid or invalid is
     * not seen by this instance.
     */
    private var validationResult: TeamcityValidationResult = restClient.validate()

    fun forServer(): List<PullAction> {
        if (checkValid() == null) {
            return emptyList()
        }
        return arrayListOf<List<PullAction>>(listOf(UpdateLastFetchStart(server))).also { actions ->
            DnqUtils.getTransientStore().transactional(
                    queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
                // Only processors of type XdTeamcityChangeProcessor get actions. With two such
                // processors the flattened result holds 1 + 2×4 = 9 actions.
                server.legibleProcessors.filterIsInstance<XdTeamcityChangeProcessor>().forEach {
                    actions.add(forProcessor(it))
                }
            }
        }.flatten()
    }

    fun forProcessor(processor: XdTeamcityChangeProcessor): List<PullAction> {
        if(checkValid() == null) return emptyList()

        return listOf(
                // ResetStateMessageAction goes before the other actions
                ResetStateMessageAction(processor),
                changesService.newSyncProjectAction(restClient, processor),
                changesService.newAction(restClient, processor),
                buildsService.newAction(restClient, processor)
        )

    }

    fun forCommit(hash: String, processor: XdTeamcityChangeProcessor): ResultedPullAction<TeamcityChangeDTO>? {
        if(checkValid() == null) return null

        return changesService.newSingleChangeAction(restClient, processor, hash)
    }

    /**
     * Logs the validation error each time it is called on an invalid client. Callers use only the
     * null check, not the returned client.
     */
    private fun checkValid(): TeamcityRestClient? {
        if (!validationResult.valid) {
            AbstractVcsService.logger.info("teamcity communications is broken due to ${validationResult.error}")
            return null
        }

        return restClient
    }
}
