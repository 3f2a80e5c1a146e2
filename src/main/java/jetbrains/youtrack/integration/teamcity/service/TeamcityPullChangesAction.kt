/*
 * Pulls new TeamCity VCS changes for one build-configuration mapping and hands them to the service
 * in two steps. At construction, a transaction snapshots the processor's ids and project name.
 * tryPrepare fetches the changes since the stored change id over REST and turns each one into a
 * DTO. Each change's author is resolved to a user or to a no-user reason. process runs in its own
 * transaction and passes the collected DTOs to the service, so tryPrepare must run first.
 */
package jetbrains.youtrack.integration.teamcity.service

import jetbrains.buildServer.server.rest.data.Change
import jetbrains.buildServer.server.rest.data.UserRef
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.service.setProgressMessage
import jetbrains.youtrack.integration.teamcity.dtos.TeamcityChangeDTO
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.integration.teamcity.rest.TeamcityRestClient

import mu.KLogging

open class TeamcityPullChangesAction(
    protected val restClient: TeamcityRestClient,
    private val teamcityService: TeamcityService,
    private val processor: XdTeamcityChangeProcessor
) : TeamcityPullAction {

  @Suppress("JAVA_CLASS_ON_COMPANION")
  companion object : KLogging() {
    /**
     * Reasons are held as lambdas so toChangeDTO reads the persistent value only inside its
     * transaction.
     */
    private val TEAMCITY_NO_USER_INFO_PROVIDED = { XdNoUserReason.TEAMCITY_NO_USER_INFO_PROVIDED }
    private val TEAMCITY_NO_USER = { XdNoUserReason.TEAMCITY_NO_USER }
    private val TEAMCITY_ERROR_RETRIEVING_USER = { XdNoUserReason.TEAMCITY_ERROR_RETRIEVING_USER }
    private val TEAMCITY_NO_EMAIL_FOR_THAT_USER = { XdNoUserReason.TEAMCITY_NO_EMAIL_FOR_THAT_USER }
  }

  /**
   * Read once at construction; later REST calls use these plain values outside any transaction.
   */
  val data = DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
    GetChangesData(
        processor.teamcityProjectId,
        processor.teamcityLastChangeId,
        processor.teamcityBuildTypeId,
        processor.project.name)
  }

  protected val changes = ArrayList<TeamcityChangeDTO>()

  override fun tryPrepare(): Boolean {
    DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
      processor.setProgressMessage(localizer.localizedMsg("TeamcityBuildConfMapping.Process_VCS_changes_since_{0}", processor.teamcityLastChangeId))
    }

    return try {
      @Suppress("CheckResult")
      changes.addAll(teamcityChanges()?.reversed()?.map { it.toChangeDTO() } ?: emptyList())
      true
    } catch (t: Throwable) {
      logger.error(t) { "Error while processing Teamcity integration for project [${data.projectName}]" }
      false
    }
  }

  open fun teamcityChanges(): List<Change>? {
    // Only the project id and last change id go to the client; the build type id is not used here.
    return restClient.getChangesSince(data.teamcityProjectId, data.teamcityLastChangeId)
  }

  override fun process() = DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
    teamcityService.process(processor, changes.asSequence())

    // Taxidermy mode is cleared only after a run that brought no changes.
    if (changes.isEmpty() && processor.taxidermy) {
      teamcityService.logInfo(processor, "Switching off changes taxidermy mode")
      processor.taxidermy = false
    }
  }

  private fun Change.toChangeDTO(): TeamcityChangeDTO {
    // Resolution happens before the transaction, since it may call TeamCity over REST.
    val (user, reason) = user.resolveUser()
    return DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
      TeamcityChangeDTO(null, user, reason(), this, processor)
    }
  }

  /**
   * A null ref gives no-info, a null reply gives no-user, an exception gives the error reason, and
   * a missing or empty email gives no-email; otherwise the service matches by email.
   */
  private fun UserRef?.resolveUser(): Pair<XdUser?, () -> XdNoUserReason?> =
      when {
        this == null -> null to TEAMCITY_NO_USER_INFO_PROVIDED
        else -> {
          val tcUser = try {
            restClient.getUser(this) ?: return null to TEAMCITY_NO_USER
          } catch (e: Exception) {
            logger.error(e, { "Failed to get user info from teamcity" })
            return null to TEAMCITY_ERROR_RETRIEVING_USER
          }
          when {
            tcUser.email == null || tcUser.email.isEmpty() -> null to TEAMCITY_NO_EMAIL_FOR_THAT_USER
            else -> DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
              teamcityService.resolveUser(tcUser.email, processor, XdNoUserReason.TEAMCITY_NO_USER_IN_YOUTRACK_BY_EMAIL, XdNoUserReason.TEAMCITY_USER_IS_NOT_UNIQUE_BY_EMAIL)
            }.let { it.first to { it.second } }
          }
        }
      }


  data class GetChangesData(
      val teamcityProjectId: String,
      val teamcityLastChangeId: Long,
      val buildTypeId: String,
      val projectName: String
  )
}
