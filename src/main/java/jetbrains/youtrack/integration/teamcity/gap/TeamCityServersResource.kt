/*
 * Serves the stored TeamCity servers as a REST collection backed by the XdTeamcityServer entity
 * type, using SimpleTypeMapping to convert entities to TeamcityServer objects. Reading needs
 * UPDATE_PROJECT or ADMIN_READ_APP, and changing needs ADMIN_UPDATE_APP. The projects subresource
 * serves the projects of one stored server through a validated client.
 */
package jetbrains.youtrack.integration.teamcity.gap

import javax.ws.rs.Path
import javax.ws.rs.PathParam

import jetbrains.charisma.main.gapStoreProvider
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.find
import jetbrains.youtrack.gaprest.db.mapping.SimpleTypeMapping
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.integration.teamcity.impl.teamcityService
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityServer

@Path("admin/integrations/teamcityServers")
class TeamCityServersResource : XodusRootEntitySequenceResource(gapStoreProvider, SimpleTypeMapping(XdTeamcityServer, TeamcityServer::class.java)) {
  override fun assertAccess() {
    // Either permission is enough for read access.
    assertAccess(hasPermission(loggedInUser, Permission.UPDATE_PROJECT) ||
        hasPermission(loggedInUser, Permission.ADMIN_READ_APP))
  }

  override fun assertUpdateAccess() {
    assertAccess(hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP))
  }

  override fun getAll(): Sequence<DatabaseEntity> {
    // Every XdTeamcityServer entity is returned without filtering, and each one is wrapped by the
    // type mapping.
    val result = transientEntityStore.queryEngine.queryGetAll(XdTeamcityServer.entityType)
    return result.asSequence().map { typeMapping.wrap(it) }
  }

  @Path("{id}/projects")
  fun projects(@PathParam("id") id: String): SequenceGetter<TeamcityProject> {
    // This check is stricter than assertAccess: ADMIN_READ_APP alone is not enough here.
    assertAccess(hasPermission(loggedInUser, Permission.UPDATE_PROJECT))
    // The !! throws when no server matches the id.
    val server = transientEntityStore.find(TeamcityServer::class.java, id)!! as TeamcityServer
    // Project data is read from the TeamCity server through the client that validatedClient
    // returns for the stored entity.
    return TeamcityProjectSequenceResource(TeamcityRestDatabase(teamcityService.validatedClient(server.xdEntity)))
  }
}
