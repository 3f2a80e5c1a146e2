// Stand-in for YouTrack's build actions (jetbrains.youtrack.integration.persistence.ci): what to do with a new build.
package jetbrains.youtrack.integration.persistence.ci

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp

abstract class XdAbstractBranchAction(entity: Entity) : XdEntity(entity) {
    var command by xdStringProp()
    var query by xdStringProp()
    var buildField by xdLink0_1(XdBundleProjectCustomField)
    var processRedBuilds by xdBooleanProp()
    var processMatchingIssues by xdBooleanProp()
    var processRelatedIssues by xdBooleanProp()
    var relatedIssuesQueryFilter by xdStringProp()
    var addEachBuild by xdBooleanProp()
}
