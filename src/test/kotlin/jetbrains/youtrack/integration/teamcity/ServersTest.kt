/*
 * Covers the admin REST endpoints for TeamCity servers: create, list, update, delete, the
 * connection test and a server's projects, all called through Fixtures.http against the shared
 * host, mostly with the sample stub as the server. Two tests use TeamcityRestClientImpl directly:
 * one checks that stubs of versions 8 and 2024 give the same results, and one reads its Jersey
 * settings by reflection to check how timeouts are clamped.
 */
package jetbrains.youtrack.integration.teamcity

import jetbrains.youtrack.integration.teamcity.Fixtures.http
import jetbrains.youtrack.integration.teamcity.Fixtures.sampleTeamcity
import jetbrains.youtrack.integration.teamcity.Fixtures.url
import jetbrains.youtrack.integration.teamcity.gap.TeamcityRestDatabase
import jetbrains.youtrack.integration.teamcity.impl.api.TeamcityRestClientImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.ws.rs.client.WebTarget

// Jobs 1-3: TeamCity servers, the connection test and a server's TeamCity projects
class ServersTest {
    private val servers = "admin/integrations/teamcityServers"
    private val tc = url(sampleTeamcity)

    @Test
    fun `servers are created, listed, switched between login and token, and deleted`() {
        // Sent without timeouts, and the created server reports 300 for both.
        val (status, created) = http("POST", servers, """{"url":"$tc","useToken":false,"login":"admin","password":"secret"}""")
        assertEquals(200, status)
        assertEquals(300, created["socketTimeOut"].asInt())
        assertEquals(300, created["readTimeOut"].asInt())
        val id = created["id"].asText()
        assertTrue(http("GET", servers).second.any { it["id"].asText() == id })

        // Switching to a token clears the login, and neither the token nor a password is ever
        // returned.
        val switched = http("POST", "$servers/$id", """{"useToken":true,"token":"tc-token"}""").second
        assertTrue(switched["useToken"].asBoolean())
        assertTrue(switched["login"].isNull)
        assertFalse(switched.has("token") || switched.has("password"))

        // Delete answers 204 with an empty body, and a later GET of the same id gives 404.
        assertEquals(204, http("DELETE", "$servers/$id").first)
        assertEquals(404, http("GET", "$servers/$id").first)
    }

    @Test
    fun `a server without credentials is refused, and only admins change servers`() {
        // A URL alone is refused with 400 and an error key.
        val (status, error) = http("POST", servers, """{"url":"$tc"}""")
        assertEquals(400, status)
        assertEquals("TeamcityServer.Credentials_Required", error["error"].asText())
        // The same body with credentials is still refused with 403 for the non-admin john.
        assertEquals(403, http("POST", servers, """{"url":"$tc","login":"a","password":"b"}""", "john:john").first)
    }

    @Test
    fun `the connection test passes for a reachable server with good credentials`() {
        // An errorMessage of null means the test passed.
        val (status, result) = http("POST", "admin/integrations/teamcityServerTest", """{"server":{"url":"$tc","useToken":true,"token":"tc-token"}}""")
        assertEquals(200, status)
        assertTrue(result["errorMessage"].isNull)
    }

    @Test
    fun `the connection test names what is wrong`() {
        // Returns only the errorMessage text of the test's response.
        fun error(server: String) = http("POST", "admin/integrations/teamcityServerTest", """{"server":$server}""").second["errorMessage"].asText()
        assertEquals("HTTP 401 Unauthorized", error("""{"url":"$tc","useToken":false,"login":"admin","password":"wrong"}"""))
        // A blank URL fails before any request is made.
        assertEquals("TeamcityRest.URL_and_credentials_should_be_defined", error("""{"url":" ","useToken":true,"token":"t"}"""))
        // A URL with no host is refused.
        assertEquals("TeamcityRest.Host_must_be_non-empty", error("""{"url":"file:/x","useToken":true,"token":"t"}"""))
        // Nothing listens on port 1, so only part of the socket error text is matched.
        assertTrue(error("""{"url":"http://127.0.0.1:1","useToken":true,"token":"t"}""").contains("Connection refused"))
        // A server with no credentials fails the request itself with 400, not through
        // errorMessage.
        assertEquals(400, http("POST", "admin/integrations/teamcityServerTest", """{"server":{"url":"$tc"}}""").first)
    }

