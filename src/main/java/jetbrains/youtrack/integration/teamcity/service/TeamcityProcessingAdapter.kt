/*
 * Adapts a TeamCity change processor to the generic BuildProcessingAdapter, exposing its branch
 * action, last build date, notification DTO and taxidermy flag.
 */
package jetbrains.youtrack.integration.teamcity.service

import jetbrains.youtrack.integration.persistence.builds.XdAbstractBranchAction
import jetbrains.youtrack.integration.service.builds.BuildProcessingAdapter
import jetbrains.youtrack.integration.teamcity.dtos.TeamcityMappingDTO
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor

class TeamcityProcessingAdapter(val processor: XdTeamcityChangeProcessor, override val action: XdAbstractBranchAction) :
  BuildProcessingAdapter(processor) {

  /**
   * Always non-null: the stored assembled time plus 1000, so a stored 0 reports 1000 and 5000
   * reports 6000.
   */
  override val lastBuildDate: Long?
    get() = processor.teamcityLastBuildAssembled + 1000

  override fun toNotificationDTO() = TeamcityMappingDTO(processor)

  override fun hasBuildTaxidermy() = processor.buildTaxidermy
}
