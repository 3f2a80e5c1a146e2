// Stand-in for YouTrack's REST entities of VCS and build server integrations (jetbrains.youtrack.integration.gap): a
// server, a mapping ("changes processor") with its progress, the REST of a project's mappings, and the pull schedule.
package jetbrains.youtrack.integration.gap

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.JsonNode
import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.rest.GapJson
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.integration.persistence.XdBuildServerSettings
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.XdVcsServer
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import javax.ws.rs.BadRequestException
import javax.ws.rs.NotFoundException

open class StorageEntry : DatabaseEntity() {
    override val xdEntity: XdStorageEntry get() = entity.toXd()
}

abstract class VcsServer<P : ChangesProcessor> : DatabaseEntity() {
    abstract override val xdEntity: XdVcsServer
    abstract fun changesProcessorType(): XdEntityType<out XdVcsChangeProcessor>

    @get:JsonIgnore
    val securityFilter = noopSecurityFilter()
    var url by string()
    var enabled by boolean()
    var sslKey: StorageEntry? by directed()

    override fun updateFrom(that: Entity) {
        apply(that, VcsServer<*>::url)
        apply(that, VcsServer<*>::enabled)
        applyLink(that, VcsServer<*>::sslKey)
    }
}

/** A mapping's pulling: its last message; asking for it (giving it in an update) pulls now. */
class Progress(private val processor: XdVcsChangeProcessor? = null) : Entity() {
    val message: String? get() = processor?.progressMessage

    fun assertIdle() {
        if (processor != null && processor in running) throw BadRequestException("The mapping is being processed")
    }

    companion object {
        val running: MutableSet<XdVcsChangeProcessor> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    }
}

abstract class ChangesProcessor : DatabaseEntity() {
    abstract override val xdEntity: XdVcsChangeProcessor
    abstract val server: VcsServer<*>?

    var enabled by boolean()
    val project: Project? by directed()
    open val progress: Progress get() = Progress(xdEntity)

    /** Runs [pull] when [that] asks for the progress. */
    fun updateProgress(that: Entity, pull: () -> Unit) {
        if (that.given && that.values.containsKey("progress")) pull()
    }

    override fun updateFrom(that: Entity) {
        apply(that, ChangesProcessor::enabled)
        if (that is ChangesProcessor && that.provides(ChangesProcessor::server)) {
            xdEntity.server = that.server!!.find().xdEntity
        }
    }

    companion object {
        val securityFilter = noopSecurityFilter()
    }
}

interface ChangesProcessorAware {
    fun wrap(processor: XdVcsChangeProcessor): ChangesProcessor
    fun match(processor: XdVcsChangeProcessor): Boolean
}

/** A project's mappings of one integration: the host serves it as the project's plug-in resource. */
abstract class ProjectChangesProcessorsResource {
    abstract val changesProcessors: XdQuery<XdVcsChangeProcessor>

    @Autowired
    lateinit var awares: List<ChangesProcessorAware>

    private fun wrap(processor: XdVcsChangeProcessor) = awares.first { it.match(processor) }.wrap(processor)

    fun list(project: XdProject) = changesProcessors.filter { it.project eq project }.toList().map { wrap(it) }

    fun get(project: XdProject, id: String) = list(project).firstOrNull { it.id == id } ?: throw NotFoundException(id)

    fun create(project: XdProject, body: JsonNode): ChangesProcessor = transactional {
        val processor = (changesProcessors as XdEntityType<*>).newEntity() as XdVcsChangeProcessor
        processor.project = project
        processor.enabled = true
        wrap(processor).also { it.updateFrom(GapJson.given(it.javaClass, body)) }
    }

    fun update(project: XdProject, id: String, body: JsonNode): ChangesProcessor = transactional {
        get(project, id).also { it.updateFrom(GapJson.given(it.javaClass, body)) }
    }

    fun delete(project: XdProject, id: String) = transactional { get(project, id).delete() }
}

abstract class TriggerSettings : DatabaseEntity() {
    abstract override val xdEntity: XdBuildServerSettings
    var cronExpression by string()

    override fun updateFrom(that: Entity) = apply(that, TriggerSettings::cronExpression)
}
