/*
 * Binds a TeamCity change processor and the branch action chosen for a build into the adapter used
 * by the shared build-processing code. It reads the last-build date, notification data and
 * taxidermy flag from the processor.
 */
package jetbrains.youtrack.integration.teamcity.impl

import jetbrains.youtrack.integration.persistence.ci.XdAbstractBranchAction
import jetbrains.youtrack.integration.service.ci.BuildProcessingAdapter
import jetbrains.youtrack.integration.teamcity.dto.TeamcityMappingDTO
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor

class TeamcityProcessingAdapter(val processor: XdTeamcityChangeProcessor,
                                override val action: XdAbstractBranchAction) : BuildProcessingAdapter(processor) {

    override fun getLastBuildDate(): Long? {
        // Adds 1000 to the stored value, so 1700000 becomes 1701000, and a stored 0 gives 1000.
        return processor.teamcityLastBuildAssembled + 1000L
    }

    override fun toNotificationDTO(): TeamcityMappingDTO {
        return TeamcityMappingDTO(processor)
    }

    override fun hasBuildTaxidermy(): Boolean = processor.buildTaxidermy
}
