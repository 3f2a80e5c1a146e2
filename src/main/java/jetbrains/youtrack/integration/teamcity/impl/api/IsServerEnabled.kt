/*
 * Acts as a predicate that reports the wrapped server's enabled flag; it ignores the session it is
 * given.
 */
package jetbrains.youtrack.integration.teamcity.impl.api

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityServer

internal class IsServerEnabled(private val server: XdTeamcityServer) : (TransientStoreSession) -> Boolean {
    override fun invoke(session: TransientStoreSession) = server.isEnabled
}
