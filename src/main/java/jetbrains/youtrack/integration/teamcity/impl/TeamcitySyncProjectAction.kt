/*
 * Refreshes a processor's stored TeamCity project and build type names from the server in two
 * phases. tryPrepare reads both ids and sets a progress message in one transaction, then fetches
 * the names over REST outside any transaction and keeps them in the lateinit fields. process then
 * writes those names to the processor in a second transaction. process therefore depends on
 * tryPrepare having returned true first.
 */
package jetbrains.youtrack.integration.teamcity.impl

import jetbrains.buildServer.server.rest.data.Project
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.integration.service.setProgressMessage
import jetbrains.youtrack.integration.service.vcsCommonService
import jetbrains.youtrack.integration.teamcity.impl.api.TeamcityRestClient
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor

class TeamcitySyncProjectAction(private val restClient: TeamcityRestClient,
                                private val processor: XdTeamcityChangeProcessor) : TeamcityPullAction {
    private lateinit var projectName: String
    private lateinit var buildTypeName: String
    override fun tryPrepare(): Boolean {
        val (projectId, buildTypeId) = transactional {
            processor.setProgressMessage(localizer.localizedMsg("TeamcityBuildConfMapping.Sync_project_and_build_type_names"))
            processor.teamcityProjectId to processor.teamcityBuildTypeId }
        return try {
            projectName = getProjectName(projectId)
            buildTypeName = getBuildTypeName(buildTypeId)
            true
        } catch (e: Exception) {
            transactional { vcsCommonService.logException(processor, e, "Failed to synchronize names", false, true) }
            false
        }
    }

    override fun process() {
        transactional {
            processor.teamcityProjectName = projectName
            processor.teamcityBuildTypeName = buildTypeName
        }
    }

    private fun getProjectName(projectId: String): String {
        return getFullName(restClient.getProject(projectId))
    }

    private fun getBuildTypeName(buildTypeId: String): String {
        return restClient.getBuildType(buildTypeId).name
    }

    /**
     * Walks up the parent chain and prepends each ancestor's name, so project C under B under A
     * yields "A > B > C".
     */
    private fun getFullName(project: Project): String {
        var name = project.name

        var parent: Project? = project.parentProject
        while (parent != null) {
            name = "${parent.name} > $name"
            parent = parent.parentProject
        }
        return name
    }
}
