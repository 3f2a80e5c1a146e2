/*
 * Exposes TeamCity integration settings as a REST entity that keeps no fields of its own: every
 * value is read from, or written to, a primitive property on the parent processor's database
 * entity. The getters rebuild the project, build type and last build objects on each access.
 * updateFrom writes back only the project and build type ids and names that the incoming entity
 * provides. Reading stored values and applying updates both need a non-null parent that is a
 * DatabaseEntity.
 */
package jetbrains.youtrack.integration.teamcity.gap

import com.fasterxml.jackson.annotation.JsonIgnore
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity

open class Teamcity(@get:JsonIgnore val parent: TeamcityChangesProcessor? = null) : Entity() {

    override val id: String get() = "teamcity"

    open val lastChangeId: Long? get() = prop<Long>("teamcityLastChangeId")

    open val buildType: TeamcityBuildConfig
        get() = TeamcityBuildConfig(prop<String>("teamcityBuildTypeId"), prop<String>("teamcityBuildTypeName"))

    /**
     * The wrapper takes this entity as its parent, so its fields are read from the same database
     * entity only when they are accessed.
     */
    open val lastBuild: TeamcityBuild? get() = TeamcityBuild(this)

    open val project: TeamcityProject
        get() = TeamcityProject(prop<String>("teamcityProjectId"), prop<String>("teamcityProjectName"), null, parent!!)

    // Reads a primitive property stored on the parent processor's database entity
    inline fun <reified Type : Comparable<*>> prop(name: String): Type? {
        // The reified type parameter supplies the requested class. If the parent is null or not a
        // DatabaseEntity, this call throws.
        return PrimitiveAssociationSemantics.get((parent!! as DatabaseEntity).entity, name, Type::class.java, null)
    }

    override fun updateFrom(that: Entity) {
        // The base entity's fields are applied first, then the TeamCity-specific properties.
        super.updateFrom(that)
        if (that is Teamcity) {
            // Each nested value is written only when the incoming entity provides it, so a partial
            // update leaves the other stored values untouched.
            if (that.provides(Teamcity::project)) {
                if (that.project.provides(TeamcityProject::id)) {
                    PrimitiveAssociationSemantics.set((parent!! as DatabaseEntity).entity, "teamcityProjectId", that.project.id, String::class.java)
                }
                if (that.project.provides(TeamcityProject::name)) {
                    PrimitiveAssociationSemantics.set((parent!! as DatabaseEntity).entity, "teamcityProjectName", that.project.name, String::class.java)
                }
            }
            if (that.provides(Teamcity::buildType)) {
                if (that.buildType.provides(TeamcityBuildConfig::id)) {
                    PrimitiveAssociationSemantics.set((parent!! as DatabaseEntity).entity, "teamcityBuildTypeId", that.buildType.id, String::class.java)
                }
                if (that.buildType.provides(TeamcityBuildConfig::name)) {
                    PrimitiveAssociationSemantics.set((parent!! as DatabaseEntity).entity, "teamcityBuildTypeName", that.buildType.name, String::class.java)
                }
            }
        }
    }
}
