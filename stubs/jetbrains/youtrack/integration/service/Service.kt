// Stand-in for YouTrack's VCS integration services (jetbrains.youtrack.integration.service): the base of an
// integration's service, links to changes, error logging on a mapping, and committers found by e-mail.
package jetbrains.youtrack.integration.service

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.integration.gap.Progress
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.XdVcsServer
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.toList
import kotlinx.dnq.singleton.XdSingletonEntityType
import mu.KLogging
import org.springframework.stereotype.Service
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

open class AbstractVcsService {
    companion object : KLogging()
}

abstract class VcsPoolingService<S : XdVcsServer, P : XdVcsChangeProcessor> : AbstractVcsService() {
    abstract val integrationType: String
    abstract val entityType: XdEntityType<P>
    abstract val urlProvider: AbstractVcsUrlProvider<P>

    abstract fun asyncPull(server: S, processors: Collection<P>)
    abstract fun asyncPull(server: S, processor: P)
    abstract fun pull(server: S, processor: P)
    abstract fun pull(server: S)
    abstract fun mapChange(change: XdVcsChange): CommonChangeDTO
    open fun tryFindChange(processor: P, hash: String): CommonChangeDTO? = null

    open fun shouldAttachChange(issue: XdIssue, processor: P): Boolean = processor.enabled
    open fun shouldApplyCommand(issue: XdIssue, processor: P): Boolean = processor.isRelatedFor(issue)
    open fun afterChangeProcessing(processor: P, dto: CommonChangeDTO) {}

    protected abstract fun getSystemPropertyName(): String

    /** Set by the system property that the integration names. */
    val isIntegrationDisabled: Boolean get() = System.getProperty(getSystemPropertyName()).toBoolean()

    protected fun tweakChangeDto(change: XdVcsChange, dto: CommonChangeDTO) {
        dto.version = change.version
        dto.comment = change.comment
        dto.date = change.date
        dto.files = change.files
        dto.user = change.user
        dto.userName = change.userName
        dto.noUserReason = change.noUserReason
    }

    /** Runs one mapping's pulling as the integration's user; an error is logged on the mapping. */
    fun executeProcessing(processor: P, user: XdSingletonEntityType<out XdUser>, rethrow: Boolean, block: () -> Unit) {
        val actor = transactional { user.get() }
        Progress.running.add(processor)
        try {
            security.runAs(actor, block)
        } catch (e: Exception) {
            transactional { vcsCommonService.logException(processor, e, "Error while pulling", false, true) }
            if (rethrow) throw e
        } finally {
            Progress.running.remove(processor)
        }
    }
}

abstract class AbstractVcsUrlProvider<P : XdVcsChangeProcessor> {
    abstract fun relativeVcsURL(processor: P, vcsItem: XdVcsChange): String
    abstract fun relativePullRequestURL(processor: P, vcsItem: XdPullRequest): String

    fun vcsURL(processor: P, vcsItem: XdVcsChange) = processor.server.url.trimEnd('/') + "/" + relativeVcsURL(processor, vcsItem)
}

@Service("vcsCommonService")
class VcsCommonService {
    fun logException(processor: XdVcsChangeProcessor, e: Exception, message: String, warnOnly: Boolean, keepOnMapping: Boolean) {
        AbstractVcsService.logger.error(e) { "$message: ${e.message}" }
        if (keepOnMapping) processor.lastError = "$message: ${e.message}"
    }
}

@Service("vcsUserResolutionService")
class VcsUserResolutionService {
    /** The one YouTrack user with [email], or the reason why there is none. */
    fun resolveUser(email: String?, processor: XdVcsChangeProcessor, noUser: XdNoUserReason, notUnique: XdNoUserReason): Pair<XdUser?, XdNoUserReason?> {
        val users = XdUser.toList().filter { !it.isSystem && it.email.equals(email, ignoreCase = true) }
        return when (users.size) {
            0 -> Pair(null, noUser)
            1 -> Pair(users[0], null)
            else -> Pair(null, notUnique)
        }
    }
}

val vcsCommonService: VcsCommonService get() = ServiceLocator.getBean("vcsCommonService") as VcsCommonService

val vcsUserResolutionService: VcsUserResolutionService
    get() = ServiceLocator.getBean("vcsUserResolutionService") as VcsUserResolutionService

fun XdVcsChangeProcessor.setProgressMessage(message: String) {
    progressMessage = message
    logInfo(message)
}

/** A TeamCity date (20240131T235959+0000) in milliseconds; 0 when there is none. */
fun String?.toDatetime(): Long =
    if (isNullOrBlank()) 0L else OffsetDateTime.parse(this, DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssZ")).toInstant().toEpochMilli()
