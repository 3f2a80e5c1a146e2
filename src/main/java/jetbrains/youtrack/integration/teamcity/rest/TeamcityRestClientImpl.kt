/*
 * Fetches projects, build types, builds, changes and users from a TeamCity server over REST. The
 * init block builds one Jersey WebTarget with clamped timeouts, an SSL context and an
 * Authorization header. Every request goes through apiGet, which prefixes /app/rest, or through
 * get, which follows hrefs from earlier responses. Both add the auth and user-agent headers, and
 * both log and rethrow failures. getServer stores the server version that isNotOlderThan reads, so
 * calling it first decides whether builds and changes arrive complete in one response or are
 * refetched one by one.
 */
package jetbrains.youtrack.integration.teamcity.rest

import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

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
import jetbrains.mps.baseLanguage.dates.runtime.CompareType
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.config.centralManager
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.core.ssl.createSSLContext
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityServer
import jetbrains.youtrack.integration.vcs.toDatetime

import mu.KLogging

import org.apache.commons.codec.binary.Base64
import org.glassfish.jersey.client.ClientProperties
import org.glassfish.jersey.jackson.JacksonFeature
import org.joda.time.DateTimeFieldType

/**
 * Both timeouts are in seconds. A non-null token takes precedence over login and password for
 * authentication.
 */
class TeamcityRestClientImpl(teamcityUrl: String?, login: String?, password: String?, token: String?, socketTimeOut: Int, readTimeOut: Int, sslKey: XdStorageEntry?) : TeamcityRestClient {

    /**
     * Keeps the server entity so that isSelfValid can also check whether integration is enabled
     * for it; instances made with the primary constructor skip that check.
     */
    constructor(server: XdTeamcityServer) : this(server.url, server.login, server.password, server.token, server.socketTimeOut, server.readTimeOut, server.sslKey) {
        this.teamcityServer = server
    }

    /**
     * Kept as given for validation, while the WebTarget is built from the trimmed URL.
     */
    private val url: String? = teamcityUrl
    private var teamcityServer: XdTeamcityServer? = null
    private val auth: String
    private val resource: WebTarget
    /**
     * Both caches are keyed by TeamCity id and are never cleared, so a cached change or user lives
     * as long as this client.
     */
    private val changesCache: ConcurrentMap<Long, Change> = ConcurrentHashMap<Long, Change>()
    private val usersCache: ConcurrentMap<Long, User> = ConcurrentHashMap<Long, User>()
    /**
     * These stay 0 until getServer runs, so isNotOlderThan returns false and callers take the
     * per-item fallback path.
     */
    private var majorVersion: Int = 0
    private var minorVersion: Int = 0
    private val userAgent = "${centralManager.applicationName}/${centralManager.appicationVersion} (build #${centralManager.appicationBuild}). Base URL: ${xdNotificationsConfig.baseUrl}"

    /**
     * Each read of this property sends a new request.
     */
    val projects: Projects
        get() = apiGet("/projects")

    /** returns empty list insead of null on empty response from teamcity server */
    override fun getProjectsList(): List<Project> {
        val projects = this.projects
        return projects.projects ?: emptyList()
    }

    override fun getServer(): Server {
        val server = apiGet<Server>("/server")
        majorVersion = server.versionMajor
        minorVersion = server.versionMinor
        return server
    }

    /**
     * The fields value nests parentProject five levels deep, so ancestors above that depth are not
     * returned.
     */
    override fun getProject(projectId: String): Project {
        // sub-projects no more than x levels down supported
        return apiGet("/projects/$projectId", listOf(arrayOf("fields", "name,parentProject(name,parentProject(name,parentProject(name,parentProject(name,parentProject(name)))))")))
    }

    override fun getBuildTypes(projectId: String): BuildTypes {
        return apiGet("/projects/$projectId/buildTypes")
    }

    override fun getBuildType(buildTypeId: String): BuildType {
        return apiGet("/buildTypes/$buildTypeId")
    }

    override fun getBuildType(buildTypeRef: BuildTypeRef): BuildType {
        // The ref's href is requested as is, without the /app/rest prefix that apiGet adds.
        return get(buildTypeRef.href)
    }

    override fun getBuildsRefsSince(buildTypeId: String, successOnly: Boolean, defaultBranchOnly: Boolean, sinceBuildId: Long, completeObject: Boolean): Builds? {
        // With buildTypeId bt1, sinceBuildId 5, successOnly true and defaultBranchOnly false, the
        // locator becomes
        // running:false,count:100,buildType:(id:bt1),sinceBuild:(id:5),status:SUCCESS,branch:(default:any).
        // A call returns at most 100 builds, and sinceBuildId 0 sets no lower bound.
        val locator = arrayListOf("running:false", "count:100", "buildType:(id:$buildTypeId)")
        if (sinceBuildId > 0) {
            locator.add("sinceBuild:(id:$sinceBuildId)")
        }
        if (successOnly) {
            locator.add("status:SUCCESS")
        }
        if (!defaultBranchOnly) {
            locator.add("branch:(default:any)")
        }
        val params = arrayListOf(arrayOf("locator", locator.joinToString(",")))
        if (completeObject) {
            params.add(arrayOf("fields", "build(id,number,status,startDate,finishDate,relatedIssues(issueUsage),buildType(name,id),defaultBranch,branchName)"))
        }

        return apiGet("/builds", params)
    }

