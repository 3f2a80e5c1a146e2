// Stand-in for a TeamCity server: a small HTTP server on 127.0.0.1 that serves, from a JSON data file, the REST paths
// that the plug-in's client asks for, in the shape of TeamCity's REST JSON. It checks Basic (username and password)
// and Bearer (token) credentials against the file's users and answers 401 otherwise, and 404 for unknown ids.
// Start: TeamcityServerStubKt <data file> <port>.
package teamcity

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64

class TeamcityServerStub(private val data: JsonNode, port: Int = 0) {
    private val json = ObjectMapper()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    private class Answer(val status: Int, val body: JsonNode? = null) : Exception()

    init {
        /**
         * Every request method is handled alike, so a POST or DELETE to a read path returns its
         * data. TeamCity answers only the methods each resource supports.
         */
        server.createContext("/") { exchange -> answer(exchange) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val (status, body) = try {
            authorize(exchange.requestHeaders.getFirst("Authorization"))
            val uri = exchange.requestURI
            val params = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
            200 to route(URLDecoder.decode(uri.rawPath, "UTF-8").removePrefix("/app/rest"), params)
        } catch (e: Answer) {
            e.status to (e.body ?: json.createObjectNode().put("error", e.status))
        }
        val bytes = json.writeValueAsBytes(body)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun authorize(header: String?) {
        val users = data["users"].toList()
        val known = when {
            header == null -> false
            header.startsWith("Bearer ") -> users.any { it["token"]?.asText() == header.removePrefix("Bearer ") }
            header.startsWith("Basic ") -> String(Base64.getDecoder().decode(header.removePrefix("Basic "))).let { pair ->
                users.any { it["password"] != null && "${it["username"].asText()}:${it["password"].asText()}" == pair }
            }
            else -> false
        }
        if (!known) throw Answer(401)
    }

    private fun route(path: String, params: Map<String, String>): JsonNode {
        val parts = path.trim('/').split('/')
        // A fields parameter here only switches changes and builds to their full shape. TeamCity
        // returns exactly the fields the parameter names.
        val complete = params.containsKey("fields")
        return when {
            path == "/server" -> data["server"]
            path == "/projects" -> list("project", data["projects"].map { project(it, false) })
            parts[0] == "projects" && parts.size == 2 -> project(find("projects", "id", parts[1]), true)
            parts[0] == "projects" && parts.size == 3 && parts[2] == "buildTypes" ->
                list("buildType", data["buildTypes"].filter { it["projectId"].asText() == find("projects", "id", parts[1])["id"].asText() }.map { buildType(it) })
            parts[0] == "buildTypes" && parts.size == 2 -> buildType(find("buildTypes", "id", parts[1].removePrefix("id:")))
            path == "/changes" -> list("change", changes(params).map { change(it, complete) })
            parts[0] == "changes" && parts[1].startsWith("id:") -> change(find("changes", "id", parts[1].removePrefix("id:")), true)
            parts[0] == "changes" && parts[1].startsWith("buildType:") -> {
                val locator = locator(parts[1])
                change(data["changes"].firstOrNull {
                    it["version"].asText() == locator["version"] && buildTypesOf(it).contains(locator["buildType"]?.removePrefix("id:"))
                } ?: throw Answer(404), true)
            }
            path == "/builds" -> list("build", builds(locator(params["locator"].orEmpty())).map { build(it, complete) })
            parts[0] == "builds" && parts.size == 3 && parts[2] == "relatedIssues" ->
                build(find("builds", "id", parts[1].removePrefix("id:")), true)["relatedIssues"]
            parts[0] == "builds" && parts[1].startsWith("id:") -> build(find("builds", "id", parts[1].removePrefix("id:")), true)
            parts[0] == "users" && parts[1].startsWith("id:") ->
                (find("users", "id", parts[1].removePrefix("id:")).deepCopy<ObjectNode>()).apply { remove(listOf("password", "token")) }
            else -> throw Answer(404)
        }
    }

    private fun find(kind: String, key: String, value: String) = data[kind].firstOrNull { it[key].asText() == value } ?: throw Answer(404)

    private fun list(name: String, items: List<JsonNode>) = json.createObjectNode().put("count", items.size).also { it.putArray(name).addAll(items) }

    /** "a:1,b:(id:X),c:(default:any)" as a map; a part in brackets keeps its inner text. */
    private fun locator(text: String): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        var depth = 0
        var start = 0
        (text + ",").forEachIndexed { i, c ->
            when {
                c == '(' -> depth++
                c == ')' -> depth--
                c == ',' && depth == 0 -> {
                    val part = text.substring(start, i)
                    if (part.isNotEmpty()) result[part.substringBefore(':')] = part.substringAfter(':').removeSurrounding("(", ")")
                    start = i + 1
                }
            }
        }
        return result
    }

    private fun href(path: String) = "/app/rest$path"

    private fun project(node: JsonNode, withParents: Boolean): JsonNode = json.createObjectNode().apply {
        listOf("id", "name", "description", "parentProjectId").forEach { key -> node[key]?.let { set<JsonNode>(key, it) } }
        put("archived", node["archived"]?.asBoolean() ?: false)
        put("href", href("/projects/id:${node["id"].asText()}"))
        val parent = node["parentProjectId"]?.asText()?.let { id -> data["projects"].firstOrNull { it["id"].asText() == id } }
        if (withParents && parent != null) set<JsonNode>("parentProject", project(parent, true))
    }

    private fun buildType(node: JsonNode): JsonNode = (node.deepCopy<ObjectNode>()).put("href", href("/buildTypes/id:${node["id"].asText()}"))

    private fun buildTypesOf(change: JsonNode) = change["buildTypes"]?.map { it.asText() }.orEmpty()

    private fun projectTree(id: String): Set<String> =
        setOf(id) + data["projects"].filter { it["parentProjectId"]?.asText() == id }.flatMap { projectTree(it["id"].asText()) }

    /** Changes newest first, for the project (and its subprojects) or build type, after sinceChange, paged. */
    private fun changes(params: Map<String, String>): List<JsonNode> {
        val projects = params["project"]?.let { projectTree(it) }
        val types = data["buildTypes"].filter { projects == null || it["projectId"].asText() in projects }.map { it["id"].asText() }
        return data["changes"].filter { change -> buildTypesOf(change).any { it in types && (params["buildType"] ?: it) == it } }
            .filter { it["id"].asLong() > (params["sinceChange"]?.toLong() ?: 0) }
            .sortedByDescending { it["id"].asLong() }
            .drop(params["start"]?.toInt() ?: 0).take(params["count"]?.toInt() ?: 100)
    }

    private fun change(node: JsonNode, complete: Boolean): JsonNode = json.createObjectNode().apply {
        val id = node["id"].asLong()
        put("id", id)
        put("version", node["version"].asText())
        put("username", node["username"]?.asText())
        put("date", node["date"]?.asText())
        put("href", href("/changes/id:$id"))
        if (complete) {
            put("comment", node["comment"]?.asText())
            node["userId"]?.let { putObject("user").put("id", it.asLong()).put("href", href("/users/id:${it.asLong()}")) }
            val files = node["files"]?.map { it.asText() }.orEmpty()
            putObject("files").put("count", files.size).putArray("file").addAll(files.map { json.createObjectNode().put("file", it) })
        }
    }

    /** Builds newest first, for the locator's build type, after sinceBuild, of the default branch unless any. */
    private fun builds(locator: Map<String, String>): List<JsonNode> = data["builds"]
        .filter { "id:" + it["buildTypeId"].asText() == locator["buildType"] }
        .filter { it["id"].asLong() > (locator["sinceBuild"]?.removePrefix("id:")?.toLong() ?: 0) }
        .filter { locator["status"] == null || it["status"].asText() == locator["status"] }
        .filter { locator["branch"] == "default:any" || it["defaultBranch"]?.asBoolean() != false }
        .sortedByDescending { it["id"].asLong() }
        .take(locator["count"]?.toInt() ?: 100)

    private fun build(node: JsonNode, complete: Boolean): JsonNode = json.createObjectNode().apply {
        val id = node["id"].asLong()
        put("id", id)
        put("number", node["number"].asText())
        put("status", node["status"].asText())
        put("href", href("/builds/id:$id"))
        if (complete) {
            // Every build is reported as finished here, whereas TeamCity gives queued and running
            // builds their own state.
            put("state", "finished")
            put("startDate", node["startDate"]?.asText())
            put("branchName", node["branchName"]?.asText())
            put("defaultBranch", node["defaultBranch"]?.asBoolean() ?: true)
            set<JsonNode>("buildType", buildType(find("buildTypes", "id", node["buildTypeId"].asText())))
            val changes = node["changes"]?.map { ref -> change(find("changes", "id", ref.asText()), true) }.orEmpty()
            putObject("changes").put("count", changes.size).putArray("change").addAll(changes)
            putObject("relatedIssues").put("href", href("/builds/id:$id/relatedIssues")).putArray("issueUsage")
                .addAll(node["relatedIssues"]?.map { json.createObjectNode().also { usage -> usage.putObject("issue").put("id", it.asText()) } }.orEmpty())
        }
    }
}

fun main(args: Array<String>) {
    val stub = TeamcityServerStub(ObjectMapper().readTree(File(args.getOrElse(0) { "stubs/teamcity/teamcity-data.json" })),
        args.getOrElse(1) { "8111" }.toInt()).start()
    println("TeamCity stand-in on http://127.0.0.1:${stub.port}")
}
