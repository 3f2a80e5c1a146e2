/*
 * Adapts a TeamCity change processor to the BuildServerMappingDTO interface. Each property reads
 * through to the processor on every access instead of copying values when the object is built.
 */
package jetbrains.youtrack.integration.teamcity.dtos

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.integration.vcs.BuildServerMappingDTO

class TeamcityMappingDTO(private val processor: XdTeamcityChangeProcessor) : BuildServerMappingDTO {

    override val integrationName: String?
        get() = processor.teamcityProjectName

    override val serverUrl: String
        get() = processor.server.url

    override val project: XdProject
        get() = processor.project

    override val command: String?
        get() = processor.defaultBranchActions.command
}
