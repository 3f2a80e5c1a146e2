// Stand-in for YouTrack's build server integration (jetbrains.youtrack.integration.service.ci): a new build is added
// to the action's build field, and the action's command is applied, as the integration's user, to the issues of its
// query and to the build's related issues.
package jetbrains.youtrack.integration.service.ci

import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.ci.XdAbstractBranchAction
import jetbrains.youtrack.integration.service.AbstractVcsService.Companion.logger

enum class BuildStatus { SUCCESSFUL, FAILED }

data class BuildType(val id: String?, val name: String?)

interface BuildServerMappingDTO {
    val serverUrl: String
    val project: XdProject
    val command: String?
    val integrationName: String?
}

abstract class BuildProcessingAdapter(val buildProcessor: XdVcsChangeProcessor) {
    abstract val action: XdAbstractBranchAction
    abstract fun getLastBuildDate(): Long?
    abstract fun hasBuildTaxidermy(): Boolean
    abstract fun toNotificationDTO(): BuildServerMappingDTO
}

open class CommonBuildDTO {
    var id: Long = 0
    var number: String? = null
    var defaultBranch = false
    var branch: String? = null
    var start: Long? = null
    var status = BuildStatus.SUCCESSFUL
    var relatedIssues: Set<String> = emptySet()
    var type: BuildType? = null

    fun extractIssuesIds(comment: String?) = Companion.extractIssuesIds(comment)

    companion object {
        private val issueId = Regex("\\b[A-Za-z][A-Za-z0-9_]*-\\d+\\b")

        /** The issue ids that a comment names, as the host's change processing finds them. */
        fun extractIssuesIds(comment: String?) = issueId.findAll(comment.orEmpty()).map { it.value }.distinct().toList()
    }
}

abstract class BuildsIntegrationService<D : CommonBuildDTO, A : BuildProcessingAdapter> {
    abstract fun getIntegrationUser(): XdUser
    open fun postProcessNewBuild(build: XdBuild, adapter: A, dto: D) {}
    open fun startProcessingIssues(adapter: A, dto: D, query: String) {}
    open fun startProcessingRelatedIssues(adapter: A, dto: D) {}
    open fun hasMatchesBuild(build: XdBuild, existedBuilds: List<XdBuild>) = existedBuilds.isNotEmpty()

    fun apply(dto: D, adapter: A) {
        val action = adapter.action
        val issues = LinkedHashSet<XdIssue>()
        val query = action.query
        if (action.processMatchingIssues && !query.isNullOrBlank()) {
            startProcessingIssues(adapter, dto, query)
            val since = adapter.getLastBuildDate() ?: 0L
            issues += adapter.buildProcessor.project.issues.filter { it.matches(query) && it.updated >= since }
        }
        if (action.processRelatedIssues) {
            startProcessingRelatedIssues(adapter, dto)
            issues += dto.relatedIssues.mapNotNull { XdIssue.findById(it) }
                .filter { action.relatedIssuesQueryFilter.isNullOrBlank() || it.matches(action.relatedIssuesQueryFilter!!) }
        }
        val field = action.buildField
        if (field != null && (action.addEachBuild || issues.isNotEmpty())) {
            val build = XdBuild.new {
                name = dto.number ?: dto.id.toString()
                assembleDate = dto.start ?: 0L
                this.field = field
            }
            postProcessNewBuild(build, adapter, dto)
            if (hasMatchesBuild(build, field.builds.filter { it != build && it.name == build.name })) build.delete()
            else logger.info { "Build ${build.name} added to field ${field.name}" }
        }
        val command = action.command
        if (command.isNullOrBlank() || adapter.hasBuildTaxidermy()) return
        val user = getIntegrationUser()
        issues.forEach { issue ->
            runCatching { issue.applyCommand(command.replace("{build}", dto.number.orEmpty()), user) }.onFailure { logger.warn { it.message } }
        }
        adapter.toNotificationDTO().let { logger.info { "Build ${dto.number} of ${it.integrationName} (${it.serverUrl}): [${it.command}] on ${issues.size} issue(s)" } }
    }
}
