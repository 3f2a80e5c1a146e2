/*
 * Reads data from a TeamCity server's REST API through a Jersey client and returns its data
 * objects: projects, build types, builds, changes and users. The init block builds one WebTarget
 * and one Authorization value, and every request reuses both: get adds the "/app/rest" prefix, and
 * rawGet adds query parameters and headers, then logs and rethrows any failure. getServer stores
 * the server's version, and isTeamcityNewerThan8_1 stays false until it is called, so
 * getChangesSince and getBuildsSince fetch each item on its own instead of asking for full fields.
 * Changes and users are cached per client instance in concurrent maps keyed by id, with no
 * eviction.
 */
package jetbrains.youtrack.integration.teamcity.impl.api

import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

import javax.ws.rs.NotFoundException
import javax.ws.rs.client.ClientBuilder
import javax.ws.rs.client.WebTarget

import jetbrains.buildServer.server.rest.data.Build
import jetbrains.buildServer.server.rest.data.BuildType
import jetbrains.buildServer.server.rest.data.BuildTypeRef
import jetbrains.buildServer.server.rest.data.BuildTypes
import jetbrains.buildServer.server.rest.data.Builds
import jetbrains.buildServer.server.rest.data.Change
import jetbrains.buildServer.server.rest.data.Changes
import jetbrains.buildServer.server.rest.data.IssueUsages
import jetbrains.buildServer.server.rest.data.Project
import jetbrains.buildServer.server.rest.data.Projects
import jetbrains.buildServer.server.rest.data.Server
import jetbrains.buildServer.server.rest.data.User
import jetbrains.buildServer.server.rest.data.UserRef
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.charisma.rest.JacksonObjectMapperProvider
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.config.centralManager
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.core.ssl.createSSLContext
import jetbrains.youtrack.integration.service.toDatetime
import jetbrains.youtrack.integration.teamcity.outboundConnectionManager
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityServer

import mu.KLogging

import org.apache.commons.codec.binary.Base64
import org.glassfish.jersey.client.ClientProperties
import org.glassfish.jersey.jackson.JacksonFeature

class TeamcityRestClientImpl(teamcityUrl: String?, login: String?, password: String?, token: String?, socketTimeOut: Int, readTimeOut: Int, sslKey: XdStorageEntry?) : TeamcityRestClient {
    private val url: String? = teamcityUrl

    /**
     * The primary constructor and its init block run before this body, so teamcityServer is null
     * during init and is set only here; isSelfValid reads it to check whether the integration is
     * enabled.
     */
    constructor(server: XdTeamcityServer) : this(server.url,
            server.login, server.password, server.token, server.socketTimeOut, server.readTimeOut, server.sslKey){
        teamcityServer = server
    }

    private val resource: WebTarget
    private val auth: String
    private var teamcityServer: XdTeamcityServer? = null
    /**
     * Shared by both id-based getChange overloads; entries live as long as this client.
     */
    private val changesCache = ConcurrentHashMap<Long, Change>()
    private val usersCache = ConcurrentHashMap<Long, User>()

    /**
     * Set only by getServer; while both are 0 the version check reports an old server.
     */
    private var majorVersion: Int = 0
    private var minorVersion: Int = 0

    /**
     * Built once, when the client is constructed, and sent as the user-agent header on every
     * request.
     */
    private val userAgent = centralManager.applicationName + "/" + centralManager.appicationVersion + " (build #" + centralManager.appicationBuild + ")" + ". Base URL: " + xdNotificationsConfig.baseUrl

    init {
        val socketTimeOutFixed: Int
        val readTimeOutFixed: Int
        // Timeouts are in seconds: 0, negative values or anything above MAX_TIMEOUT become
        // MAX_TIMEOUT, so 0 gives 300 s, and 30 stays 30 and becomes 30000 ms below.
        if (socketTimeOut <= 0 || socketTimeOut > MAX_TIMEOUT) {
            socketTimeOutFixed = MAX_TIMEOUT
        } else socketTimeOutFixed = socketTimeOut
        if (readTimeOut <= 0 || readTimeOut > MAX_TIMEOUT) {
            readTimeOutFixed = MAX_TIMEOUT
        } else readTimeOutFixed = readTimeOut
        val builder = ClientBuilder.newBuilder().register(outboundConnectionManager.buildJerseyClientFilter()).sslContext(createSSLContext(sslKey)).property(ClientProperties.CONNECT_TIMEOUT, socketTimeOutFixed * 1000).property(ClientProperties.READ_TIMEOUT, readTimeOutFixed * 1000).register(JacksonObjectMapperProvider::class.java).register(JacksonFeature::class.java)
        val client = builder.build()
        // The URL is trimmed of leading and trailing characters up to and including space before
        // it becomes the base target.
        resource = client.target(teamcityUrl?.trim { it <= ' ' })
        // A non-null token, even an empty one, wins over login and password; otherwise Basic auth
        // is used with "login:password" Base64-encoded.
        if (token != null) {
            auth = "Bearer " + token
        } else {
            auth = "Basic " + String(Base64.encodeBase64((login + ':' + password).toByteArray()), Charsets.UTF_8)
        }

    }

