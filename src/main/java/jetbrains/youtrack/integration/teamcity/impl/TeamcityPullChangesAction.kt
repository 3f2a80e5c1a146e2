/*
 * Pulls the TeamCity VCS changes that come after a processor's last seen change id and turns each
 * into a change DTO carrying either a resolved YouTrack user or a reason why there is none. The
 * DTOs are then handed to the VCS changes service. tryPrepare must run before process, because it
 * fills the shared changes list that process consumes inside a transaction.
 */
package jetbrains.youtrack.integration.teamcity.impl

import jetbrains.buildServer.server.rest.data.Change
import jetbrains.buildServer.server.rest.data.User
import jetbrains.buildServer.server.rest.data.UserRef
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.service.setProgressMessage
import jetbrains.youtrack.integration.service.vcsUserResolutionService
import jetbrains.youtrack.integration.service.vcs.VcsChangesService
import jetbrains.youtrack.integration.teamcity.dto.TeamcityChangeDTO
import jetbrains.youtrack.integration.teamcity.impl.api.TeamcityRestClient
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import mu.KLogging

open class TeamcityPullChangesAction(
    protected val restClient: TeamcityRestClient,
    private val vcsChangesService: VcsChangesService,
    private val processor: XdTeamcityChangeProcessor
) : TeamcityPullAction {
    /**
     * Processor settings are copied once, at construction, so later REST calls and log messages
     * read plain values without needing a transaction.
     */
    val data: GetChangesData = transactional {
        GetChangesData(processor.teamcityProjectId, processor.teamcityLastChangeId, processor.teamcityBuildTypeId, processor.project.name)
    }

    /**
     * Filled by tryPrepare and read by process; an empty list means no new changes were found.
     */
    protected val changes: ArrayList<TeamcityChangeDTO> = ArrayList()

    override fun tryPrepare(): Boolean {
        transactional {
            processor.setProgressMessage(localizer.localizedMsg("TeamcityBuildConfMapping.Process_VCS_changes_since_{0}", processor.teamcityLastChangeId))
        }
        return try {
            // A null response counts as no changes. The response is reversed before mapping, so
            // DTOs are kept in the opposite order to the REST result.
            changes.addAll(this.teamcityChanges()?.reversed()?.map { toChangeDTO(it) } ?: emptyList())
            true
        } catch (e: Throwable) {
            logger.error(e) { "Error while processing Teamcity integration for project [${data.projectName}]" }
            false
        }
    }

    /**
     * Open so a subclass can fetch changes some other way, for example for a single build type.
     */
    open fun teamcityChanges(): List<Change>? =
        restClient.getChangesSince(data.teamcityProjectId, data.teamcityLastChangeId)

    override fun process() {
        transactional {
            vcsChangesService.processChanges(processor, changes.asSequence())
            // An empty pull turns off taxidermy mode, while a pull with changes leaves the flag as
            // it is.
            if (changes.isEmpty() && processor.taxidermy) {
                processor.logInfo("Switching off changes taxidermy mode")
                processor.taxidermy = false
            }
        }
    }

    /**
     * User lookup runs outside a transaction; only building the DTO and reading the reason happen
     * inside one.
     */
    private fun toChangeDTO(change: Change) =
        resolveUser(change.user).let { (user, reasonGetter) ->
            transactional {
                TeamcityChangeDTO(null, user, reasonGetter(), change, processor)
            }
        }

    /**
     * Checks run in order: missing reference, user not found, fetch error, empty email, then
     * lookup by email. Each early exit returns a null user with its own lazy reason.
     */
    private fun resolveUser(userRef: UserRef?): Pair<XdUser?, () -> XdNoUserReason?> {
        if (userRef == null)
            return Pair(null, TEAMCITY_NO_USER_INFO_PROVIDED)
        val tcUser: User
        try {
            tcUser = restClient.getUser(userRef) ?: return Pair(null, TEAMCITY_NO_USER)
        } catch (e: Exception) {
            logger.error(e) { "Error while retrieving user information from TeamCity" }
            return Pair(null, TEAMCITY_ERROR_RETRIEVING_USER)
        }
        val email = tcUser.email
        if (email.isNullOrEmpty()) {
            return Pair(null, TEAMCITY_NO_EMAIL_FOR_THAT_USER)
        }

        return transactional {
            vcsUserResolutionService.resolveUser(tcUser.email, processor,
                XdNoUserReason.TEAMCITY_NO_USER_IN_YOUTRACK_BY_EMAIL, XdNoUserReason.TEAMCITY_USER_IS_NOT_UNIQUE_BY_EMAIL)
        }.let {
            // The reason is already known here, so it is wrapped in a lambda only to match the
            // lazy return type.
            Pair(it.first, { it.second })
        }
    }

    companion object : KLogging() {
        // Reasons are looked up lazily, so they can be read inside a transaction
        private val TEAMCITY_NO_USER_INFO_PROVIDED: () -> XdNoUserReason = { XdNoUserReason.TEAMCITY_NO_USER_INFO_PROVIDED }
        private val TEAMCITY_NO_USER: () -> XdNoUserReason = { XdNoUserReason.TEAMCITY_NO_USER }
        private val TEAMCITY_ERROR_RETRIEVING_USER: () -> XdNoUserReason = { XdNoUserReason.TEAMCITY_ERROR_RETRIEVING_USER }
        private val TEAMCITY_NO_EMAIL_FOR_THAT_USER: () -> XdNoUserReason = { XdNoUserReason.TEAMCITY_NO_EMAIL_FOR_THAT_USER }
    }

    data class GetChangesData(
        val teamcityProjectId: String,
        val teamcityLastChangeId: Long,
        val buildTypeId: String,
        val projectName: String
    )
}
