/*
 * Processes TeamCity builds for a change processor by choosing branch-specific actions and passing
 * the build to the shared builds integration pipeline. processBuild picks the feature-branch or
 * default-branch actions and skips failed builds unless those actions allow red builds. Otherwise
 * it calls apply with an adapter that wraps the processor and the actions. The base class then
 * calls back into the hooks here to stamp TeamCity identifiers on new builds, report progress and
 * match existing builds. Every build handled, whether processed or skipped, is recorded as the
 * processor's last build.
 */
package jetbrains.youtrack.integration.teamcity.service

import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.build.BuildStatus
import jetbrains.youtrack.integration.persistence.VcsService
import jetbrains.youtrack.integration.service.builds.BuildsIntegrationService
import jetbrains.youtrack.integration.service.setProgressMessage
import jetbrains.youtrack.integration.teamcity.dtos.TeamcityBuildDTO
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityServer
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityUser
import jetbrains.youtrack.integration.teamcity.persistence.branch
import jetbrains.youtrack.integration.teamcity.persistence.buildId
import jetbrains.youtrack.integration.teamcity.persistence.buildTypeId
import jetbrains.youtrack.integration.teamcity.persistence.buildTypeName
import jetbrains.youtrack.integration.teamcity.persistence.server
import jetbrains.youtrack.integration.teamcity.rest.TeamcityRestClient

import mu.KLogging

import org.springframework.stereotype.Service

@Service
class TeamcityBuildsService(private val teamcityService: TeamcityService) :
        BuildsIntegrationService<TeamcityBuildDTO, TeamcityProcessingAdapter>() {
    override fun getIntegrationUser(): XdUser = XdTeamcityUser.get()

    override fun getVcsService(): VcsService = teamcityService

    /**
     * Creates a builds pull action that receives this service along with the client and the
     * processor.
     */
    fun newAction(restClient: TeamcityRestClient, processor: XdTeamcityChangeProcessor): TeamcityPullBuildsAction {
        return TeamcityPullBuildsAction(restClient, processor, this)
    }

    fun processBuild(build: TeamcityBuildDTO, processor: XdTeamcityChangeProcessor) {
        setProgressMessage(processor, localizer.localizedMsg("TeamcityBuildConfMapping.Process_TeamCity_build_{0}", build.getNumber()))
        // A build on a branch that is not the default uses the feature-branch actions; a null
        // branch or a default branch uses the default actions.
        val action = if (build.getBranch() != null && !build.defaultBranch)
            processor.featureBranchActions
        else
            processor.defaultBranchActions
        if (action == null) {
            teamcityService.logInfo(processor, "Build ${build.getNumber()}. No action found for branch ${build.getBranch()}")
        } else {
            // The label comes from comparing against the default actions, so if both slots hold
            // equal actions the build is labelled default branch.
            val branchString = if (action == processor.defaultBranchActions)
                "default branch"
            else
                "feature branch ${build.getBranch()}"
            // Only FAILED is blocked here; builds with any other status are processed whatever
            // processRedBuilds says.
            if (build.status === BuildStatus.FAILED && !action.processRedBuilds) {
                teamcityService.logInfo(processor, "Build ${build.getNumber()} assembled from ${branchString}has 'failed' status. It will not be processed")
            } else {
                teamcityService.logInfo(processor, "Build ${build.getNumber()}. Taking actions defined for $branchString")
                apply(build, TeamcityProcessingAdapter(processor, action))
            }
        }
        // Runs on every path, including a missing action and a skipped failed build, so the last
        // build advances even when nothing was applied.
        processor.setLastBuild(build)
    }

    /**
     * Copies TeamCity identity onto a newly created build; the cast throws if the adapter's
     * processor server is not an XdTeamcityServer.
     */
    override fun postProcessNewBuild(build: XdBuild, adapter: TeamcityProcessingAdapter, dto: TeamcityBuildDTO) {
        val server = adapter.buildProcessor.server as XdTeamcityServer
        build.server = server
        build.buildId = dto.getId().toString()
        build.buildTypeId = dto.getType()?.id
        build.buildTypeName = dto.getType()?.name
        build.branch = dto.getBranch()
    }

    override fun startProcessingIssues(adapter: TeamcityProcessingAdapter, dto: TeamcityBuildDTO, query: String) {
        setProgressMessage(adapter.processor, localizer.localizedMsg("TeamcityBuildConfMapping.Process_resolved_issues_for_build_{0}", query, dto.getNumber()))
    }

    override fun startProcessingRelatedIssues(adapter: TeamcityProcessingAdapter, dto: TeamcityBuildDTO) {
        setProgressMessage(adapter.buildProcessor, localizer.localizedMsg("TeamcityBuildConfMapping.Process_teamcity_related_issues_for_build_{0}", dto.getNumber()))
    }

    /**
     * Matches by build type id alone, so two builds whose ids are both null also count as a match.
     */
    override fun hasMatchesBuild(build: XdBuild, existedBuilds:List<XdBuild>) : Boolean {
        val buildTypeId = build.buildTypeId
        return existedBuilds.any { it.buildTypeId == buildTypeId }
    }

    companion object : KLogging()
}
