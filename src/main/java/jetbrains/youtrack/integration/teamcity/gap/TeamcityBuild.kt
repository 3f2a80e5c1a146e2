/*
 * Describes the last build by reading its id, assembly value and number from the owning Teamcity
 * entity's stored properties, so every getter needs a parent.
 */
package jetbrains.youtrack.integration.teamcity.gap

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.Entity

open class TeamcityBuild(@get:JsonIgnore val parent: Teamcity? = null) : Entity() {

    override val id: String get() = parent!!.prop<Long>("teamcityLastBuildId").toString()

    val assembled: Long? get() = parent!!.prop<Long>("teamcityLastBuildAssembled")

    val number: String? get() = parent!!.prop<String>("teamcityLastBuildNumber")

}
