/*
 * Allows hosted auto-unloading only while no TeamCity change processor has enabled set to true.
 */
package jetbrains.youtrack.integration.teamcity.plugin

import jetbrains.youtrack.api.hosted.HostedAutoUnloadRestrictor
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isEmpty

import org.springframework.stereotype.Service

@Service
open class TeamcityHostedAutoUnloadRestrictor : HostedAutoUnloadRestrictor {
    override fun canAutoUnload(): Boolean = XdTeamcityChangeProcessor.filter { it.enabled eq true }.isEmpty()
}
