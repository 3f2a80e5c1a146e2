// Stand-in for YouTrack's REST entity of a build action (jetbrains.youtrack.integration.gap.ci) and of its build field.
package jetbrains.youtrack.integration.gap.ci

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.integration.persistence.ci.XdAbstractBranchAction
import kotlinx.dnq.toXd

open class BuildField : DatabaseEntity() {
    override val xdEntity: XdBundleProjectCustomField get() = entity.toXd()
    val name: String get() = xdEntity.name
}

abstract class AbstractBranchAction : DatabaseEntity() {
    abstract override val xdEntity: XdAbstractBranchAction

    var command by string()
    var query by string()
    var buildField: BuildField? by directed()
    var processRedBuilds by boolean()
    var processMatchingIssues by boolean()
    var processRelatedIssues by boolean()
    var relatedIssuesQueryFilter by string()
    var addEachBuild by boolean()

    override fun updateFrom(that: Entity) {
        listOf(AbstractBranchAction::command, AbstractBranchAction::query, AbstractBranchAction::relatedIssuesQueryFilter).forEach { apply(that, it) }
        listOf(AbstractBranchAction::processRedBuilds, AbstractBranchAction::processMatchingIssues,
            AbstractBranchAction::processRelatedIssues, AbstractBranchAction::addEachBuild).forEach { apply(that, it) }
        applyLink(that, AbstractBranchAction::buildField)
    }
}
