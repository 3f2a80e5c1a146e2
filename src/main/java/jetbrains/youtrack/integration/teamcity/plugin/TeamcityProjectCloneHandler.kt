/*
 * Copies every TeamCity change processor of a source project into a target project during project
 * cloning. Each copy keeps the server, visible groups, comment and taxidermy settings, and
 * TeamCity project and build type identifiers. Its branch-action groups are created anew, with the
 * build field remapped to the target's field that shares the same prototype.
 */
package jetbrains.youtrack.integration.teamcity.plugin

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.getProjectCustomField
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityBranchAction
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.persistent.ProjectCloneHandler

import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList

import org.springframework.stereotype.Component

@Component
class TeamcityProjectCloneHandler : ProjectCloneHandler {
  /**
   * The build-field remapping looks fields up on the target, so the target's custom fields must
   * already be cloned.
   */
  override val prerequisites: ProjectCloneHandler.Prerequisites
    get() = ProjectCloneHandler.Prerequisites.CLONED_CUSTOM_FIELDS

  /**
   * Source processors are collected with toList before any copy is created, so the new processors
   * are not iterated over while being added.
   */
  override fun clone(source: XdProject, target: XdProject) =
      XdTeamcityChangeProcessor.all()
          .filter { it.project eq source }
          .toList()
          .forEach { sp ->
            XdTeamcityChangeProcessor.new {
              // Copies start disabled whatever the source's state, so they also do not block
              // hosted auto-unloading until enabled.
              enabled = false
              project = target
              server = sp.server
              visibleForGroups.addAll(sp.visibleForGroups)
              taxidermy = sp.taxidermy
              addComments = sp.addComments
              buildTaxidermy = sp.buildTaxidermy
              teamcityProjectId = sp.teamcityProjectId
              teamcityProjectName = sp.teamcityProjectName
              teamcityBuildTypeId = sp.teamcityBuildTypeId
              teamcityBuildTypeName = sp.teamcityBuildTypeName
              // Each group is a new entity owned by the new processor rather than shared with the
              // source; the feature-branch group is copied only if the source has one.
              defaultBranchActions = cloneActionGroup(sp.defaultBranchActions, target, this)
              featureBranchActions = sp.featureBranchActions?.let { cloneActionGroup(it, target, this) }
              changesProcessingOption = sp.changesProcessingOption
            }
          }

  /**
   * Creates a copy of one branch-action group for the given processor, carrying over its build
   * flags, related-issue filter, command and query.
   */
  internal fun cloneActionGroup(branch: XdTeamcityBranchAction,
                                target: XdProject,
                                processor: XdTeamcityChangeProcessor) =
      XdTeamcityBranchAction.new {
        buildProcessor = processor
        processRedBuilds = branch.processRedBuilds
        processMatchingIssues = branch.processMatchingIssues
        processRelatedIssues = branch.processRelatedIssues
        relatedIssuesQueryFilter = branch.relatedIssuesQueryFilter
        addEachBuild = branch.addEachBuild
        command = branch.command
        query = branch.query
        // A null build field on the source group stays null on the copy.
        buildField = findCloneOf(target, branch.buildField)
      }

  // Finds the field of the given project that is based on the same prototype.
  private fun findCloneOf(project: XdProject,
                          field: XdProjectCustomField?): XdBundleProjectCustomField? =
      field?.prototype?.let { project.getProjectCustomField(it) as XdBundleProjectCustomField }
}
