/*
 * Presents a TeamCity change processor as a build server mapping. It reads the server URL,
 * project, default-branch command and TeamCity project name from the processor on each access
 * rather than copying them.
 */
package jetbrains.youtrack.integration.teamcity.dto

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.integration.service.ci.BuildServerMappingDTO
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor

class TeamcityMappingDTO(private val processor: XdTeamcityChangeProcessor) : BuildServerMappingDTO {
    override val serverUrl: String
        get() = processor.server.url

    override val project: XdProject
        get() = processor.project

    override val command: String?
        get() = processor.defaultBranchActions.command

    override val integrationName: String?
        get() = processor.teamcityProjectName
}
