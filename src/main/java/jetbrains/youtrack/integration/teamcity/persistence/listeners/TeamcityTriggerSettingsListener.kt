/*
 * Reacts to saved edits of build server settings by checking whether the cron expression changed.
 * If it did, it writes the new value to both the security log and the regular log. It then asks
 * the pull-changes scheduling bean to reschedule.
 */
package jetbrains.youtrack.integration.teamcity.persistence.listeners

import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.KSecurityLogging
import jetbrains.youtrack.integration.persistence.XdBuildServerSettings
import jetbrains.youtrack.integration.teamcity.scheduling.TeamcityPullChangesScheduling
import jetbrains.youtrack.persistent.listeners.LocalXdListener

import kotlinx.dnq.util.hasChanges

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@LocalScoped
class TeamcityTriggerSettingsListener : LocalXdListener<XdBuildServerSettings>() {

  @Autowired
  lateinit var teamcityPullChangesScheduling: TeamcityPullChangesScheduling

  companion object : KSecurityLogging()

  override fun updatedSync(old: XdBuildServerSettings, current: XdBuildServerSettings) {
    if (old.hasChanges(XdBuildServerSettings::cronExpression)) {
      val oldValue = old.cronExpression
      val newValue = current.cronExpression
      // Values are compared after trimming, so an edit from "0 0 * * *" to " 0 0 * * * " logs
      // nothing and does not reschedule.
      if (oldValue.trim() != newValue.trim()) {
        securityLogger.info { "Build server integration cron expression changed to: " + newValue }
        logger.info { "[Settings] Build server integration cron expression changed to:  " + newValue }

        teamcityPullChangesScheduling.reschedule()
      }
    }
  }

}
