/*
 * Exposes a TeamCity changes processor as a REST resource and merges incoming updates into its
 * stored entity. updateFrom copies the processing option, the TeamCity settings and both
 * branch-action groups from the incoming resource, then passes a pull to progress tracking. Both
 * branch-action groups are child entities held through the shared branchActions delegate, which
 * deletes a replaced group and links a new one back to this processor. The class also acts as a
 * function that returns a validated REST client for its server.
 */
package jetbrains.youtrack.integration.teamcity.gaprest

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics

import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.resource.ChildEntityResourceFactory
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.integration.gaprest.ChangesProcessor
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityBranchAction
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityServer
import jetbrains.youtrack.integration.teamcity.rest.TeamcityRestClient
import jetbrains.youtrack.integration.teamcity.service.teamcityService

import kotlin.reflect.KProperty

import kotlinx.dnq.toXd

public open class TeamcityChangesProcessor : ChangesProcessor(), () -> TeamcityRestClient {

    override val xdEntity: XdTeamcityChangeProcessor
        get() = entity.toXd()

    override val server: TeamcityServer? by directed<TeamcityServer>().filter(noopSecurityFilter())

    open val teamcity: Teamcity
        get() = Teamcity(this)

    /**
     * Both branch-action properties use the same delegate, which stores each one under its own
     * property name.
     */
    public var defaultBranchActions: ActionGroup? by nullableDelegate { branchActions }

    public var featureBranchActions: ActionGroup? by nullableDelegate { branchActions }

    public var changesProcessingOption: TeamcityChangesProcessingOption? by directed()

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        applyLink(that, TeamcityChangesProcessor::changesProcessingOption)

        (that as? TeamcityChangesProcessor)?.let {
            if (it.provides(TeamcityChangesProcessor::teamcity)) {
                if (it.teamcity.provides(Teamcity::lastBuild)) {
                    // Checks that processing is idle before lastBuild is changed.
                    progress.assertIdle()
                    if (it.teamcity.lastBuild == null) {
                        // A null incoming lastBuild resets the stored processor before
                        // Teamcity(this).updateFrom copies the other settings.
                        xdEntity.reset()
                    }
                }
                Teamcity(this).updateFrom(it.teamcity)
            }
        }

        // Three cases: with no stored group, a new branch action is created and filled from the
        // incoming one; a null incoming group deletes the stored one; otherwise the stored group
        // is updated in place. If both are null, null is assigned and setValue returns early.
        if (that is TeamcityChangesProcessor && that.provides(TeamcityChangesProcessor::defaultBranchActions)) {
            val source = defaultBranchActions
            val target = that.defaultBranchActions
            when {
                source == null -> defaultBranchActions = target?.let {
                    // buildProcessor is set when the entity is created, and the delegate sets that
                    // link again on assignment.
                    val actions = XodusDatabase.wrap(ActionGroup::class.java, XdTeamcityBranchAction.new { buildProcessor = xdEntity }.entity)
                    actions.updateFrom(it)
                    actions
                }
                target == null -> source.delete()
                else -> source.updateFrom(target)
            }
        }
        // Same merge as for the default branch actions, applied to the feature-branch group.
        if (that is TeamcityChangesProcessor && that.provides(TeamcityChangesProcessor::featureBranchActions)) {
            val source = featureBranchActions
            val target = that.featureBranchActions
            when {
                source == null -> featureBranchActions = target?.let {
                    val actions = XodusDatabase.wrap(ActionGroup::class.java, XdTeamcityBranchAction.new { buildProcessor = xdEntity }.entity)
                    actions.updateFrom(it)
                    actions
                }
                target == null -> source.delete()
                else -> source.updateFrom(target)
            }
        }

        // Runs after every field is merged, so the pull sees the updated processor; the block
        // casts the stored server to XdTeamcityServer.
        updateProgress(that) {
            teamcityService.asyncPull(xdEntity.server as XdTeamcityServer, xdEntity)
        }
    }

    // Supplies a validated REST client for this processor's server.
    override fun invoke(): TeamcityRestClient = teamcityService.validatedClient(server!!.xdEntity)

    companion object {
        // The association name comes from name(property), so each property maps to its own to-one
        // link.
        val branchActions: LinkDelegate<TeamcityChangesProcessor, ActionGroup> =
            object : LinkDelegate<TeamcityChangesProcessor, ActionGroup>(
                LinkMetaData(null, ChildEntityResourceFactory(), ChangesProcessor.securityFilter)
            ) {
                override fun getValue(thisRef: TeamcityChangesProcessor, property: KProperty<*>): ActionGroup? {
                    return AssociationSemantics.getToOne(thisRef.entity, name(property))?.let {
                        XodusDatabase.wrap(ActionGroup::class.java, it)
                    }
                }

                override fun setValue(thisRef: TeamcityChangesProcessor, property: KProperty<*>, value: ActionGroup?) {
                    // If the old and new values are equal, the method returns early, so
                    // reassigning the same group never deletes it. Otherwise the old group is
                    // deleted before the new one is linked, and the new group's buildProcessor
                    // points back to this processor.
                    val oldValue = getValue(thisRef, property)
                    if (value == oldValue) {
                        return
                    }
                    oldValue?.delete()
                    DirectedAssociationSemantics.setToOne(thisRef.entity, name(property), value?.entity)
                    if (value != null) {
                        DirectedAssociationSemantics.setToOne(value.entity, "buildProcessor", thisRef.entity)
                    }
                }
            }
    }
}
