/*
 * Exposes a TeamCity change processor entity as a REST resource and merges incoming updates into
 * it. updateFrom first copies the processing option and the TeamCity settings. It then reconciles
 * the default and feature branch action groups, and finally passes updateProgress a lambda that
 * queues an asynchronous pull. Both action-group properties share the companion's branchActions
 * delegate, whose setter deletes the replaced group and links the new one back through
 * "buildProcessor". Invoking the object returns a validated REST client for its server.
 */
package jetbrains.youtrack.integration.teamcity.gap

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.resource.ChildEntityResourceFactory
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.integration.gap.ChangesProcessor
import jetbrains.youtrack.integration.teamcity.impl.teamcityService
import jetbrains.youtrack.integration.teamcity.impl.api.TeamcityRestClient
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityBranchAction
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityServer

import kotlin.reflect.KProperty

open class TeamcityChangesProcessor : ChangesProcessor(), () -> TeamcityRestClient {

    override val xdEntity: XdTeamcityChangeProcessor by entityDelegate()

    override val server: TeamcityServer? by directed<TeamcityServer>().filter(noopSecurityFilter())

    /**
     * A new Teamcity wrapper is built on every access, so it keeps no state between calls.
     */
    open val teamcity: Teamcity
        get() = Teamcity(this)
    var defaultBranchActions : ActionGroup? by nullableDelegate { branchActions }
    var featureBranchActions: ActionGroup? by nullableDelegate { branchActions }
    var changesProcessingOption: TeamcityChangesProcessingOption? by directed()

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        applyLink(that, TeamcityChangesProcessor::changesProcessingOption)
        if (that is TeamcityChangesProcessor && that.provides(TeamcityChangesProcessor::teamcity)) {
            if (that.teamcity.provides(Teamcity::lastBuild)) {
                // This runs whenever lastBuild is supplied, even when it is not cleared, so the
                // idle check comes before both the reset and the copy below.
                progress.assertIdle()
                // clearing the last build restarts processing from scratch
                if (that.teamcity.lastBuild == null) {
                    xdEntity.reset()
                }
            }
            // Copies the incoming settings after any reset, so the reset cannot undo them.
            Teamcity(this).updateFrom(that.teamcity)
        }
        // There are four cases. If both are null, the link is cleared. If only the incoming group
        // is set, a new child group is created, filled and attached. If both are set, the existing
        // group is updated in place. If only the current group is set, it is deleted.
        if (that is TeamcityChangesProcessor && that.provides(TeamcityChangesProcessor::defaultBranchActions)) {
            val source = defaultBranchActions
            val target = that.defaultBranchActions
            if (source == null) {
                if (target == null) {
                    defaultBranchActions = null
                } else {
                    // buildProcessor is set at creation, so the new group already belongs to this
                    // processor before it is filled.
                    val created = XdTeamcityBranchAction.new {
                        buildProcessor = this@TeamcityChangesProcessor.xdEntity
                    }
                    val createdGroup = XodusDatabase.wrap(ActionGroup::class.java, created.entity)
                    createdGroup.updateFrom(target)
                    defaultBranchActions = createdGroup
                }
            } else if (target != null) {
                source.updateFrom(target)
            } else {
                source.delete()
            }
        }
        // This is the same reconciliation as above, applied to the feature branch link.
        if (that is TeamcityChangesProcessor && that.provides(TeamcityChangesProcessor::featureBranchActions)) {
            val source = featureBranchActions
            val target = that.featureBranchActions
            if (source == null) {
                if (target == null) {
                    featureBranchActions = null
                } else {
                    val created = XdTeamcityBranchAction.new {
                        buildProcessor = this@TeamcityChangesProcessor.xdEntity
                    }
                    val createdGroup = XodusDatabase.wrap(ActionGroup::class.java, created.entity)
                    createdGroup.updateFrom(target)
                    featureBranchActions = createdGroup
                }
            } else if (target != null) {
                source.updateFrom(target)
            } else {
                source.delete()
            }
        }
        // Runs after every link is copied. The cast requires this processor's server entity to be
        // an XdTeamcityServer.
        updateProgress(that) {
            teamcityService.asyncPull(
                this@TeamcityChangesProcessor.xdEntity.server as XdTeamcityServer,
                this@TeamcityChangesProcessor.xdEntity
            )
        }
    }

    /**
     * The non-null assertion throws a NullPointerException when no server is linked.
     */
    override fun invoke(): TeamcityRestClient {
        return teamcityService.validatedClient(server!!.xdEntity)
    }

    companion object {
        /**
         * name(property) selects the association, so each of the two properties maps to its own
         * link.
         */
        val branchActions: LinkDelegate<TeamcityChangesProcessor, ActionGroup> =
            object : LinkDelegate<TeamcityChangesProcessor, ActionGroup>(
                LinkMetaData(null, ChildEntityResourceFactory(), ChangesProcessor.securityFilter)
            ) {
                override fun getValue(thisRef: TeamcityChangesProcessor, property: KProperty<*>): ActionGroup? {
                    // Returns null when nothing is linked under the property's name; otherwise it
                    // wraps the linked entity as an ActionGroup.
                    return AssociationSemantics.getToOne(thisRef.entity, name(property))?.let {
                        XodusDatabase.wrap(ActionGroup::class.java, it)
                    }
                }

                // the previous group is deleted and the new one is linked back to the processor
                override fun setValue(thisRef: TeamcityChangesProcessor, property: KProperty<*>, value: ActionGroup?) {
                    val oldValue = getValue(thisRef, property)
                    // For example, assigning the currently linked group again returns here, so
                    // that group is not deleted and relinked.
                    if (value == oldValue) {
                        return
                    }
                    oldValue?.delete()
                    DirectedAssociationSemantics.setToOne(thisRef.entity, name(property), value?.entity)
                    if (value != null) {
                        // Gives the group the same back link to its owning processor that groups
                        // created in updateFrom receive.
                        DirectedAssociationSemantics.setToOne(value.entity, "buildProcessor", thisRef.entity)
                    }
                }
            }
    }
}
