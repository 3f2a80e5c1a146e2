// Stand-in for YouTrack's projects and issues (jetbrains.youtrack.core.persistent.issue): a project has custom fields
// and issues; an issue keeps its field values under the fields' names, and takes simple commands "<field> <value>".
package jetbrains.youtrack.core.persistent.issue

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProject>("Project") {
        fun findByShortName(shortName: String) = filter { it.shortName eq shortName }.firstOrNull()
    }

    var name by xdRequiredStringProp()
    var shortName by xdRequiredStringProp()
    val fields by xdLink0_N(XdProjectCustomField)
    val issues get() = XdIssue.filter { it.project eq this@XdProject }.toList()
}

class XdIssue(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssue>("Issue") {
        fun findById(readableId: String): XdIssue? {
            val project = XdProject.findByShortName(readableId.substringBeforeLast('-')) ?: return null
            val number = readableId.substringAfterLast('-').toIntOrNull() ?: return null
            return entities().firstOrNull { it.project == project && it.numberInProject == number }
        }
    }

    var project: XdProject by xdLink1(XdProject)
    var numberInProject by xdIntProp()
    var summary by xdStringProp()
    var updated by xdLongProp()
    val idReadable get() = "${project.shortName}-$numberInProject"

    fun fieldValue(name: String) = entity.getProperty("field:$name") as String?

    /** A query is "<field>: <value>" terms joined by " and ". */
    fun matches(query: String) = query.split(Regex("\\s+and\\s+", RegexOption.IGNORE_CASE)).all { term ->
        fieldValue(term.substringBefore(':').trim()).equals(term.substringAfter(':').trim(), ignoreCase = true)
    }

    /** Applies "<field name> <value>" for the longest field name of the project that starts the command. */
    fun applyCommand(command: String, user: XdUser?) {
        val text = command.trim()
        val field = project.fields.toList().map { it.name }.filter { text.startsWith(it, ignoreCase = true) }
            .maxByOrNull { it.length } ?: throw IllegalArgumentException("Unknown command: $text")
        entity.setProperty("field:$field", text.substring(field.length).trim())
        updated = System.currentTimeMillis()
        logger.info { "Command [$text] applied to $idReadable by ${user?.login}" }
    }
}
