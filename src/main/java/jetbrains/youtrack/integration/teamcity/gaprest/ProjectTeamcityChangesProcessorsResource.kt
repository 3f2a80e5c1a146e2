/*
 * A Spring component that exposes project change processors under the "teamcityChangesProcessors"
 * path. The base resource supplies the handling, and this subclass narrows the source to TeamCity
 * processors only.
 */
package jetbrains.youtrack.integration.teamcity.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.plugin.PluginResource
import jetbrains.youtrack.integration.gaprest.ProjectChangesProcessorsResource
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import kotlinx.dnq.query.XdQuery
import org.springframework.stereotype.Component

@Component
open class ProjectTeamcityChangesProcessorsResource : ProjectChangesProcessorsResource(), PluginResource<Project> {
    override val changesProcessors: XdQuery<XdVcsChangeProcessor>
        get() = XdTeamcityChangeProcessor.all()

    override val path: String = "teamcityChangesProcessors"
}
