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
    private lateinit var buildTypeId: String
    override fun tryPrepare(): Boolean {
        val (projectId, buildTypeId) = transactional {
            processor.setProgressMessage(localizer.localizedMsg("TeamcityBuildConfMapping.Sync_project_and_build_type_names"))
            processor.teamcityProjectId to processor.teamcityBuildTypeId }
        return try {
            projectName = getProjectName(projectId)
            this.buildTypeId = getBuildTypeName(buildTypeId)
            true
        } catch (e: Exception) {
            transactional { vcsCommonService.logException(processor, e, "Failed to synchronize names", false, true) }
            false
        }
    }

    override fun process() {
        transactional {
            processor.teamcityProjectName = projectName
            processor.teamcityBuildTypeName = buildTypeId
        }
    }

    private fun getProjectName(projectId: String): String {
        val fullName = restClient.getProject(projectId)
        return getFullName(fullName)
    }

     private fun getBuildTypeName(buildTypeId: String): String {
        val name = restClient.getBuildType(buildTypeId).name
        return name
    }

    private fun getFullName(fullName: Project): String {
        var name = fullName.name

        var temp: Project? = fullName.parentProject
        while (temp != null) {
            name = "${temp.name} > $name"
            temp = temp.parentProject
        }
        return name
    }
}
