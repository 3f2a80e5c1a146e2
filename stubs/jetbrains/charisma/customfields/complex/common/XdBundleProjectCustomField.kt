// Stand-in for YouTrack's bundle fields (jetbrains.charisma.customfields.complex.common): a build field, whose
// values are the XdBuild entities linked to it.
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList

class XdBundleProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdNaturalEntityType<XdBundleProjectCustomField>("BundleProjectCustomField")

    val builds: List<XdBuild> get() = XdBuild.filter { it.field eq this@XdBundleProjectCustomField }.toList()
}
