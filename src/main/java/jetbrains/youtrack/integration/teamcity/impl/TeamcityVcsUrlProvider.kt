/*
 * Builds TeamCity web links for the integration. The change link is relative and formed from the
 * change's id. The build log link is absolute, joining the server URL with a build id. Pull
 * request links are not supported.
 */
package jetbrains.youtrack.integration.teamcity.impl

import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.AbstractVcsUrlProvider
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityServer

object TeamcityVcsUrlProvider : AbstractVcsUrlProvider<XdTeamcityChangeProcessor>() {
    override fun relativeVcsURL(processor: XdTeamcityChangeProcessor, vcsItem: XdVcsChange) =
            "viewModification.html?modId=${vcsItem.id}&tab=vcsModificationFiles"

    /**
     * Any request for a pull request link throws instead of returning a URL.
     */
    override fun relativePullRequestURL(processor: XdTeamcityChangeProcessor, vcsItem: XdPullRequest): String =
            throw UnsupportedOperationException()

    fun buildHref(server: XdTeamcityServer, buildId: Long) = "${server.url}/viewLog.html?buildId=$buildId"
}
