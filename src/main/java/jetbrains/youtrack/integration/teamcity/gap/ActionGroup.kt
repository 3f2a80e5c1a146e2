/*
 * Branch action resource whose backing entity is resolved through entityDelegate as a TeamCity
 * branch action.
 */
package jetbrains.youtrack.integration.teamcity.gap

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.integration.gap.ci.AbstractBranchAction
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityBranchAction

open class ActionGroup() : AbstractBranchAction() {
    override val xdEntity by entityDelegate<XdTeamcityBranchAction>()
}
