/*
 * Registers the XdBuild extension properties declared in BuildExt with the Xodus-DNQ entity model,
 * as a Spring-managed plugin.
 */
package jetbrains.youtrack.integration.teamcity.persistence

import jetbrains.charisma.customfields.persistence.fields.XdBuild
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModelPlugin
import org.springframework.stereotype.Component
import kotlin.reflect.KProperty1

@Component
class TeamcityXdModelExtension : XdModelPlugin {
  override fun getTypeExtensions(): List<KProperty1<out XdEntity, *>> {
    // Holds all five BuildExt properties; a property declared there but left out of this list is
    // not registered through this plugin.
    return listOf(
            XdBuild::server,
            XdBuild::buildTypeId,
            XdBuild::buildTypeName,
            XdBuild::buildId,
            XdBuild::branch
    )
  }
}
