/*
 * Returns the captured server's enabled flag when called with a store session; the session itself
 * is not used.
 */
package jetbrains.youtrack.integration.teamcity.rest

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityServer

class IsServerEnabled(private val server: XdTeamcityServer) : (TransientStoreSession) -> Any {
    override fun invoke(it: TransientStoreSession): Any {
        return server.isEnabled
    }
}
