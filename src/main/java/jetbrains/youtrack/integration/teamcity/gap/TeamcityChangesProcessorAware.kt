/*
 * Lets the generic changes-processor code handle TeamCity processors. match accepts only
 * XdTeamcityChangeProcessor entities, and wrap exposes a processor entity as a
 * TeamcityChangesProcessor resource.
 */
package jetbrains.youtrack.integration.teamcity.gap

import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.gap.ChangesProcessorAware
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor

import org.springframework.stereotype.Component

@Component
class TeamcityChangesProcessorAware: ChangesProcessorAware {
    override fun wrap(processor: XdVcsChangeProcessor): TeamcityChangesProcessor {
        return XodusDatabase.wrap(TeamcityChangesProcessor::class.java, processor.entity)
    }

    override fun match(processor: XdVcsChangeProcessor): Boolean = processor is XdTeamcityChangeProcessor
}
