/*
 * Holds a build configuration's id and name as required string delegates seeded from the
 * constructor arguments; a null name becomes empty.
 */
package jetbrains.youtrack.integration.teamcity.gaprest

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.string_required

open class TeamcityBuildConfig(id: String? = null, name: String? = null) : DelegateProvider<Entity>(){
    open var id by string_required { id }

    var name by string_required { name ?: "" }
}
