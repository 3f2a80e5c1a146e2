// Stand-in for YouTrack's processing of VCS changes (jetbrains.youtrack.integration.service.vcs): a change is attached
// to the issues its comment names, and the command after "#ID" is applied to that issue, as the integration's service
// allows; then the service hears that the change was processed.
package jetbrains.youtrack.integration.service.vcs

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.AbstractVcsService.Companion.logger
import jetbrains.youtrack.integration.service.VcsPoolingService
import jetbrains.youtrack.integration.service.ci.CommonBuildDTO
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import org.springframework.stereotype.Service

open class CommonChangeDTO {
    var issue: XdIssue? = null
    var processor: XdVcsChangeProcessor? = null
    var user: XdUser? = null
    var noUserReason: XdNoUserReason? = null
    var userName: String? = null
    var id: String = ""
    var date: Long? = null
    var version: String? = null
    var files: Int = 0
    var comment: String? = null

    constructor()

    constructor(issue: XdIssue?, processor: XdVcsChangeProcessor, user: XdUser?, noUserReason: XdNoUserReason?, userName: String?) {
        this.issue = issue
        this.processor = processor
        this.user = user
        this.noUserReason = noUserReason
        this.userName = userName
    }

    open fun createNewEntity(applyCommand: Boolean): XdVcsChange = XdVcsChange.new {
        version = this@CommonChangeDTO.version
        comment = this@CommonChangeDTO.comment
        date = this@CommonChangeDTO.date
        files = this@CommonChangeDTO.files
        user = this@CommonChangeDTO.user
        userName = this@CommonChangeDTO.userName
        noUserReason = this@CommonChangeDTO.noUserReason
        processor = this@CommonChangeDTO.processor
    }

    protected open fun appendToExistingEntity(change: XdVcsChange) {}

    fun attach(): XdVcsChange {
        val existing = XdVcsChange.filter { (it.processor eq processor) }.entities().firstOrNull { it.version == version }
        return existing?.also { appendToExistingEntity(it) } ?: createNewEntity(false)
    }
}

@Service
class VcsChangesService(private val services: List<VcsPoolingService<*, *>>) {
    private val command = Regex("#([A-Za-z][A-Za-z0-9_]*-\\d+)[ \\t]+([^\\n#]+)")

    /** The service of the integration that [processor] belongs to. */
    @Suppress("UNCHECKED_CAST")
    fun serviceOf(processor: XdVcsChangeProcessor) =
        services.first { it.entityType.entityClass.isInstance(processor) } as VcsPoolingService<*, XdVcsChangeProcessor>

    fun processChanges(processor: XdVcsChangeProcessor, changes: Sequence<CommonChangeDTO>) {
        val service = serviceOf(processor)
        changes.forEach { dto ->
            val commands = command.findAll(dto.comment.orEmpty()).associate { it.groupValues[1] to it.groupValues[2].trim() }
            var change: XdVcsChange? = null
            CommonBuildDTO.extractIssuesIds(dto.comment).mapNotNull { XdIssue.findById(it) }.forEach { issue ->
                if (!service.shouldAttachChange(issue, processor)) return@forEach
                change = change ?: dto.attach()
                change!!.issues.add(issue)
                logger.info { "Change ${dto.version} attached to ${issue.idReadable}" }
                val text = commands[issue.idReadable]
                if (text != null && !processor.taxidermy && service.shouldApplyCommand(issue, processor)) {
                    if (dto.user == null) logger.info { "Command [$text] not applied: no author (${dto.noUserReason?.name})" }
                    else runCatching { issue.applyCommand(text, dto.user) }.onFailure { logger.warn { it.message } }
                }
            }
            service.afterChangeProcessing(processor, dto)
        }
    }
}
