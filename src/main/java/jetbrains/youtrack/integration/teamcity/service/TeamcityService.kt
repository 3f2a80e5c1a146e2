/*
 * Connects the shared change-polling service to TeamCity servers: every pull builds a fresh
 * TeamcityPullingActions batch for a server and runs it with runAll, either on the calling thread
 * or on the quartz executor. Each processor's processing option decides whether a fetched change
 * is skipped, attached, or attached with commands applied. The last change id is recorded in every
 * case. REST clients come from a per-server cache, optionally validated, or are built directly
 * from raw connection settings.
 */
package jetbrains.youtrack.integration.teamcity.service

import javax.ws.rs.BadRequestException

import jetbrains.charisma.persistent.quartzThreadExecutor
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.integration.misc.RestClientCache
import jetbrains.youtrack.integration.persistence.XdVcsChange
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.service.VcsPoolingService
import jetbrains.youtrack.integration.teamcity.dtos.TeamcityChangeDTO
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangesProcessingOption
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityServer
import jetbrains.youtrack.integration.teamcity.rest.TeamcityRestClient
import jetbrains.youtrack.integration.teamcity.rest.TeamcityRestClientImpl
import jetbrains.youtrack.integration.teamcity.teamcityBuildsService
import jetbrains.youtrack.integration.teamcity.teamcityChangesService
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.runAll
import jetbrains.youtrack.persistent.XdIssue

import org.springframework.stereotype.Service

@Service("teamCityService")
class TeamcityService : VcsPoolingService<XdTeamcityServer>() {

  /**
   * Resolved through the service locator on every access, so no cache reference is held by this
   * service.
   */
  private val restClientCache: RestClientCache get() = ServiceLocator.getBean("restClientCache") as RestClientCache

  override val integrationType = "TeamCity"

  override fun asyncPull(server: XdTeamcityServer, processors: Collection<XdVcsChangeProcessor>) {
    // Copied before scheduling so the background task iterates its own list rather than the
    // caller's collection.
    val processorsList = processors.toList()
    val url = server.url
    logger.info("[TeamCity Integration] scheduling async pulling of $url")
    // Runs outside a transaction; processors are pulled one after another with no catch, so an
    // exception from one stops the remaining pulls in this task.
    quartzThreadExecutor.executeNonTransactional {
      logger.info("[TeamCity Integration] start pulling $url")
      for (processor in processorsList) pull(server, processor)
    }
  }

