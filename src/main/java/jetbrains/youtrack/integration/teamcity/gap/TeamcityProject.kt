/*
 * Wraps a TeamCity project as a REST entity: id and name are required string properties, while
 * description, archived and parent id read the fetched Project data. Build configurations are
 * requested through the supplied REST client.
 */
package jetbrains.youtrack.integration.teamcity.gap

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.buildServer.server.rest.data.Project
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.string_required
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.integration.teamcity.impl.api.TeamcityRestClient

open class TeamcityProject(
    id: String? = null,
    name: String? = null,
    val data: Project? = null,
    @field:JsonIgnore val rest: (() -> TeamcityRestClient)? = null
) : DelegateProvider<Entity>() {
    open var id: String by string_required { id }
    /**
     * Falls back to an empty string so the required property never receives a null name.
     */
    var name: String by string_required { name ?: "" }

    open val description: String get() = data().description
    open val archived: Boolean get() = data().archived
    open val parentProjectId: String? get() = data().parentProjectId

    /**
     * Each read calls TeamCity again, and rest must be set or the !! throws; a missing list yields
     * an empty one.
     */
    val buildConfigs: List<TeamcityBuildConfig>
        get() = rest!!().getBuildTypes(id).buildTypes?.map { TeamcityBuildConfig(it.id, it.name) } ?: emptyList()

    // Project details are only available when the entity was loaded from TeamCity
    private fun data() = this.data
        ?: throw LocalizedBadRequestException("TeamcityProject.teamcity_project_not_fetched_from_TeamCity")

}
