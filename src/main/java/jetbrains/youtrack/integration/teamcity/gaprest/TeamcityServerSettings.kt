/*
 * Binds trigger settings to the stored XdBuildServerSettings record and adds no other behaviour to
 * TriggerSettings.
 */
package jetbrains.youtrack.integration.teamcity.gaprest

import jetbrains.youtrack.integration.gaprest.TriggerSettings
import jetbrains.youtrack.integration.persistence.XdBuildServerSettings
import kotlinx.dnq.toXd

@Suppress("unused")
open class TeamcityServerSettings: TriggerSettings() {
    override fun getXdEntity(): XdBuildServerSettings = entity.toXd()
}
