/*
 * Exposes TeamCity integration settings, which are stored as primitive properties on the parent
 * processor's persistent entity, as a REST resource with the fixed id "teamcity". Every getter
 * reads through prop, so each value is looked up on that entity at the time of access. updateFrom
 * writes the project and build-type id and name back to the same entity. Any read or write
 * dereferences parent with !!, so an instance built without a parent throws on use.
 */
package jetbrains.youtrack.integration.teamcity.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics

import jetbrains.gap.resource.Entity

open class Teamcity(@get:JsonIgnore val parent : TeamcityChangesProcessor? = null) : Entity(){
    override val id: String
        get() = "teamcity"

    open val lastChangeId get() = prop<Long>("teamcityLastChangeId")

    open val buildType get() = TeamcityBuildConfig(prop<String>("teamcityBuildTypeId"), prop<String>("teamcityBuildTypeName"))

    /**
     * A new TeamcityBuild is built on each read, and it reads its values through this resource's
     * prop.
     */
    open val lastBuild: TeamcityBuild? get() = TeamcityBuild(this)

    // Reads a primitive property stored on the parent's persistent entity
    inline fun <reified Type: Comparable<*>> prop(name: String): Type? {
        // The !! throws when there is no parent, and the cast requires the parent's entity to be
        // an Exodus entity.
        val p = parent!!.entity as jetbrains.exodus.entitystore.Entity
        return PrimitiveAssociationSemantics.get(p, name, Type::class.java, null) as Type?
    }

    open val project get() = TeamcityProject(prop<String>("teamcityProjectId"), prop<String>("teamcityProjectName"), null, parent!!)

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)

        if(that is Teamcity) {
            if (that provides Teamcity::project) {
                // Each field is written only when the incoming resource provides it, so a partial
                // update leaves the other stored value unchanged.
                if (that.project provides TeamcityProject::id) PrimitiveAssociationSemantics.set(parent!!.entity as jetbrains.exodus.entitystore.Entity, "teamcityProjectId", that.project.id, String::class.java)
                if (that.project provides TeamcityProject::name) PrimitiveAssociationSemantics.set(parent!!.entity as jetbrains.exodus.entitystore.Entity, "teamcityProjectName", that.project.name, String::class.java)
            }
            if (that provides Teamcity::buildType) {
                if (that.buildType provides TeamcityBuildConfig::id) PrimitiveAssociationSemantics.set(parent!!.entity as jetbrains.exodus.entitystore.Entity, "teamcityBuildTypeId", that.buildType.id, String::class.java)
                if (that.buildType provides TeamcityBuildConfig::name) PrimitiveAssociationSemantics.set(parent!!.entity as jetbrains.exodus.entitystore.Entity, "teamcityBuildTypeName", that.buildType.name, String::class.java)
            }
        }
    }
}
