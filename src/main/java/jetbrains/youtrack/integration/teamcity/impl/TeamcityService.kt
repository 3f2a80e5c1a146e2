/*
 * Connects YouTrack to TeamCity servers by pulling changes through TeamcityPullingActions and
 * deciding how each pulled change affects issues. Pulling runs either in the caller's thread via
 * pull or in the background through quartzThreadExecutor, with each processor pulled in turn. REST
 * clients come from a shared cache keyed by server, and an optional validation step turns a failed
 * check into a LogicException. Whether a change is attached to an issue or applies commands
 * depends on the processor's changesProcessingOption.
 */
package jetbrains.youtrack.integration.teamcity.impl

import javax.ws.rs.BadRequestException

import jetbrains.charisma.persistent.quartzThreadExecutor
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.VcsPoolingService
import jetbrains.youtrack.integration.service.misc.RestClientCache
import jetbrains.youtrack.integration.service.pulling.runAll
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.teamcity.dto.TeamcityChangeDTO
import jetbrains.youtrack.integration.teamcity.impl.api.TeamcityRestClient
import jetbrains.youtrack.integration.teamcity.impl.api.TeamcityRestClientImpl
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangesProcessingOption
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityServer
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityUser
import jetbrains.youtrack.integration.teamcity.teamcityBuildsService
import jetbrains.youtrack.integration.teamcity.teamcityChangesService

import org.springframework.stereotype.Service

@Service("teamCityService")
class TeamcityService : VcsPoolingService<XdTeamcityServer, XdTeamcityChangeProcessor>() {

    override val integrationType = "TeamCity"
    override val entityType = XdTeamcityChangeProcessor
    override val urlProvider = TeamcityVcsUrlProvider

    override fun asyncPull(server: XdTeamcityServer, processors: Collection<XdTeamcityChangeProcessor>) {
        // toList makes a fixed snapshot of the processors, so the background job iterates that
        // snapshot rather than the caller's collection.
        val processorsList = processors.toList()
        val url = server.url
        logger.info("[TeamCity Integration] scheduling async pulling of $url")
        quartzThreadExecutor.executeNonTransactional {
            logger.info("[TeamCity Integration] start pulling $url")
            processorsList.forEach { this.pull(server, it) }
        }
    }

    override fun asyncPull(server: XdTeamcityServer, processor: XdTeamcityChangeProcessor) {
        processor.logInfo("[TeamCity Integration] scheduling async pulling")
        quartzThreadExecutor.executeNonTransactional {
            // The background job runs outside any transaction, so only the log call is wrapped in
            // one; pull itself is started outside it.
            transactional {
                processor.logInfo("[TeamCity Integration] start pulling changes")
            }
            pull(server, processor)
        }
    }

    override fun tryFindChange(processor: XdTeamcityChangeProcessor, hash: String): CommonChangeDTO? {
        val server = processor.server as XdTeamcityServer
        try {
            // forCommit returns null when no action is found for the hash, and the DTO is read
            // only after runAction has run. Any exception, including a communication failure, is
            // logged as a warning and yields null.
            return pulling(server).forCommit(hash, processor)?.also { it.runAction() }?.result
        } catch (e: Exception) {
            logger.warn(e) { "can't communicate with teamcity" }
            return null
        }
    }

    public override fun shouldAttachChange(issue: XdIssue, processor: XdTeamcityChangeProcessor): Boolean {
        // DO_NOT_ATTACH blocks attaching even when the base rules would allow it.
        return super.shouldAttachChange(issue, processor) && processor.changesProcessingOption != XdTeamcityChangesProcessingOption.DO_NOT_ATTACH
    }