    @Test
    fun `a server's projects are its non-archived TeamCity projects with their build configurations`() {
        val id = http("POST", servers, """{"url":"$tc","useToken":true,"token":"tc-token"}""").second["id"].asText()
        // Keyed by project id, so order does not matter.
        val projects = http("GET", "$servers/$id/projects").second.associateBy { it["id"].asText() }
        // Only these three ids are expected, which is the non-archived set the test's name refers
        // to.
        assertEquals(setOf("_Root", "Backend", "Backend_Api"), projects.keys)
        assertEquals("Backend", projects.getValue("Backend_Api")["parentProjectId"].asText())
        assertEquals("The REST API", projects.getValue("Backend_Api")["description"].asText())
        assertEquals(listOf("Build", "Tests"), projects.getValue("Backend_Api")["buildConfigs"].map { it["name"].asText() })
    }

    @Test
    fun `a changed password reaches the next use of the server, and a server that fails validation is refused`() {
        val id = http("POST", servers, """{"url":"$tc","useToken":false,"login":"admin","password":"secret"}""").second["id"].asText()
        assertEquals(200, http("GET", "$servers/$id/projects").first)
        // The password change must reach the next call, which depends on TeamcityServerListener
        // resetting the cached REST client.
        http("POST", "$servers/$id", """{"password":"wrong"}""")
        assertEquals(400, http("GET", "$servers/$id/projects").first)
        http("POST", "$servers/$id", """{"enabled":false,"password":"secret"}""")
        // A disabled server is refused with its own error key even with the right password.
        assertEquals("TeamcityRest.Teamcity_integration_is_disabled_for_this_server", http("GET", "$servers/$id/projects").second["error"].asText())
    }

    @Test
    fun `TeamCity up to 8_1 and newer give the same projects, changes and builds`() {
        val changes = listOf(Fixtures.change(1, "A"), Fixtures.change(2, "B"))
        val builds = listOf(Fixtures.build(1), Fixtures.build(2, changes = listOf(2), related = listOf("X-1")))
        // Builds a stub and a token client for each version; the zero timeouts become 300 seconds,
        // as the last test shows.
        val results = listOf(8, 2024).map { version ->
            val client = TeamcityRestClientImpl(url(Fixtures.teamcity(changes, builds, version)), null, null, "tc-token", 0, 0, null)
            assertTrue(client.validate().valid)
            // Collects, for each version, the project ids, the changes after id 1, and each
            // build's number, change comments and related issue ids.
            Triple(TeamcityRestDatabase(client).all().map { it.id }.toList(),
                client.getChangesSince("T", 1)!!.map { it.id to it.comment },
                client.getBuildsSince("T_Build", 0, true, true)!!.map { Triple(it.number, it.changes.changes.map { c -> c.comment }, it.relatedIssues.issueUsage.map { u -> u.issue.id }) })
        }
        // Both versions must give equal results.
        assertEquals(results[0], results[1])
        // Changes strictly after id 1 leave only change 2.
        assertEquals(listOf(2L to "B"), results[1].second)
        // An unknown revision in a known build type gives null.
        assertNull(TeamcityRestClientImpl(tc, null, null, "tc-token", 0, 0, null).getChange("Backend_Api_Build", "unknown"))
    }

    @Test
    fun `client timeouts outside 1 to 300 seconds become 300`() {
        // Reads the client's private resource field by reflection and returns its Jersey connect
        // and read timeouts, which are in milliseconds.
        fun timeouts(socket: Int, read: Int) = (TeamcityRestClientImpl::class.java.getDeclaredField("resource")
            .apply { isAccessible = true }.get(TeamcityRestClientImpl(tc, "a", "b", null, socket, read, null)) as WebTarget)
            .configuration.let { it.getProperty("jersey.config.client.connectTimeout") to it.getProperty("jersey.config.client.readTimeout") }
        // 0 and 301 both fall outside 1 to 300, so each becomes 300 s, or 300_000 ms.
        assertEquals(300_000 to 300_000, timeouts(0, 301))
        // 5 and 300 are in range and are kept, as 5_000 and 300_000 ms.
        assertEquals(5_000 to 300_000, timeouts(5, 300))
    }
}
