/*
 * Presents a changes-processing option as an enum-backed REST entity whose persistent
 * XdTeamcityChangesProcessingOption is supplied through entityDelegate.
 */
package jetbrains.youtrack.integration.teamcity.gap

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangesProcessingOption

open class TeamcityChangesProcessingOption : EnumXdEntity() {

    override val xdEntity: XdTeamcityChangesProcessingOption by entityDelegate()
}