    public override fun shouldApplyCommand(issue: XdIssue, processor: XdTeamcityChangeProcessor): Boolean {
        val isRelated = processor.isRelatedFor(issue)
        val option = processor.changesProcessingOption
        // Related issues accept both command options, while unrelated issues accept only the
        // all-projects option. For example, ATTACH_AND_APPLY_COMMANDS applies commands to a
        // related issue but not to an unrelated one.
        return if (isRelated) {
            option == XdTeamcityChangesProcessingOption.ATTACH_AND_APPLY_COMMANDS || option == XdTeamcityChangesProcessingOption.ATTACH_AND_APPLY_COMMANDS_TO_ALL_PROJECTS
        } else {
            option == XdTeamcityChangesProcessingOption.ATTACH_AND_APPLY_COMMANDS_TO_ALL_PROJECTS
        }
    }

    public override fun afterChangeProcessing(processor: XdTeamcityChangeProcessor, dto: CommonChangeDTO) {
        // Each processed change's id is stored on the processor through updateLastChangeId.
        processor.updateLastChangeId(dto.id)
    }

    override fun mapChange(change: XdVcsChange): TeamcityChangeDTO {
        val dto = TeamcityChangeDTO()
        tweakChangeDto(change, dto)
        // The id is set after tweakChangeDto, so this value replaces any id that call assigns.
        dto.id = change.id.toString()
        return dto
    }

    override fun pull(server: XdTeamcityServer, processor: XdTeamcityChangeProcessor) {
        // The flag is false here; in the whole-server pull it is true only for the first
        // processor.
        runAll(pulling(server).forProcessor(processor, false))
    }

    override fun pull(server: XdTeamcityServer) {
        // The processor list is read inside a transaction, and each processor is then handled
        // outside it.
        val processors = transactional { server.legibleProcessors.filterIsInstance<XdTeamcityChangeProcessor>() }


        processors.forEachIndexed { index, processor ->
          executeProcessing(processor, XdTeamcityUser, false) {
            // index == 0 is true only for the first processor. With three processors, only the
            // first receives true.
            runAll(pulling(server).forProcessor(processor, index == 0))
          }
        }
    }

    fun pulling(server: XdTeamcityServer): TeamcityPullingActions {
        return TeamcityPullingActions(this, teamcityBuildsService, teamcityChangesService, server)
    }

  // System property that disables the TeamCity integration
  override protected fun getSystemPropertyName(): String {
    return "jetbrains.youtrack.disableTeamcityIntegration"
  }

    /**
     * The cached client is returned only after validate() reports it valid. Otherwise a
     * LogicException carrying the validation error is thrown.
     */
    fun validatedClient(ts: XdTeamcityServer): TeamcityRestClient {
      val result = unvalidatedClient(ts)
      val validationResult = result.validate()
      if (!validationResult.valid) {
        throw LogicException(validationResult.error)
      }
      return result
    }

    fun unvalidatedClient(ts: XdTeamcityServer): TeamcityRestClient {
        // The cache is keyed by server. A construction failure is logged and rethrown as an
        // IllegalStateException that wraps the cause.
        return restClientCache.get(ts) {
                    try {
                        TeamcityRestClientImpl(ts)
                    } catch (e: Exception) {
                        logger.error(e) { "Error creating a client for TeamCity REST" }
                        throw IllegalStateException(e)
                    }
                }
    }
   
    /**
     * Builds an uncached client from raw connection settings. Any construction failure is logged
     * and surfaces as a BadRequestException that carries no cause.
     */
    fun client(url: String, login: String?, password: String?, token: String?, socketTimeout: Int, readTimeout: Int, sslKey: XdStorageEntry?): TeamcityRestClient {
        try {
            return TeamcityRestClientImpl(url, login, password, token, socketTimeout, readTimeout, sslKey)
        } catch (e: Exception) {
            logger.error(e) { "Error creating a client for TeamCity REST" }
            throw BadRequestException()
        }

    }
    
    /**
     * The cache is looked up from ServiceLocator on every access rather than stored in a field.
     */
    private val restClientCache: RestClientCache
        get() = ServiceLocator.getBean("restClientCache") as RestClientCache

}