    override fun getChange(changeId: Long): Change? {
        // A repeated id is answered from changesCache without a request. If the request throws,
        // nothing is stored and the exception propagates.
        return withCache(changeId) {
            apiGet("/changes/id:" + changeId)
        }
    }

    override fun getChange(changeRef: Change): Change? {
        return withCache(changeRef.id) {
            get(changeRef.href)
        }
    }

    /**
     * Returns null for every failure: quietly when the exception's cause is NotFoundException, and
     * after a logged warning otherwise.
     */
    override fun getChange(buildTypeId: String, revisionId: String): Change? {
        try {
            return apiGet<Change>("/changes/buildType:(id:$buildTypeId),version:$revisionId")
        } catch (e: Exception) {
            return if (e.cause is NotFoundException) {
                null
            } else {
                logger.warn(e, GetChangeErrorMessage(revisionId, buildTypeId))
                null
            }

        }

    }

    /**
     * ConcurrentMap.getOrPut can call the provider twice under contention, but both threads then
     * return the single value that was stored.
     */
    private fun withCache(id: Long, provider: () -> Change): Change {
        return changesCache.getOrPut(id) {
            provider()
        }
    }

    override fun getChangesSince(projectId: String, sinceChange: Long): List<Change>? {
        // The version check becomes completeObject, so servers newer than 8.1 return full changes
        // in this one response. Older servers return refs that are refetched one at a time through
        // the cache.
        return getChangesSince(sinceChange, 0, projectId, null, isNotOlderThan(8, 1)).let {
            // avoid additional inner calls to get change's properties
            if (isNotOlderThan(8, 1))
                it.changes
            else
                it.changes?.mapNotNull { getChange(it) }
        }
    }

    /**
     * start pages through results 100 at a time. A null or empty projectId or buildTypeId is left
     * out of the query, and sinceChange 0 means no lower bound.
     */
    override fun getChangesSince(sinceChange: Long, start: Long, projectId: String?, buildTypeId: String?, completeObject: Boolean): Changes {
        val params = ArrayList<Array<String>>()

        if (projectId?.isNotEmpty() ?: false) {
            params.add(arrayOf("project", projectId!!))
        }
        if (buildTypeId?.isNotEmpty() ?: false) {
            params.add(arrayOf("buildType", buildTypeId!!))
        }
        params.add(arrayOf("start", start.toString()))
        params.add(arrayOf("count", 100.toString()))
        if (sinceChange > 0) {
            params.add(arrayOf("sinceChange", sinceChange.toString()))
        }

        if (completeObject) {
            params.add(arrayOf("fields", "change(id,username,version,date,comment,files,user,href)"))
        }

        return apiGet<Changes>("/changes", params)
    }

    override fun getBuildsSince(buildTypeId: String, sinceBuildId: Long, successfulOnly: Boolean, defaultBranchOnly: Boolean): List<Build>? {
        // Same pattern as getChangesSince: on servers up to 8.1, each build ref is requested again
        // by id and passed through populateBuild.
        return getBuildsRefsSince(buildTypeId, successfulOnly, defaultBranchOnly, sinceBuildId, isNotOlderThan(8, 1))?.let {
            // avoid additional inner calls to get build's properties
            if (isNotOlderThan(8, 1))
                it.builds
            else
                it.builds?.map { b -> getBuild(b.id) }?.toList()
        }
    }

    /**
     * Compares start dates down to milliseconds and is true only when b1 started strictly later;
     * equal times give false.
     */
    fun newer(b1: Build, b2: Build): Boolean {
        return DateTimeOperations.compare(
                toDatetime(b1.startDate), CompareType.GT,
                toDatetime(b2.startDate), DateTimeFieldType.millisOfSecond()
        )
    }

    override fun getBuild(buildId: Long): Build {
        return populateBuild(apiGet("/builds/id:" + buildId))
    }

    /**
     * Mutates and returns the same build. When relatedIssues is present but has no issue usages
     * and a non-empty href, the list is replaced by a follow-up request to that href.
     */
    private fun populateBuild(build: Build): Build {
        if (build.relatedIssues != null) {
            if (build.relatedIssues.issueUsage?.isEmpty() ?: true) {
                val href = build.relatedIssues.href
                if (href.isNotEmpty()) {
                    build.relatedIssues = get<IssueUsages>(href)
                }
            }
        }
        return build
    }

    override fun getUser(userRef: UserRef): User? {
        return cacheUser(userRef.id)
    }

