/*
 * Supplies the link for a build custom-field value by passing the build's server and id to the
 * TeamCity service's URL provider.
 */
package jetbrains.youtrack.integration.teamcity.plugin

import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.plugin.BuildDecorator
import jetbrains.youtrack.integration.teamcity.impl.TeamcityService
import jetbrains.youtrack.integration.teamcity.persistence.buildId
import jetbrains.youtrack.integration.teamcity.persistence.server

import org.springframework.stereotype.Service

@Service("buildSupport")
class TeamcityBuildSupport(private val teamcityService: TeamcityService) : BuildDecorator {

    override fun getBuildLink(build: XdBuild): String? {
        // A build with no server, or whose server is disabled, gets a null link.
        return build.server?.let {
            if (!it.isEnabled) {
                null
            } else {
                // A missing build id is passed to the URL provider as 0.
                teamcityService.urlProvider.buildHref(it, build.buildId?.toLong() ?: 0L)
            }
        }
    }

}
