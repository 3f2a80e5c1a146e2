/*
 * Presents the last build's id, assembled value and number, each read on every access through the
 * parent Teamcity's prop.
 */
package jetbrains.youtrack.integration.teamcity.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.gap.resource.Entity

open class TeamcityBuild(@get:JsonIgnore val parent : Teamcity? = null) : Entity(){
    /**
     * A missing stored id becomes the text "null".
     */
    override val id: String
        get() = parent!!.prop<Long>("teamcityLastBuildId").toString()

    val assembled get() = parent!!.prop<Long>("teamcityLastBuildAssembled")

    val number get() = parent!!.prop<String>("teamcityLastBuildNumber")

}
