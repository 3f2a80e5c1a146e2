/*
 * Checks a TeamCity server's connection settings sent in a POST body, without saving them, and
 * reports the outcome inside the same object. Only callers with ADMIN_UPDATE_APP pass the access
 * check. The endpoint resolves the optional SSL key and requires a URL and the useToken flag. It
 * then reads either a token or a login and password, builds a REST client with the given timeouts
 * and calls validate on it. The result goes back through the suspended AsyncResponse.
 */
package jetbrains.youtrack.integration.teamcity.gap

import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.container.AsyncResponse
import javax.ws.rs.container.Suspended
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Resource
import jetbrains.mps.webr.rpc.rest.filter.runtime.TransactionalResourceFilter
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.exception.require
import jetbrains.youtrack.gaprest.util.getFromPojoOrFind
import jetbrains.youtrack.integration.teamcity.impl.teamcityService
import jetbrains.youtrack.integration.teamcity.impl.api.TeamcityRestClient
import jetbrains.youtrack.integration.teamcity.impl.api.TeamcityValidationResult

import org.glassfish.jersey.server.ContainerRequest

@Path("admin/integrations/teamcityServerTest")
class TeamCityServerTestsResource : Resource<TeamCityServerTest> {
  @POST
  fun test(@Suspended response: AsyncResponse, testData: TeamCityServerTest, @Context request: ContainerRequest) {
    assertAccess(hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP))

    val server = testData.server
    // The SSL key is looked up only when the field was sent and is non-null; otherwise the client
    // gets a null key.
    val sslKey = if (server.provides(TeamcityServer::sslKey) && server.sslKey != null) {
      server.sslKey?.find()
    } else {
      null
    }
    // check arguments
    server.require(TeamcityServer::url)
    server.require(TeamcityServer::useToken)
    var login: String? = null
    var password: String? = null
    var token: String? = null
    // Only one set of credentials is filled in: the token branch leaves login and password null,
    // and the other branch leaves the token null.
    if (server.useToken) {
      // The !! makes the request fail with an exception when no token can be obtained.
      token = server.getFromPojoOrFind(TeamcityServer::token, true)!! as String
    } else {
      server.require(TeamcityServer::login)
      login = server.login
      password = server.getFromPojoOrFind(TeamcityServer::password, true)!! as String
    }
    // Omitted timeouts are passed to the client as 0.
    val socketTimeOut: Int = if (server.provides(TeamcityServer::socketTimeOut)) server.socketTimeOut else 0
    val readTimeOut: Int = if (server.provides(TeamcityServer::readTimeOut)) server.readTimeOut else 0

    val client: TeamcityRestClient = teamcityService.client(server.url!!, login, password, token, socketTimeOut, readTimeOut, sslKey?.xdEntity)
    // Abort the transactional session before the remote validation call
    TransactionalResourceFilter.abortSession(request)
    val validationResult: TeamcityValidationResult = client.validate()
    // A failed check does not change the HTTP status; the caller learns of it only through
    // errorMessage being set.
    if (!validationResult.valid) {
      testData.errorMessage = validationResult.error
    }
    response.send(testData)
  }

  /**
   * Answers the suspended request with 200 OK and the test object as a JSON body.
   */
  fun AsyncResponse.send(testData: TeamCityServerTest) {
    resume(Response.ok(testData).type(MediaType.APPLICATION_JSON).build())
  }
}
