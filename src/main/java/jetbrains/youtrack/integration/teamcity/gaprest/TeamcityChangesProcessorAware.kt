/*
 * Lets shared changes-processing code pick out TeamCity processors: match accepts only
 * XdTeamcityChangeProcessor instances, and wrap turns a stored processor entity into a
 * TeamcityChangesProcessor resource.
 */
package jetbrains.youtrack.integration.teamcity.gaprest

import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.gaprest.ChangesProcessorAware
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor

import kotlinx.dnq.XdEntity

import org.springframework.stereotype.Component

@Component
class TeamcityChangesProcessorAware : ChangesProcessorAware {
    /**
     * Wraps the underlying entity without checking its type.
     */
    override fun wrap(processor: XdVcsChangeProcessor): TeamcityChangesProcessor =
        XodusDatabase.wrap(TeamcityChangesProcessor::class.java, (processor as XdEntity).entity)

    override fun match(processor: XdVcsChangeProcessor): Boolean = processor is XdTeamcityChangeProcessor

}
