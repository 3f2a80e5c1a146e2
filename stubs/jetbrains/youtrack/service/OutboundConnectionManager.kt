// Stand-in for YouTrack's outbound connection manager (jetbrains.youtrack.service): its Jersey client filter logs
// each request that the plug-in sends.
package jetbrains.youtrack.service

import mu.KLogging
import org.springframework.stereotype.Service
import javax.ws.rs.client.ClientRequestFilter

@Service
class OutboundConnectionManager {
    fun buildJerseyClientFilter() = ClientRequestFilter { logger.debug { "${it.method} ${it.uri}" } }

    companion object : KLogging()
}
