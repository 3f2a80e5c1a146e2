// Stand-in for YouTrack's project custom fields (jetbrains.charisma.customfields.persistence): a project's field is
// made from a prototype, which gives it its name; fields of two projects with one prototype are clones of each other.
package jetbrains.charisma.customfields.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp

class XdCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdCustomFieldPrototype>("CustomFieldPrototype")

    var name by xdRequiredStringProp()
}

open class XdProjectCustomField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProjectCustomField>("ProjectCustomField")

    var prototype by xdLink0_1(XdCustomFieldPrototype)
    val name: String get() = prototype?.name ?: ""
}

fun XdProject.getProjectCustomField(prototype: XdCustomFieldPrototype): XdProjectCustomField? =
    fields.toList().firstOrNull { it.prototype == prototype }