  override fun asyncPull(server: XdTeamcityServer, processor: XdVcsChangeProcessor) {
    processor.logInfo("[TeamCity Integration] scheduling async pulling")
    quartzThreadExecutor.executeNonTransactional {
      // The log call gets its own short transaction because the surrounding task is
      // non-transactional; pull runs after that transaction has closed.
      DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
        processor.logInfo("[TeamCity Integration] start pulling changes")
      }
      pull(server, processor)
    }
  }

  fun getCommit(changesProcessor: XdVcsChangeProcessor, hash: String): CommonChangeDTO? {
    // These casts sit outside the try, so a non-TeamCity processor fails with ClassCastException
    // instead of returning null.
    changesProcessor as XdTeamcityChangeProcessor
    val server = changesProcessor.server as XdTeamcityServer
    try {
      // Returns null when no action matches the hash, and also when any exception occurs while
      // pulling; such errors are logged as warnings.
      val actions = pulling(server)
      return actions.forCommit(hash, changesProcessor)?.let {
        // The action has to run first, because result is read from it only afterwards.
        it.runAction()
        it.result
      }
    } catch (e: Exception) {
      logger.warn(e) { "can't communicate with teamcity" }
    }
    return null
  }

  override fun processChange(changesProcessor: XdVcsChangeProcessor, dto: CommonChangeDTO) {
    changesProcessor as XdTeamcityChangeProcessor
    // DO_NOT_ATTACH bypasses the shared processing entirely, so neither attaching nor commands
    // happen for this change.
    if (changesProcessor.changesProcessingOption == XdTeamcityChangesProcessingOption.DO_NOT_ATTACH) {
      logDebug(changesProcessor, "Change ${dto.version} will be skipped due to processing rules")
    } else {
      super.processChange(changesProcessor, dto)
    }

    // Runs for skipped changes too, so the recorded last id advances whether or not the change was
    // processed.
    changesProcessor.updateLastChangeId(dto.id)
  }

  override fun shouldAttachChange(issue: XdIssue, dto: CommonChangeDTO, changesProcessor: XdVcsChangeProcessor): Boolean {
    changesProcessor as XdTeamcityChangeProcessor
    return changesProcessor.changesProcessingOption != XdTeamcityChangesProcessingOption.DO_NOT_ATTACH
  }

  override fun shouldApplyCommand(issue: XdIssue, dto: CommonChangeDTO, changesProcessor: XdVcsChangeProcessor): Boolean {
    changesProcessor as XdTeamcityChangeProcessor
    val related = isRelated(issue, dto, changesProcessor)
    val option = changesProcessor.changesProcessingOption
    // A related issue gets commands under either apply option; an unrelated one only under
    // ATTACH_AND_APPLY_COMMANDS_TO_ALL_PROJECTS. For example, ATTACH_AND_APPLY_COMMANDS with an
    // unrelated issue returns false.
    return if (related) option == XdTeamcityChangesProcessingOption.ATTACH_AND_APPLY_COMMANDS || option == XdTeamcityChangesProcessingOption.ATTACH_AND_APPLY_COMMANDS_TO_ALL_PROJECTS
    else option == XdTeamcityChangesProcessingOption.ATTACH_AND_APPLY_COMMANDS_TO_ALL_PROJECTS
  }

  override fun getLogPrefix(changesProcessor: XdVcsChangeProcessor): String {
    changesProcessor as XdTeamcityChangeProcessor
    // Produces a prefix such as "TeamCity Integration [PRJ<-Proj:Build(bt1)]: ", combining the
    // target project, the TeamCity project name, the build type name and the build type id.
    return "TeamCity Integration [${changesProcessor.project.shortName}<-${changesProcessor.teamcityProjectName}:${changesProcessor.teamcityBuildTypeName}(${changesProcessor.teamcityBuildTypeId})]: "
  }

  /**
   * @param change persistent change entity
   * @return DTO representation of change entity
   */
  override fun toDto(change: XdVcsChange): TeamcityChangeDTO {
    val dto = TeamcityChangeDTO()
    // Shared fields are filled first, and then id is set to the entity's id as a string.
    tweakChangeDto(change, dto)
    dto.id = change.id.toString()
    return dto
  }

  override fun canAttachChanges(changesProcessor: XdVcsChangeProcessor): Boolean {
    // Both the base checks and an option other than DO_NOT_ATTACH are required.
    return super.canAttachChanges(changesProcessor) && (changesProcessor as XdTeamcityChangeProcessor).changesProcessingOption != XdTeamcityChangesProcessingOption.DO_NOT_ATTACH
  }

  override fun pull(server: XdTeamcityServer, processor: XdVcsChangeProcessor) {
    processor as XdTeamcityChangeProcessor
    runAll(pulling(server).forProcessor(processor))
  }

  override fun pull(server: XdTeamcityServer) {
    runAll(pulling(server).forServer())
  }

  private fun pulling(server: XdTeamcityServer): TeamcityPullingActions {
    // A new actions object is created for each pull, so no pulling state carries over between
    // calls.
    return TeamcityPullingActions(this, teamcityBuildsService, teamcityChangesService, server)
  }

  fun getBuildHref(buildId: Long, server: XdTeamcityServer) = "${server.url}/viewLog.html?buildId=$buildId"

  override fun getSystemPropertyName() = "jetbrains.youtrack.disableTeamcityIntegration"

  fun validatedClient(ts: XdTeamcityServer): TeamcityRestClient {
    unvalidatedClient(ts).apply {
      // An invalid result is turned into a LogicException that carries the validator's error text.
      val result = validate()
      if (!result.valid) {
        throw LogicException(result.error)
      }
      return this
    }
  }

  fun unvalidatedClient(ts: XdTeamcityServer): TeamcityRestClient = restClientCache.get(ts) {
    try {
      TeamcityRestClientImpl(ts)
    } catch (e: Exception) {
      logger.error(e) { "Error creating a client for TeamCity REST" }
      // Creation failures are logged and rethrown wrapped in IllegalStateException, which keeps
      // the original cause.
      throw IllegalStateException(e)
    }
  }

  /**
   * Builds an uncached client straight from the given settings; any creation failure is logged and
   * surfaces as a BadRequestException without the cause.
   */
  fun client(url: String, login: String?, password: String?, token: String?, socketTimeout: Int, readTimeout: Int, sslKey: XdStorageEntry?): TeamcityRestClient =
    try {
      TeamcityRestClientImpl(url, login, password, token, socketTimeout, readTimeout, sslKey)
    } catch (e: Exception) {
      logger.error(e) { "Error creating a client for TeamCity REST" }
      throw BadRequestException()
    }
}
