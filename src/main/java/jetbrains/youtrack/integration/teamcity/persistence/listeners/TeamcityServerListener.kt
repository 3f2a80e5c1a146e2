package jetbrains.youtrack.integration.teamcity.persistence.listeners

import jetbrains.youtrack.integration.service.misc.RestClientCache
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityServer
import jetbrains.youtrack.persistent.listeners.LocalXdListener
import org.springframework.stereotype.Component

// A server's cached REST client is dropped when its URL, credentials or timeouts change
@Component
class TeamcityServerListener(private val restClientCache: RestClientCache) : LocalXdListener<XdTeamcityServer>() {
  override fun updatedSync(old: XdTeamcityServer, current: XdTeamcityServer) {
    if (current.shouldResetClient()) {
      restClientCache.reset(current)
    }
  }
}
