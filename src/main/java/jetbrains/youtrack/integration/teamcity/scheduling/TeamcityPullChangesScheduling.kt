/*
 * Runs a pull of each enabled TeamCity server on the cron expression stored in the build server
 * settings, on a private task scheduler. reschedule must be called to start pulling and again
 * after the expression changes, and destroy stops the scheduler. Each firing re-checks whether the
 * integration is disabled, so switching it off stops pulls without rescheduling.
 */
package jetbrains.youtrack.integration.teamcity.scheduling

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.integration.persistence.XdBuildServerSettings
import jetbrains.youtrack.integration.teamcity.impl.TeamcityService
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityServer
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import mu.KLogging
import org.springframework.beans.factory.DisposableBean
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler
import org.springframework.scheduling.support.CronTrigger
import org.springframework.stereotype.Component
import java.util.concurrent.ScheduledFuture

// Pulls every enabled TeamCity server on the cron expression of the build server settings
@Component
class TeamcityPullChangesScheduling(private val teamcityService: TeamcityService) : DisposableBean {

    /**
     * Initialized at construction, so reschedule can be called right away; Spring's default pool
     * size of one runs the firings one at a time.
     */
    private val scheduler = ThreadPoolTaskScheduler().apply {
        threadNamePrefix = "teamcity-pull-"
        initialize()
    }

    private var scheduled: ScheduledFuture<*>? = null

    /**
     * Synchronized so that two concurrent calls cannot both cancel the same future and leave two
     * schedules running.
     */
    @Synchronized
    fun reschedule() {
        val cronExpression = transactional { XdBuildServerSettings.get().cronExpression }
        // An invalid expression throws here, before the cancel below, so the previous schedule
        // stays in force.
        val trigger = CronTrigger(cronExpression)
        // cancel(false) lets a pull that is already running finish.
        scheduled?.cancel(false)
        scheduled = scheduler.schedule({ pullAll() }, trigger)
        logger.info { "TeamCity servers are pulled on [$cronExpression]" }
    }

    override fun destroy() = scheduler.shutdown()

    private fun pullAll() {
        if (teamcityService.isIntegrationDisabled) {
            return
        }
        // The enabled servers are read in one transaction, and the pulls run after it has closed.
        transactional { XdTeamcityServer.filter { it.enabled eq true }.toList() }.forEach { teamcityService.pull(it) }
    }

    companion object : KLogging()
}
