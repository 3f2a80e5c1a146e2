// Stand-in for YouTrack's gap root collection resource (jetbrains.youtrack.gaprest.db.resource): list (GET), create
// (POST), read (GET {id}), update (POST {id}) and delete (DELETE {id}) of one entity type. AccessFilter calls
// assertAccess before reading and assertUpdateAccess before changing.
package jetbrains.youtrack.gaprest.db.resource

import com.fasterxml.jackson.databind.JsonNode
import jetbrains.charisma.rest.GapJson
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.mapping.SimpleTypeMapping
import jetbrains.gap.resource.components.SequenceGetter
import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

class ChildEntityResourceFactory

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
abstract class XodusRootEntitySequenceResource(storeProvider: Any, val typeMapping: SimpleTypeMapping) : SequenceGetter<DatabaseEntity> {
    open fun assertAccess() {}
    open fun assertUpdateAccess() {}

    override fun getAll(): Sequence<DatabaseEntity> = typeMapping.xdType.entities().map { typeMapping.wrap(it.entity) }

    override fun getElementResource(element: DatabaseEntity): Any = element

    private fun find(id: String) = getAll().firstOrNull { it.id == id } ?: throw NotFoundException("No entity $id")

    @POST
    fun create(body: JsonNode): DatabaseEntity = transactional {
        typeMapping.wrap(typeMapping.xdType.newEntity().entity).also { it.updateFrom(GapJson.given(typeMapping.type, body)) }
    }

    @GET
    @Path("{id}")
    fun read(@PathParam("id") id: String) = find(id)

    @POST
    @Path("{id}")
    fun update(@PathParam("id") id: String, body: JsonNode): DatabaseEntity = transactional {
        find(id).also { it.updateFrom(GapJson.given(typeMapping.type, body)) }
    }

    @DELETE
    @Path("{id}")
    fun delete(@PathParam("id") id: String): Response = transactional {
        find(id).delete()
        Response.noContent().build()
    }
}

class AccessFilter : ContainerRequestFilter {
    override fun filter(request: ContainerRequestContext) {
        val resource = request.uriInfo.matchedResources.firstOrNull() as? XodusRootEntitySequenceResource ?: return
        if (request.method == "GET") resource.assertAccess() else resource.assertUpdateAccess()
    }
}