    /**
     * Works like withCache, but for users.
     */
    private fun cacheUser(id: Long): User {
        return usersCache.getOrPut(id, {
            apiGet("/users/id:" + id)
        })
    }

    /**
     * Each param is a two-element array of name and value, applied in list order. Exceptions are
     * logged at error level and rethrown, so every caller still sees the failure.
     */
    private inline fun <reified T : Any> apiGet(path: String, params: List<Array<String>>? = null): T {
        try {
            var webRequest = resource.path("/app/rest" + path)
            if (params != null) {
                for (param in params) {
                    webRequest = webRequest.queryParam(param[0], param[1])
                }
            }
            val builder = webRequest.request().header("Authorization", auth).header("user-agent", userAgent)
            return builder.get<T>(T::class.java)
        } catch (e: Exception) {
            logger.error(e, CommunicationErrorMessage)
            throw e
        }
    }

    /**
     * Like apiGet, but the path is appended to the base URL unchanged, which suits hrefs taken
     * from earlier responses.
     */
    private inline fun <reified T : Any> get(path: String, params: List<Array<String>>? = null): T {
        try {
            var webRequest = resource.path(path)
            if (params != null) {
                for (param in params) {
                    webRequest = webRequest.queryParam(param[0], param[1])
                }
            }
            val builder = webRequest.request().header("Authorization", auth).header("user-agent", userAgent)
            return builder.get<T>(T::class.java)
        } catch (e: Exception) {
            logger.error(e, CommunicationErrorMessage)
            throw e
        }
    }

    /**
     * The comparison is strictly greater: version 8.1 gives 801 > 801, which is false, while 9.0
     * gives 900 > 801, which is true.
     */
    private fun isNotOlderThan(major: Int, minor: Int): Boolean {
        return majorVersion * 100 + minorVersion > major * 100 + minor
    }

    /**
     * Checks run in order and the first failure is returned: an empty URL, then a malformed URL or
     * an empty host, then the disabled flag.
     */
    override fun isSelfValid(): TeamcityValidationResult {
        val urlString = url?.trim()?.toLowerCase()
        if (urlString.isNullOrEmpty()) {
            return TeamcityValidationResult(false, localizer.localizedMsg("TeamcityRest.URL_and_credentials_should_be_defined"))
        }
        val host = try {
            URL(url).host
        } catch (e: MalformedURLException) {
            return TeamcityValidationResult(false, e.message)
        }
        if (host.isEmpty()) {
            return TeamcityValidationResult(false, localizer.localizedMsg("TeamcityRest.Host_must_be_non-empty"))
        }

        // Runs only when the client was created from an XdTeamcityServer; the enabled flag is read
        // inside a transaction on the transient store.
        teamcityServer?.run {
            val enabled = DnqUtils.getTransientStore().transactional(
                    queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy,
                    block = IsServerEnabled(this))
            if (!enabled) {
                return TeamcityValidationResult(false, localizer.localizedMsg("TeamcityRest.Teamcity_integration_is_disabled_for_this_server"))
            }
        }

        return TeamcityValidationResult(true)
    }

    companion object : KLogging() {
        /**
         * The upper bound, in seconds, for both timeouts.
         */
        private const val MAX_TIMEOUT = 300
    }

    /**
     * Runs after the property initializers above it and before the secondary constructor body, so
     * teamcityServer is still null here. Out-of-range timeouts fall back to the maximum: 0 or 500
     * become 300 s (300000 ms), while 30 stays 30 s (30000 ms).
     */
    init {
        val newSocketTimeOut: Int
        val newReadTimeOut: Int
        if (socketTimeOut <= 0 || socketTimeOut > MAX_TIMEOUT) {
            newSocketTimeOut = MAX_TIMEOUT
        } else {
            newSocketTimeOut = socketTimeOut
        }
        if (readTimeOut <= 0 || readTimeOut > MAX_TIMEOUT) {
            newReadTimeOut = MAX_TIMEOUT
        } else {
            newReadTimeOut = readTimeOut
        }

        val clientBuilder = ClientBuilder.newBuilder()
                .sslContext(createSSLContext(sslKey))
                .property(ClientProperties.CONNECT_TIMEOUT, newSocketTimeOut * 1000)
                .property(ClientProperties.READ_TIMEOUT, newReadTimeOut * 1000)
                .register(JacksonObjectMapperProvider::class.java)
                .register(JacksonFeature::class.java)
        val client = clientBuilder.build()
        this.resource = client.target(teamcityUrl?.trim { it <= ' ' })
        val token = token

        // A non-null token is sent as a Bearer credential. Otherwise the header is Basic auth with
        // login:password Base64-encoded.
        this.auth = if (token != null) {
            "Bearer $token"
        } else {
            "Basic " + Base64.encodeBase64("$login:$password".toByteArray()).toString(Charsets.UTF_8)
        }
    }
}
