/*
 * Builds the world shared by all tests: a stub TeamCity made from the sample JSON, one YouTrack
 * host seeded with users, that stub as a server and a disabled mapping, plus factories for fresh
 * stubs, changes, builds, projects, servers and mappings, and an HTTP helper for the host's REST
 * API. Initialization order matters, because sampleTeamcity must be started before host, whose
 * seed embeds its URL. Each test gets a clean slate by making projects with short names of its
 * own.
 */
package jetbrains.youtrack.integration.teamcity

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import example.YouTrackHost
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.integration.teamcity.impl.TeamcityService
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityBranchAction
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangesProcessingOption
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityServer
import kotlinx.dnq.query.toList
import teamcity.TeamcityServerStub
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64

// One example host for all tests, started as its main starts it, on a seed of the sample's users and projects
object Fixtures {
    val json = ObjectMapper()
    private val sample = json.readTree(File("stubs/teamcity/teamcity-data.json")) as ObjectNode
    /**
     * Started once, when the object is first used, and kept running for all tests.
     */
    val sampleTeamcity: TeamcityServerStub = TeamcityServerStub(sample).start()

    val host = YouTrackHost((json.readTree(File("stubs/example/youtrack-seed.json")) as ObjectNode).apply {
        // This cron expression fires only at midnight on January 1, so the scheduled pulls stay
        // out of the tests, which pull by hand; the next two users share one email address.
        put("cronExpression", "0 0 0 1 1 ?")
        (get("users") as ArrayNode).addObject().put("login", "twin1").put("email", "twin@example.com")
        (get("users") as ArrayNode).addObject().put("login", "twin2").put("email", "twin@example.com")
        putArray("teamcityServers").addObject().put("url", url(sampleTeamcity)).put("login", "admin").put("password", "secret")
        // Gives project OPS a disabled mapping with no processing option set; PluginPartsTest
        // checks that the start-up refactoring gave it one.
        putArray("teamcityMappings").addObject().put("project", "OPS").put("server", 0).put("enabled", false)
            .put("teamcityProjectId", "Backend_Api").put("teamcityBuildTypeId", "Backend_Api_Build")
    }, 0)

    /**
     * Looked up again on every access, from the running host's Spring context.
     */
    val service: TeamcityService get() = host.context.getBean(TeamcityService::class.java)

    /**
     * The stub listens on the loopback address at the port it was given.
     */
    fun url(stub: TeamcityServerStub) = "http://127.0.0.1:${stub.port}"

    /** A TeamCity with the sample's users and projects, and a project "T" (in Backend) with build type "T_Build". */
    fun teamcity(changes: List<JsonNode> = emptyList(), builds: List<JsonNode> = emptyList(), versionMajor: Int = 2024) =
        TeamcityServerStub(sample.deepCopy().apply {
            (get("server") as ObjectNode).put("versionMajor", versionMajor).put("versionMinor", 0)
            (get("projects") as ArrayNode).addObject().put("id", "T").put("name", "T").put("parentProjectId", "Backend")
            (get("buildTypes") as ArrayNode).addObject().put("id", "T_Build").put("name", "Build T").put("projectId", "T")
            // The deepCopy above leaves sample untouched, and putArray replaces the sample's
            // changes and builds with the given ones.
            putArray("changes").addAll(changes)
            putArray("builds").addAll(builds)
        }).start()

    /**
     * Version is "v" plus the id, and the seconds digit of the date is id % 10, so ids 1 to 9 get
     * rising times (id 3 gives 20241201T100003+0000), while ids 1 and 11 share one. A null userId
     * leaves the author out, and the default author is TeamCity user 2.
     */
    fun change(id: Int, comment: String, userId: Int? = 2): JsonNode = json.createObjectNode().put("id", id).put("version", "v$id")
        .put("date", "20241201T10000${id % 10}+0000").put("comment", comment).also { node ->
            userId?.let { node.put("userId", it) }
            node.putArray("files").add("src/F$id.kt")
            node.putArray("buildTypes").add("T_Build")
        }