    fun getProjects(): Projects {
        return get("/projects")
    }

    override fun getProjectsList(): List<Project> {
        val projects = getProjects()
        // A missing project list in the response becomes an empty list, not null.
        return if (projects.projects == null) emptyList()
        else projects.projects
    }

    override fun getServer(): Server {
        val server = get<Server>("/server")
        majorVersion = server.versionMajor
        minorVersion = server.versionMinor
        return server
    }

    override fun getProject(projectId: String): Project {
        // The fields filter asks for the project name plus up to five levels of parent project
        // names.
        return get("/projects/" + projectId, mapOf("fields" to "name,parentProject(name,parentProject(name,parentProject(name,parentProject(name,parentProject(name)))))"))
    }

    override fun getBuildTypes(projectId: String): BuildTypes {
        return get("/projects/" + projectId + "/buildTypes")
    }

    override fun getBuildType(buildTypeId: String): BuildType {
        return get("/buildTypes/" + buildTypeId)
    }

    /**
     * The href is used as given, without the "/app/rest" prefix that get adds.
     */
    override fun getBuildType(buildTypeRef: BuildTypeRef): BuildType {
        return rawGet(buildTypeRef.href)
    }

    override fun getBuildsRefsSince(buildTypeId: String, successOnly: Boolean, defaultBranchOnly: Boolean, sinceBuildId: Long, completeObject: Boolean): Builds? {
        // Example: buildTypeId "bt1", sinceBuildId 42, successOnly true, defaultBranchOnly false
        // give
        // "running:false,count:50,buildType:(id:bt1),sinceBuild:(id:42),status:SUCCESS,branch:(default:any)";
        // at most 50 builds per call.
        val locator = arrayListOf("running:false", "count:50", "buildType:(id:" + buildTypeId + ')')
        if (sinceBuildId > 0) locator.add("sinceBuild:(id:" + sinceBuildId + ')')
        if (successOnly) locator.add("status:SUCCESS")
        if (!defaultBranchOnly) locator.add("branch:(default:any)")

        val params = hashMapOf("locator" to locator.joinToString(","))
        // With completeObject the response carries full build data, so getBuildsSince needs no
        // per-build requests.
        if (completeObject) params.put("fields", "build(id,number,status,startDate,finishDate,relatedIssues(issueUsage),changes(change(comment)),buildType(name,id),defaultBranch,branchName)")

        return get("/builds", params)
    }

    override fun getChange(changeId: Long): Change? {
        return withCache(changeId) {
            get("/changes/id:" + changeId)
        }
    }

    override fun getChange(changeRef: Change): Change? {
        return withCache(changeRef.id) {
            rawGet(changeRef.href)
        }
    }

    /**
     * Returns null on any failure; rawGet has already logged it before rethrowing, and a
     * NotFoundException cause skips only the extra warning here.
     */
    override fun getChange(buildTypeId: String, revisionId: String): Change? {
        try {
            return get("/changes/buildType:(id:$buildTypeId),version:$revisionId")
        } catch (e: Exception) {
            if (e.cause is NotFoundException) return null
            logger.warn(e, GetChangeErrorMessage(revisionId, buildTypeId))
            return null
        }
    }

    /**
     * On a miss the provider runs, and putIfAbsent keeps whichever value was stored first, so
     * concurrent callers get the same instance even if the provider ran more than once.
     */
    private fun withCache(id: Long, provider: () -> Change): Change {
        return changesCache[id] ?: let {
            val change = provider()
            changesCache.putIfAbsent(id, change) ?: change
        }
    }

    override fun getChangesSince(projectId: String, sinceChange: Long): List<Change>? {
        // Full change fields are requested only for servers newer than 8.1; for older ones each
        // returned reference is resolved through the cached getChange(Change).
        val changes = getChangesSince(sinceChange, 0, projectId, null, isTeamcityNewerThan8_1)
        return if (isTeamcityNewerThan8_1) changes.changes else changes.changes?.mapNotNull { getChange(it) }
    }

