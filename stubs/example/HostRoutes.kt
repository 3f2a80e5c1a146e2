// The example host's own routes: the places where YouTrack reaches the plug-in's parts (a project's plug-in resource,
// a user's profile plug-in, project clone, custom field replace, the issue and build views with their links, the
// hosted auto-unload check), the sign-in of each request from its Basic credentials, and errors as JSON.
package example

import com.fasterxml.jackson.databind.JsonNode
import jetbrains.charisma.customfields.common.CustomFieldReplaceHandler
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.plugin.BuildDecorator
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistence.user.profile.UserProfilePlugin
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.plugin.PluginResource
import jetbrains.charisma.rest.GapJson
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.gap.resource.Entity
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.api.hosted.HostedAutoUnloadRestrictor
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.gap.ProjectChangesProcessorsResource
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.vcs.VcsChangesService
import jetbrains.youtrack.persistent.ProjectCloneHandler
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import org.springframework.context.ApplicationContext
import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.NotAuthorizedException
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.WebApplicationException
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.container.PreMatching
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import java.util.Base64
import kotlin.reflect.KProperty1

@Path("")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
class HostRoutes(private val context: ApplicationContext) {
    private fun project(shortName: String) = XdProject.findByShortName(shortName) ?: throw NotFoundException(shortName)

    private fun <T> beans(type: Class<T>) = context.getBeansOfType(type).values

    @GET
    @Path("admin/projects/{project}")
    fun readProject(@PathParam("project") shortName: String) = project(shortName).let { project ->
        mapOf("shortName" to project.shortName, "name" to project.name, "fields" to project.fields.toList().map {
            mapOf("id" to it.entity.toIdString(), "name" to it.name, "build" to (it is XdBundleProjectCustomField))
        })
    }

    @Path("admin/projects/{project}/{plugin}")
    fun projectPlugin(@PathParam("project") shortName: String, @PathParam("plugin") path: String): ProjectPlugin {
        assertAccess(hasPermission(loggedInUser, Permission.UPDATE_PROJECT))
        val resource = beans(PluginResource::class.java).firstOrNull { it.path == path } ?: throw NotFoundException(path)
        return ProjectPlugin(project(shortName), resource as ProjectChangesProcessorsResource)
    }

    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    class ProjectPlugin(private val project: XdProject, private val resource: ProjectChangesProcessorsResource) {
        @GET
        fun list() = resource.list(project)

        @POST
        fun create(body: JsonNode) = resource.create(project, body)

        @GET
        @Path("{id}")
        fun read(@PathParam("id") id: String) = resource.get(project, id)

        @POST
        @Path("{id}")
        fun update(@PathParam("id") id: String, body: JsonNode) = resource.update(project, id, body)

        @DELETE
        @Path("{id}")
        fun delete(@PathParam("id") id: String): Response {
            resource.delete(project, id)
            return Response.noContent().build()
        }
    }