    /**
     * A null branch gives branchName "main" with defaultBranch true, while any named branch is
     * non-default; build(4, branch = "feature") gives branchName "feature", defaultBranch false
     * and startDate 20241201T120004+0000.
     */
    fun build(id: Int, status: String = "SUCCESS", branch: String? = null, changes: List<Int> = emptyList(), related: List<String> = emptyList()): JsonNode =
        json.createObjectNode().put("id", id).put("number", "$id").put("status", status).put("buildTypeId", "T_Build")
            .put("branchName", branch ?: "main").put("defaultBranch", branch == null).put("startDate", "20241201T12000${id % 10}+0000").also { node ->
                node.putArray("changes").apply { changes.forEach { add(it) } }
                // Changes are listed by change id, related issues by issue id such as "BLD-2".
                node.putArray("relatedIssues").apply { related.forEach { add(it) } }
            }

    /** A project with the fields State and "Fixed in build" (a build field), and three open issues. */
    fun project(shortName: String): XdProject = transactional {
        host.context // the host is up
        XdProject.new {
            this.shortName = shortName
            name = shortName
            fields.add(YouTrackHost.newField("State", false))
            fields.add(YouTrackHost.newField("Fixed in build", true))
        }.also { project ->
            (1..3).forEach { n ->
                XdIssue.new {
                    this.project = project
                    // Numbers 1 to 3 give the ids issue() finds, such as CHG-1; State is written
                    // straight onto the entity as the raw property "field:State".
                    numberInProject = n
                }.entity.setProperty("field:State", "Open")
            }
        }
    }

    /**
     * Throws a NullPointerException when no issue has that id.
     */
    fun issue(id: String) = transactional { XdIssue.findById(id)!! }

    /**
     * Takes the first field of type XdBundleProjectCustomField, in the project's field order.
     */
    fun buildField(project: XdProject) = transactional { project.fields.toList().filterIsInstance<XdBundleProjectCustomField>().first() }

    /**
     * The default password is the one the stubs accept; tests pass "wrong" to make validation
     * fail.
     */
    fun server(stub: TeamcityServerStub, password: String = "secret") = transactional {
        XdTeamcityServer.new {
            url = url(stub)
            login = "admin"
            this.password = password
        }
    }

    /** A mapping of [project] to the build type T_Build, whose default actions apply "Fixed in build {build}". */
    fun mapping(project: XdProject, server: XdTeamcityServer, init: XdTeamcityChangeProcessor.() -> Unit = {}) = transactional {
        // All in one transaction, and init runs last, so a test can override any default, such as
        // teamcityProjectId = "Unknown".
        XdTeamcityChangeProcessor.new {
            this.project = project
            this.server = server
            enabled = true
            teamcityProjectId = "T"
            teamcityBuildTypeId = "T_Build"
            changesProcessingOption = XdTeamcityChangesProcessingOption.ATTACH_AND_APPLY_COMMANDS
            // Inside the XdTeamcityBranchAction.new block below, this is the action, so the
            // processor is kept under its own name.
            val processor = this
            defaultBranchActions = XdTeamcityBranchAction.new {
                buildProcessor = processor
                buildField = buildField(project)
                command = "Fixed in build {build}"
                processRelatedIssues = true
            }
            init()
        }
    }

    /**
     * One client, pinned to HTTP/1.1, serves all calls to the host.
     */
    private val client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

    /**
     * Sends Basic auth from user, given as "login:password" with admin by default, to the host's
     * /api path, and returns the status with the parsed body.
     */
    fun http(method: String, path: String, body: String? = null, user: String = "admin:admin"): Pair<Int, JsonNode> {
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:${host.port}/api/$path"))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.toByteArray()))
            .header("Content-Type", "application/json")
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody()).build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        // An empty body, as in a 204, becomes a NullNode instead of a parse error.
        return response.statusCode() to (if (response.body().isEmpty()) json.nullNode() else json.readTree(response.body()))
    }

    /**
     * Polls check every 100 ms for up to 10 seconds.
     */
    fun eventually(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            // This is Kotlin's check, since the parameter takes no arguments; on timeout it throws
            // IllegalStateException("timed out").
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(100)
        }
    }
}
