// Stand-in for YouTrack's request transaction filter (jetbrains.mps.webr.rpc.rest.filter.runtime). The example host
// opens no transaction around a whole request, so there is none to end before a remote call.
package jetbrains.mps.webr.rpc.rest.filter.runtime

import org.glassfish.jersey.server.ContainerRequest

object TransactionalResourceFilter {
    fun abortSession(request: ContainerRequest) {}
}