    private fun profile(login: String, name: String) = beans(UserProfilePlugin::class.java).firstOrNull { it.name == name }?.let { plugin ->
        val user = XdUser.filter { it.login eq login }.entities().firstOrNull() ?: throw NotFoundException(login)
        if (user != loggedInUser && !hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)) assertAccess(false)
        plugin.get(XodusDatabase.wrap(User::class.java, user.entity))
    } ?: throw NotFoundException(name)

    @GET
    @Path("users/{login}/profiles/{name}")
    fun readProfile(@PathParam("login") login: String, @PathParam("name") name: String) = profile(login, name)

    @POST
    @Path("users/{login}/profiles/{name}")
    fun updateProfile(@PathParam("login") login: String, @PathParam("name") name: String, body: JsonNode) = transactional {
        profile(login, name).also { profile ->
            profile.updateFrom(object : Entity() {}.apply {
                given = true
                values.putAll(GapJson.givenValues(profile.javaClass, body))
            })
        }
    }

    /** Clones a project: its fields (of the same prototypes), then the plug-ins' clone handlers. */
    @POST
    @Path("admin/projects/{project}/clone")
    fun cloneProject(@PathParam("project") shortName: String, body: JsonNode): Map<String, Any?> = transactional {
        assertAccess(hasPermission(loggedInUser, Permission.UPDATE_PROJECT))
        val source = project(shortName)
        val target = XdProject.new {
            this.shortName = body["shortName"].asText()
            name = body["name"]?.asText() ?: this.shortName
        }
        source.fields.toList().forEach { field ->
            target.fields.add(YouTrackHost.newField(field.name, field is XdBundleProjectCustomField))
        }
        beans(ProjectCloneHandler::class.java).forEach { it.clone(source, target) }
        mapOf("shortName" to target.shortName, "name" to target.name)
    }

    /** Replaces a project's field by a new field of the prototype named in the body, then tells the plug-ins. */
    @POST
    @Path("admin/projects/{project}/fields/{field}/replace")
    fun replaceField(@PathParam("project") shortName: String, @PathParam("field") name: String, body: JsonNode): Map<String, Any?> = transactional {
        assertAccess(hasPermission(loggedInUser, Permission.UPDATE_PROJECT))
        val project = project(shortName)
        val old = project.fields.toList().firstOrNull { it.name == name } ?: throw NotFoundException(name)
        val current = YouTrackHost.newField(body["name"].asText(), old is XdBundleProjectCustomField)
        project.fields.remove(old)
        project.fields.add(current)
        beans(CustomFieldReplaceHandler::class.java).forEach { it.processReplace(old, current) }
        mapOf("replaced" to old.name, "by" to current.name)
    }

    /** An issue with its field values and the VCS changes attached to it, each with its link. */
    @GET
    @Path("issues/{id}")
    fun issue(@PathParam("id") id: String): Map<String, Any?> {
        val issue = XdIssue.findById(id) ?: throw NotFoundException(id)
        return mapOf(
            "id" to issue.idReadable,
            "summary" to issue.summary,
            "fields" to issue.project.fields.toList().associate { it.name to issue.fieldValue(it.name) },
            "changes" to XdVcsChange.entities().filter { issue in it.issues.toList() }.map { change(it) }.toList()
        )
    }

    private fun change(change: XdVcsChange): Map<String, Any?> {
        val processor = change.processor!!
        val service = context.getBean(VcsChangesService::class.java).serviceOf(processor)
        val dto = service.mapChange(change)
        return mapOf("id" to dto.id, "version" to dto.version, "comment" to dto.comment, "files" to dto.files,
            "author" to dto.user?.login, "noUserReason" to dto.noUserReason?.name, "url" to service.urlProvider.vcsURL(processor, change))
    }

    /** The builds in a project's build fields, with their links and the values the model extensions add. */
    @Suppress("UNCHECKED_CAST")
    @GET
    @Path("admin/projects/{project}/builds")
    fun builds(@PathParam("project") shortName: String): List<Map<String, Any?>> {
        val decorator = context.getBean("buildSupport") as BuildDecorator
        return project(shortName).fields.toList().filterIsInstance<XdBundleProjectCustomField>().flatMap { field ->
            field.builds.map { build ->
                mapOf("field" to field.name, "name" to build.name, "link" to decorator.getBuildLink(build)) +
                    XdModel.extensions.associate { property ->
                        property.name to (property as KProperty1<XdEntity, *>).get(build).let { if (it is XdEntity) it.entity.toIdString() else it }
                    }
            }
        }
    }

    @GET
    @Path("admin/hosted/autoUnload")
    fun autoUnload() = mapOf("canAutoUnload" to beans(HostedAutoUnloadRestrictor::class.java).all { it.canAutoUnload() })
}

/** Takes the requesting user from the Basic credentials; none is the guest; wrong ones are refused. */
@PreMatching
class SignIn : ContainerRequestFilter, ContainerResponseFilter {
    override fun filter(request: ContainerRequestContext) {
        val header = request.getHeaderString("Authorization") ?: return
        val (login, password) = String(Base64.getDecoder().decode(header.removePrefix("Basic "))).split(':', limit = 2) + ""
        val user = XdUser.filter { it.login eq login }.entities().firstOrNull { it.password == password }
            ?: throw NotAuthorizedException("Basic realm=\"YouTrack\"")
        security.enter(user)
    }

    override fun filter(request: ContainerRequestContext, response: ContainerResponseContext) = security.enter(null)
}

class Errors : ExceptionMapper<Throwable> {
    override fun toResponse(e: Throwable): Response {
        val status = when (e) {
            is WebApplicationException -> e.response.status
            is ConstraintsValidationException, is LogicException, is IllegalArgumentException -> 400
            else -> 500
        }
        if (status == 500) org.slf4j.LoggerFactory.getLogger(Errors::class.java).error("Request failed", e)
        return Response.status(status).type(MediaType.APPLICATION_JSON).entity(mapOf("error" to e.message)).build()
    }
}
