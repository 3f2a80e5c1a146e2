/*
 * Refreshes a TeamCity change processor's stored project and build type names from the TeamCity
 * REST API in two phases. tryPrepare reads the IDs in one transaction, fetches the names over REST
 * outside it, and returns false after logging any failure. process writes the fetched names back
 * in a later transaction. It needs a prior successful tryPrepare, or the lateinit fields throw
 * when read.
 */
package jetbrains.youtrack.integration.teamcity.service

import jetbrains.buildServer.server.rest.data.Project
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.integration.service.setProgressMessage
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.integration.teamcity.rest.TeamcityRestClient

private class TeamcitySyncProjectAction(
    private val restClient: TeamcityRestClient,
    private val teamcityService: TeamcityService,
    private val processor: XdTeamcityChangeProcessor) : TeamcityPullAction {

    private lateinit var projectName: String
    private lateinit var buildTypeName: String

    override fun tryPrepare(): Boolean = DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
        processor.setProgressMessage(localizer.localizedMsg("TeamcityBuildConfMapping.Sync_project_and_build_type_names"))
        // Only the IDs leave the transaction, so the REST calls below run without holding it.
        processor.teamcityProjectId to processor.teamcityBuildTypeId
    }.let { (projectId, buildTypeId) ->
        try {
            // If a lookup throws, the fields may be left partly unset, and false is returned
            // instead.
            projectName = getProjectName(projectId)
            buildTypeName = getBuildTypeName(buildTypeId)
            true
        } catch (e: Exception) {
            DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
                // Logging opens its own transaction because the first one has already ended.
                teamcityService.logException(processor, e, "Failed to synchronize names", false, true)
            }
            false
        }
    }

    override fun process() {
        DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
            with(processor) {
                teamcityProjectName = projectName
                teamcityBuildTypeName = buildTypeName
            }
        }
    }

    /**
     * Stores the project's full parent path rather than its bare name.
     */
    private fun getProjectName(projectId: String): String = restClient.getProject(projectId).let(::getFullName)
    private fun getBuildTypeName(buildTypeId: String): String = restClient.getBuildType(buildTypeId).name
    /**
     * Utility method to get full name of the given TeamCity object with all parent objects taken into account
     */
    private fun getFullName(project: Project): String {
        // For project B under parent A, which has no parent, the loop yields "A > B". A root
        // project keeps its own name.
        var name = project.name
        var parent: Project? = project.parentProject
        while (parent != null) {
            name = parent.name + " > " + name
            parent = parent.parentProject
        }
        return name
    }
}
