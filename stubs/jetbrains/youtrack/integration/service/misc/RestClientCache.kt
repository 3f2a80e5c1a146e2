// Stand-in for YouTrack's cache of REST clients (jetbrains.youtrack.integration.service.misc), one a server.
package jetbrains.youtrack.integration.service.misc

import jetbrains.youtrack.integration.persistence.XdVcsServer
import org.springframework.stereotype.Service
import java.util.concurrent.ConcurrentHashMap

@Service("restClientCache")
class RestClientCache {
    private val clients = ConcurrentHashMap<String, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(server: XdVcsServer, factory: () -> T): T = clients.getOrPut(server.entity.toIdString(), factory) as T

    fun reset(server: XdVcsServer) {
        clients.remove(server.entity.toIdString())
    }
}
