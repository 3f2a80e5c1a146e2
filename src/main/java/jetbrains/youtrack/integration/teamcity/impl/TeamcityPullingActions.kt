/*
 * Builds the pull actions for one TeamCity server, gated on a single validation of its REST
 * client. The client is obtained and validated once, when the object is constructed. Both
 * forProcessor and forCommit go through checkValid. An invalid server therefore yields an empty
 * action list or null, and no actions are created.
 */
package jetbrains.youtrack.integration.teamcity.impl

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.integration.service.AbstractVcsService
import jetbrains.youtrack.integration.service.pulling.PullAction
import jetbrains.youtrack.integration.service.pulling.ResetStateMessageAction
import jetbrains.youtrack.integration.service.pulling.ResultedPullAction
import jetbrains.youtrack.integration.service.pulling.UpdateLastFetchStart
import jetbrains.youtrack.integration.teamcity.dto.TeamcityChangeDTO
import jetbrains.youtrack.integration.teamcity.impl.api.TeamcityRestClient
import jetbrains.youtrack.integration.teamcity.impl.api.TeamcityValidationResult
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityServer

class TeamcityPullingActions(
    private val service: TeamcityService,
    private val buildsService: TeamcityBuildsService,
    private val changesService: TeamcityChangesService,
    private val server: XdTeamcityServer
) {

    /**
     * Reads server.url and passes server to the service inside a transaction; the client returned
     * is not yet checked.
     */
    private val restClient = transactional {
        AbstractVcsService.logger.info("getting client for ${server.url}")
        service.unvalidatedClient(server)
    }
    /**
     * Validated once at construction, so every later call reuses this result rather than
     * contacting the server again.
     */
    private var validationResult: TeamcityValidationResult = restClient.validate()

    /**
     * Actions come back in run order: optional fetch-start update, state message reset, project
     * sync, changes, then builds. listOfNotNull drops the first entry when updateLastFetchStart is
     * false, giving four actions instead of five.
     */
    fun forProcessor(processor: XdTeamcityChangeProcessor, updateLastFetchStart: Boolean): List<PullAction> {
        return checkValid()?.let {
            val fetchStartAction = UpdateLastFetchStart(server)
            listOfNotNull(
                if (updateLastFetchStart) {
                    fetchStartAction
                } else null,
                ResetStateMessageAction(processor),
                changesService.newSyncProjectAction(it, processor),
                changesService.newAction(it, processor),
                buildsService.newAction(it, processor)
            )
        } ?: listOf()
    }

    /**
     * Returns null when validation failed; otherwise one action that pulls just the change with
     * this hash.
     */
    fun forCommit(hash: String, processor: XdTeamcityChangeProcessor): ResultedPullAction<TeamcityChangeDTO>? {
        return checkValid()?.let {
            changesService.newSingleChangeAction(it, processor, hash)
        }
    }

    /**
     * Logs the validation error and returns null so callers can skip all work through ?.let.
     */
    private fun checkValid(): TeamcityRestClient? {
        if (!validationResult.valid) {
            AbstractVcsService.logger.info("teamcity communications is broken due to ${validationResult.error}")
            return null
        }
        return restClient
    }
}
