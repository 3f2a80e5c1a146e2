/*
 * Declares the TeamCity form of XdAbstractBranchAction, which keeps the legacy "ActionGroup"
 * entity type and always belongs to exactly one change processor.
 */
package jetbrains.youtrack.integration.teamcity.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.integration.persistence.ci.XdAbstractBranchAction
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink1
import kotlinx.dnq.link.OnDeletePolicy

class XdTeamcityBranchAction(entity: Entity) : XdAbstractBranchAction(entity) {
  companion object : XdNaturalEntityType<XdTeamcityBranchAction>("ActionGroup", LegacyStoreContainer)

  /**
   * Required link; CASCADE deletes this action together with the XdTeamcityChangeProcessor it
   * points to.
   */
  var buildProcessor by xdLink1(XdTeamcityChangeProcessor, onTargetDelete = OnDeletePolicy.CASCADE)
}
