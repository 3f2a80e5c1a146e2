/*
 * Applies TeamCity build results to issues through the shared build-integration base class.
 * processBuild picks the processor's default or feature-branch action for a build. It skips failed
 * builds that the action does not accept and passes the rest to the inherited apply, wrapped in a
 * TeamcityProcessingAdapter. The overrides below supply the TeamCity-specific steps of that
 * processing: tagging new builds, reporting progress and detecting duplicate builds.
 */
package jetbrains.youtrack.integration.teamcity.impl

import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.service.VcsCommonService
import jetbrains.youtrack.integration.service.ci.BuildStatus
import jetbrains.youtrack.integration.service.ci.BuildsIntegrationService
import jetbrains.youtrack.integration.service.setProgressMessage
import jetbrains.youtrack.integration.teamcity.dto.TeamcityBuildDTO
import jetbrains.youtrack.integration.teamcity.impl.api.TeamcityRestClient
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityServer
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityUser
import jetbrains.youtrack.integration.teamcity.persistence.branch
import jetbrains.youtrack.integration.teamcity.persistence.buildId
import jetbrains.youtrack.integration.teamcity.persistence.buildTypeId
import jetbrains.youtrack.integration.teamcity.persistence.buildTypeName
import jetbrains.youtrack.integration.teamcity.persistence.server
import mu.KLogging
import org.springframework.stereotype.Service

@Service
class TeamcityBuildsService(val vcsCommonService: VcsCommonService) :
    BuildsIntegrationService<TeamcityBuildDTO, TeamcityProcessingAdapter>() {

    /**
     * Supplies the XdTeamcityUser entity as the integration user that the base class requires.
     */
    override fun getIntegrationUser(): XdUser = XdTeamcityUser.get()

    fun newAction(restClient: TeamcityRestClient, processor: XdTeamcityChangeProcessor) =
            TeamcityPullBuildsAction(restClient, processor, this)

    /**
     * Always ends by recording the build as the processor's last build, even when no action exists
     * or a failed build is skipped.
     */
    fun processBuild(build: TeamcityBuildDTO, processor: XdTeamcityChangeProcessor) {
        processor.setProgressMessage(localizer.localizedMsg("TeamcityBuildConfMapping.Process_TeamCity_build_{0}", build.number))
        // Non-default branches use the feature branch actions, everything else the default ones
        val action = when {
            // A build with no branch, or one flagged as the default branch, uses the default
            // actions. For example, branch "feature-x" with defaultBranch false picks
            // featureBranchActions, which may be null.
            build.branch != null && !build.defaultBranch -> processor.featureBranchActions
            else -> processor.defaultBranchActions
        }
        if (action == null) {
            processor.logInfo("Build " + build.number + ". No action found for branch " + build.branch)
        } else {
            // The label depends on equality with defaultBranchActions. If both fields hold the
            // same action, a feature-branch build is still logged as "default branch".
            val branchString = if (action == processor.defaultBranchActions) "default branch" else "feature branch " + build.branch
            // Failed builds are processed only when the chosen action sets processRedBuilds;
            // builds with any other status always go on.
            if (build.status == BuildStatus.FAILED && !action.processRedBuilds) {
                processor.logInfo("Build " + build.number + " assembled from " + branchString + " has 'failed' status. It will not be processed")
            } else {
                processor.logInfo("Build " + build.number + ". Taking actions defined for " + branchString)
                apply(build, TeamcityProcessingAdapter(processor, action))
                // Only builds that were processed advance this timestamp, and a build without a
                // start time resets it to 0.
                processor.teamcityLastBuildAssembled = build.start ?: 0L
            }
        }
        processor.setLastBuild(build, false)
    }

    override fun postProcessNewBuild(build: XdBuild, adapter: TeamcityProcessingAdapter, dto: TeamcityBuildDTO) {
        // The processor's server must be an XdTeamcityServer, otherwise the cast throws.
        build.server = adapter.buildProcessor.server as XdTeamcityServer
        build.buildId = dto.id.toString()
        // The type id and name stay null when the DTO carries no build type.
        build.buildTypeId = dto.type?.id
        build.buildTypeName = dto.type?.name
        build.branch = dto.branch
    }

    override fun startProcessingIssues(adapter: TeamcityProcessingAdapter, dto: TeamcityBuildDTO, query: String) {
        adapter.processor.setProgressMessage(localizer.localizedMsg("TeamcityBuildConfMapping.Process_resolved_issues_for_build_{0}", query, dto.number))
    }

    override fun startProcessingRelatedIssues(adapter: TeamcityProcessingAdapter, dto: TeamcityBuildDTO) {
        adapter.buildProcessor.setProgressMessage(localizer.localizedMsg("TeamcityBuildConfMapping.Process_teamcity_related_issues_for_build_{0}", dto.number))
    }

    /**
     * Two builds match when their build type ids are equal, including when both are null. No other
     * property is compared.
     */
    override fun hasMatchesBuild(build: XdBuild, existedBuilds: List<XdBuild>): Boolean {
        val buildTypeId = build.buildTypeId
        return existedBuilds.any { buildTypeId == it.buildTypeId }
    }

    companion object: KLogging()
}
