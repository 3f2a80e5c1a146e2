// The example host: does YouTrack's part for the plug-in, and no more. A Spring context over the plug-in and the
// stand-in beans; YouTrack-side seed data from a file; the start-up events (model extensions registered, listeners
// joined to the store, pending migrations applied); Jersey on 127.0.0.1 under /api with the plug-in's resources and
// the host routes that reach its plug-in parts (HostRoutes); the pull schedule started.
// Start: YouTrackHostKt <seed file> <port>.
package example

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.rest.JacksonObjectMapperProvider
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.gaprest.db.resource.AccessFilter
import jetbrains.youtrack.integration.persistence.XdBuildServerSettings
import jetbrains.youtrack.integration.teamcity.gap.TeamCityServerTestsResource
import jetbrains.youtrack.integration.teamcity.gap.TeamCityServersResource
import jetbrains.youtrack.integration.teamcity.gap.TeamcityTriggerResource
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityBranchAction
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityServer
import jetbrains.youtrack.integration.teamcity.scheduling.TeamcityPullChangesScheduling
import jetbrains.youtrack.persistent.XdUserProfile
import jetbrains.youtrack.persistent.listeners.LocalXdListener
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdModelPlugin
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.filter
import mu.KotlinLogging
import org.glassfish.grizzly.http.server.HttpServer
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory
import org.glassfish.jersey.jackson.JacksonFeature
import org.glassfish.jersey.server.ResourceConfig
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import java.io.File
import java.net.URI

private val logger = KotlinLogging.logger {}

class YouTrackHost(seed: JsonNode, port: Int) {
    val context = AnnotationConfigApplicationContext().apply {
        scan("jetbrains.youtrack.integration", "jetbrains.youtrack.service")
        refresh()
    }
    val server: HttpServer

    init {
        ServiceLocator.context = context
        seed(seed)
        context.getBeansOfType(XdModelPlugin::class.java).values.forEach { XdModel.extensions += it.getTypeExtensions() }
        context.getBeansOfType(LocalXdListener::class.java).values.forEach { listener ->
            @Suppress("UNCHECKED_CAST")
            val typed = listener as LocalXdListener<XdEntity>
            XdModel.listeners += { old, current -> if (typed.entityClass.isInstance(current)) typed.updatedSync(old, current) }
        }
        context.getBeansOfType(XdRefactoring::class.java).values.filter { !transactional { _ -> it.isApplied() } }.forEach {
            logger.info { "Applying migration ${it.getName()}" }
            it.apply()
        }
        val config = ResourceConfig()
            .register(TeamCityServersResource::class.java)
            .register(TeamCityServerTestsResource::class.java)
            .register(TeamcityTriggerResource::class.java)
            .register(HostRoutes(context))
            .register(AccessFilter::class.java)
            .register(SignIn::class.java)
            .register(Errors::class.java)
            .register(JacksonObjectMapperProvider::class.java)
            .register(JacksonFeature::class.java)
        server = GrizzlyHttpServerFactory.createHttpServer(URI("http://127.0.0.1:$port/api/"), config)
        context.getBean(TeamcityPullChangesScheduling::class.java).reschedule()
        logger.info { "YouTrack stand-in on http://127.0.0.1:${server.listeners.first().port}/api" }
    }

    val port: Int get() = server.listeners.first().port

    fun stop() {
        server.shutdownNow()
        context.close()
    }

    private fun seed(seed: JsonNode) = transactional {
        seed["users"]?.forEach { node ->
            val user = XdUser.new {
                login = node["login"].asText()
                password = node["password"]?.asText()
                fullName = node["fullName"]?.asText()
                email = node["email"]?.asText()
                permissions = node["permissions"]?.joinToString(",") { it.asText() }
            }
            user.profile = XdUserProfile.new { this.user = user }
        }
        seed["groups"]?.forEach { node ->
            val group = XdUserGroup.new { name = node["name"].asText() }
            node["users"]?.forEach { login -> XdUser.filter { it.login eq login.asText() }.entities().first().groups.add(group) }
        }
        seed["projects"]?.forEach { node ->
            val project = XdProject.new {
                shortName = node["shortName"].asText()
                name = node["name"].asText()
            }
            node["fields"]?.forEach { field -> project.fields.add(newField(field["name"].asText(), field["type"]?.asText() == "build")) }
        }
        seed["issues"]?.forEach { node ->
            val project = XdProject.findByShortName(node["project"].asText())!!
            val number = project.issues.size + 1
            val issue = XdIssue.new {
                this.project = project
                numberInProject = number
                summary = node["summary"]?.asText()
            }
            node["fields"]?.fields()?.forEach { (name, value) -> issue.entity.setProperty("field:$name", value.asText()) }
        }
        seed["cronExpression"]?.let { cron -> XdBuildServerSettings.get().cronExpression = cron.asText() }
        val servers = seed["teamcityServers"]?.map { node ->
            XdTeamcityServer.new {
                url = node["url"].asText()
                login = node["login"]?.asText()
                password = node["password"]?.asText()
                token = node["token"]?.asText()
            }
        }.orEmpty()
        seed["teamcityMappings"]?.forEach { node ->
            XdTeamcityChangeProcessor.new {
                project = XdProject.findByShortName(node["project"].asText())!!
                server = servers[node["server"].asInt()]
                enabled = node["enabled"]?.asBoolean() ?: true
                teamcityProjectId = node["teamcityProjectId"].asText()
                teamcityBuildTypeId = node["teamcityBuildTypeId"].asText()
                val processor = this
                defaultBranchActions = XdTeamcityBranchAction.new {
                    buildProcessor = processor
                    command = node["command"]?.asText()
                }
                node["visibleForGroups"]?.forEach { name -> visibleForGroups.addAll(XdUserGroup.filter { it.name eq name.asText() }) }
            }
        }
    }

    companion object {
        /** A project field of a prototype with this name, a build field when [build]. */
        fun newField(name: String, build: Boolean): XdProjectCustomField {
            val prototype = XdCustomFieldPrototype.filter { it.name eq name }.entities().firstOrNull()
                ?: XdCustomFieldPrototype.new { this.name = name }
            return if (build) XdBundleProjectCustomField.new { this.prototype = prototype } else XdProjectCustomField.new { this.prototype = prototype }
        }
    }
}

fun main(args: Array<String>) {
    val seed = ObjectMapper().readTree(File(args.getOrElse(0) { "stubs/example/youtrack-seed.json" }))
    YouTrackHost(seed, args.getOrElse(1) { "8080" }.toInt())
}
