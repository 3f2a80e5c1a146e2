// Stand-in for YouTrack's build values (jetbrains.charisma.customfields.persistence.fields): a build in a build field.
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp

class XdBuild(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdBuild>("Build")

    var name by xdRequiredStringProp()
    var assembleDate by xdLongProp()
    var field by xdLink0_1(XdBundleProjectCustomField)
}
