/*
 * Wraps a stored processing-option enum value, converting its underlying entity to the typed
 * XdTeamcityChangesProcessingOption on each xdEntity read.
 */
package jetbrains.youtrack.integration.teamcity.gaprest

import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangesProcessingOption

import kotlinx.dnq.toXd

open class TeamcityChangesProcessingOption : EnumXdEntity(){
    override val xdEntity: XdTeamcityChangesProcessingOption
        get() = entity.toXd<XdTeamcityChangesProcessingOption>()
}
