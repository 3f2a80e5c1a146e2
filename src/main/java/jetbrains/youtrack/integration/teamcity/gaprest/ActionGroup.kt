/*
 * A branch action resource that converts its generic store entity to the TeamCity branch action
 * type on every access.
 */
package jetbrains.youtrack.integration.teamcity.gaprest

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.integration.gaprest.AbstractBranchAction
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityBranchAction
import kotlinx.dnq.toXd

open class ActionGroup : AbstractBranchAction() {
    override val xdEntity: XdTeamcityBranchAction
        get() = (entity as Entity).toXd()
}
