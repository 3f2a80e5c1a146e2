/*
 * Holds a build configuration's id and name as delegated string properties initialized from the
 * constructor arguments. A null name becomes an empty string.
 */
package jetbrains.youtrack.integration.teamcity.gap

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.string_required

open class TeamcityBuildConfig(id: String? = null, name: String? = null) : DelegateProvider<Entity>() {

    open var id: String by string_required { id }

    var name: String by string_required { name ?: "" }
}
