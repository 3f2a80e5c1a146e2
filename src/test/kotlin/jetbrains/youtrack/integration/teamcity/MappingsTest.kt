package jetbrains.youtrack.integration.teamcity

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.integration.teamcity.Fixtures.eventually
import jetbrains.youtrack.integration.teamcity.Fixtures.http
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityBranchAction
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.integration.teamcity.scheduling.TeamcityPullChangesScheduling
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// Jobs 4 and 5: the pull schedule and a project's mappings
class MappingsTest {
    /**
     * Relative to /api on the test host.
     */
    private val trigger = "admin/integrations/teamcityTrigger"

    @Test
    fun `a new cron expression reschedules pulling of every enabled server`() {
        val stub = Fixtures.teamcity(changes = listOf(Fixtures.change(1, "SCH-1 done")))
        val pulled = Fixtures.mapping(Fixtures.project("SCH"), Fixtures.server(stub))
        // The second server is disabled, so its mapping must stay at change id 0 while the first
        // mapping reaches 1.
        val disabled = Fixtures.mapping(Fixtures.project("SCD"), Fixtures.server(stub).also { transactional { _ -> it.enabled = false } })
        try {
            // Every second, so the first pull lands well inside eventually's 10 s.
            assertEquals("* * * * * ?", http("POST", trigger, """{"cronExpression":"* * * * * ?"}""").second["cronExpression"].asText())
            eventually { transactional { pulled.teamcityLastChangeId } == 1L }
            assertEquals(0L, transactional { disabled.teamcityLastChangeId })
            // Read by reflection to compare the future object itself, not its expression.
            val schedule = scheduled()
            // The same expression with surrounding spaces must keep the same future, which shows
            // no reschedule happened.
            http("POST", trigger, """{"cronExpression":"  * * * * * ?  "}""")
            assertTrue(schedule === scheduled())
            // A bad expression is refused with 400, and the stored one stays.
            assertEquals(400, http("POST", trigger, """{"cronExpression":"bad cron"}""").first)
            assertEquals("* * * * * ?", http("GET", trigger).second["cronExpression"].asText().trim())
            // Resetting to 0 and waiting for 1 again shows the schedule still runs after the
            // refused update.
            transactional { _ -> pulled.teamcityLastChangeId = 0 }
            eventually { transactional { pulled.teamcityLastChangeId } == 1L }
        } finally {
            // Restores the yearly expression so later tests are not pulled every second.
            http("POST", trigger, """{"cronExpression":"0 0 0 1 1 ?"}""")
        }
    }

    /**
     * Private field of the bean; identity is what the test compares.
     */
    private fun scheduled() = TeamcityPullChangesScheduling::class.java.getDeclaredField("scheduled")
        .apply { isAccessible = true }.get(Fixtures.host.context.getBean(TeamcityPullChangesScheduling::class.java))

    @Test
    fun `no server is pulled while the integration is disabled`() {
        val stub = Fixtures.teamcity(changes = listOf(Fixtures.change(1, "SDI-1 done")))
        val mapping = Fixtures.mapping(Fixtures.project("SDI"), Fixtures.server(stub))
        // Set before the cron change, and cleared in finally so later tests run with the
        // integration enabled.
        System.setProperty("jetbrains.youtrack.disableTeamcityIntegration", "true")
        try {
            http("POST", trigger, """{"cronExpression":"* * * * * ?"}""")
            // 2.5 s covers at least two runs of the every-second schedule.
            Thread.sleep(2500)
            assertEquals(0L, transactional { mapping.teamcityLastChangeId })
        } finally {
            System.clearProperty("jetbrains.youtrack.disableTeamcityIntegration")
            http("POST", trigger, """{"cronExpression":"0 0 0 1 1 ?"}""")
        }
    }

    @Test
    fun `a mapping is created, read, updated, pulled on asking for progress, reset and deleted`() {
        val stub = Fixtures.teamcity(changes = listOf(Fixtures.change(7, "MAP-1 done")))
        val project = Fixtures.project("MAP")
        Fixtures.project("MAO")
        // Server created through the API with a token; only its id is used in the mapping body.
        val server = http("POST", "admin/integrations/teamcityServers", """{"url":"${Fixtures.url(stub)}","useToken":true,"token":"tc-token"}""").second["id"].asText()
        val field = transactional { Fixtures.buildField(project).entity.toIdString() }
        val mappings = "admin/projects/MAP/teamcityChangesProcessors"
        val (status, created) = http("POST", mappings, """{"server":{"id":"$server"},
            "teamcity":{"project":{"id":"T","name":"T"},"buildType":{"id":"T_Build","name":"Build T"}},
            "defaultBranchActions":{"command":"Fixed in build {build}","buildField":{"id":"$field"},"processRelatedIssues":true,"addEachBuild":true},
            "featureBranchActions":{"command":"State Verified","query":"State: Fixed","processMatchingIssues":true},
            "changesProcessingOption":{"name":"ATTACH"}}""")
        assertEquals(200, status)
        val id = created["id"].asText()
        val read = http("GET", "$mappings/$id").second
        assertEquals("T_Build", read["teamcity"]["buildType"]["id"].asText())
        assertEquals("Build T", read["teamcity"]["buildType"]["name"].asText())
        assertEquals("T", read["teamcity"]["project"]["id"].asText())
        assertEquals("Fixed in build", read["defaultBranchActions"]["buildField"]["name"].asText())
        assertEquals("State: Fixed", read["featureBranchActions"]["query"].asText())
        assertEquals("ATTACH", read["changesProcessingOption"]["name"].asText())
        // Mappings are per project, so MAO's list stays empty.
        assertTrue(http("GET", "admin/projects/MAO/teamcityChangesProcessors").second.isEmpty)

        // A null featureBranchActions removes them. Default actions given only a command keep
        // their build field.
        val updated = http("POST", "$mappings/$id", """{"featureBranchActions":null,"defaultBranchActions":{"command":"State Fixed"},
            "changesProcessingOption":{"name":"DO_NOT_ATTACH"}}""").second
        assertTrue(updated["featureBranchActions"].isNull)
        assertEquals("State Fixed", updated["defaultBranchActions"]["command"].asText())
        assertEquals("Fixed in build", updated["defaultBranchActions"]["buildField"]["name"].asText())
        assertEquals("DO_NOT_ATTACH", updated["changesProcessingOption"]["name"].asText())
        // After the feature actions are removed, exactly one branch action is left for MAP.
        assertEquals(1, transactional { XdTeamcityBranchAction.toList().count { it.buildProcessor.project.shortName == "MAP" } })

        // Asking for progress triggers a pull; lastChangeId then becomes 7, the stub's only
        // change.
        http("POST", "$mappings/$id", """{"progress":{}}""")
        eventually { http("GET", "$mappings/$id").second["teamcity"]["lastChangeId"].asLong() == 7L }

        // A null lastBuild resets the change id to 0 and sets both taxidermy flags.
        http("POST", "$mappings/$id", """{"teamcity":{"lastBuild":null}}""")
        val processor = transactional { XdTeamcityChangeProcessor.toList().first { it.entity.toIdString() == id } }
        assertEquals(0L, transactional { processor.teamcityLastChangeId })
        assertTrue(transactional { processor.taxidermy && processor.buildTaxidermy })

        assertEquals(204, http("DELETE", "$mappings/$id").first)
        assertFalse(http("GET", mappings).second.any { it["id"].asText() == id })
        // After the delete, no branch action remains without a buildProcessor link.
        assertTrue(transactional { XdTeamcityBranchAction.toList().all { it.entity.getLink("buildProcessor") != null } })
    }
}
