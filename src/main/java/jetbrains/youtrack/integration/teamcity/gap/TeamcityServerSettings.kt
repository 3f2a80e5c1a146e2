/*
 * Binds the shared trigger settings to the stored XdBuildServerSettings entity through
 * entityDelegate, adding nothing beyond TriggerSettings.
 */
package jetbrains.youtrack.integration.teamcity.gap

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.integration.gap.TriggerSettings
import jetbrains.youtrack.integration.persistence.XdBuildServerSettings

open class TeamcityServerSettings : TriggerSettings() {
    override val xdEntity: XdBuildServerSettings by entityDelegate()
}