    override fun getChangesSince(sinceChange: Long, start: Long, projectId: String?, buildTypeId: String?, completeObject: Boolean): Changes {
        val params = HashMap<String, String>()
        // A null or empty project or build type id adds no filter.
        if (projectId?.isNotEmpty() ?: false) params.put("project", projectId!!)
        if (buildTypeId?.isNotEmpty() ?: false) params.put("buildType", buildTypeId!!)
        params.put("start", start.toString())
        // Pages of 100 changes, starting at offset start.
        params.put("count", 100.toString())

        if (sinceChange > 0) params.put("sinceChange", sinceChange.toString())
        if (completeObject) params.put("fields", "change(id,username,version,date,comment,files,user,href)")

        return get("/changes", params)
    }

    override fun getBuildsSince(buildTypeId: String, sinceBuildId: Long, successfulOnly: Boolean, defaultBranchOnly: Boolean): List<Build>? {
        // completeObject depends on the version read by getServer, so this asks for refs only if
        // getServer has not run yet.
        val buildRefs = getBuildsRefsSince(buildTypeId, successfulOnly, defaultBranchOnly, sinceBuildId, isTeamcityNewerThan8_1)
        if (buildRefs == null)
            return null
        // Older servers return bare refs, so each build is fetched by id, which also loads related
        // issues through populateBuild.
        return if (isTeamcityNewerThan8_1) buildRefs.builds else buildRefs.builds?.map { getBuild(it.id) }?.toList()
    }

    /**
     * Compares start dates after conversion by toDatetime; true only if b1 started strictly later.
     */
    fun newer(b1: Build, b2: Build): Boolean {
        return b1.startDate.toDatetime() > b2.startDate.toDatetime()
    }

    override fun getBuild(buildId: Long): Build {
        return populateBuild(get("/builds/id:$buildId"))
    }

    private fun populateBuild(build: Build): Build {
        // Related issues are fetched from their href only when the build lists a reference with a
        // non-empty href but no issue usages.
        if (build.relatedIssues != null && (build.relatedIssues.issueUsage == null || build.relatedIssues.issueUsage.isEmpty())
                && build.relatedIssues.href.isNotEmpty()) {
            build.relatedIssues = rawGet<IssueUsages>(build.relatedIssues.href)
        }
        return build
    }

    override fun getUser(userRef: UserRef): User? {
        return cacheUser(userRef.id)
    }

    private fun cacheUser(id: Long): User? {
        // Same putIfAbsent pattern as withCache: the first stored user wins.
        return usersCache[id] ?: let {
            val user = get<User>("/users/id:" + id)
            usersCache.putIfAbsent(id, user) ?: user
        }
    }

    /**
     * Checks in order: non-blank URL, parseable URL, non-empty host, then whether the stored
     * server is enabled; the first failure is returned with its message.
     */
    override fun isSelfValid(): TeamcityValidationResult {
        if (url?.trim()?.toLowerCase().isNullOrEmpty()) return TeamcityValidationResult(false,
                localizer.localizedMsg("TeamcityRest.URL_and_credentials_should_be_defined"))
        val host = try {
            URL(url).host
        } catch (e: MalformedURLException) {
            return TeamcityValidationResult(false, e.message)
        }
        if (host.isEmpty()) return TeamcityValidationResult(false,
                localizer.localizedMsg("TeamcityRest.Host_must_be_non-empty"))
        teamcityServer?.let {
            // Reading the persistent server entity needs a transaction.
            val enabled = transactional(IsServerEnabled(it))
            if (!enabled) return TeamcityValidationResult(false,
                    localizer.localizedMsg("TeamcityRest.Teamcity_integration_is_disabled_for_this_server"))
        }

        return TeamcityValidationResult(true)
    }

    // true when the server version read by getServer() is newer than 8.1
    private val isTeamcityNewerThan8_1: Boolean
        get() = majorVersion * 100 + minorVersion > 8 * 100 + 1

    private inline fun <reified T> get(suffix: String, params: Map<String, String>? = null): T {
        return rawGet("/app/rest" + suffix, params)
    }

    private inline fun <reified T> rawGet(path: String, params: Map<String, String>? = null): T {
        try {
            // Each queryParam call returns a new WebTarget, so the fold chains the parameters onto
            // the path.
            val webRequest = resource.path(path).let { webRequest ->
                if (params == null) webRequest else params.entries.fold(webRequest) { r, e -> r.queryParam(e.key, e.value) }
            }
            return webRequest.request().header("Authorization", auth).header("user-agent", userAgent)
                    .get(T::class.java)
        } catch (e: Exception) {
            // Failures are logged and rethrown unchanged, so callers such as getChange can inspect
            // the cause.
            logger.error(e, CommunicationErrorMessage)
            throw e
        }
    }

    companion object : KLogging() {
        /**
         * In seconds, as the init block multiplies timeouts by 1000 to get milliseconds.
         */
        private const val MAX_TIMEOUT: Int = 300
    }
}
