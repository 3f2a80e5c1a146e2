/*
 * Drives the plugin through hooks that YouTrack runs on its own events: building links for builds
 * and changes, the teamcity user profile over REST, project cloning, build field replacement, the
 * hosted auto-unload check, and a refactoring run at start-up. Each test makes its own projects,
 * stubs and mappings through Fixtures and checks the results inside transactions or through REST
 * responses.
 */
package jetbrains.youtrack.integration.teamcity

import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.plugin.BuildDecorator
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.teamcity.Fixtures.http
import jetbrains.youtrack.integration.teamcity.impl.TeamcityVcsUrlProvider
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityBranchAction
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangesProcessingOption
import jetbrains.youtrack.integration.teamcity.persistence.buildId
import jetbrains.youtrack.integration.teamcity.persistence.server
import jetbrains.youtrack.integration.teamcity.refactoring.RefactoringIntroduceChangesProcessingOption
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// Jobs 9-14: the parts that YouTrack calls on its own events
class PluginPartsTest {
    /**
     * Filters by the project entity, so only that project's mappings come back.
     */
    private fun mappingsOf(project: XdProject) = transactional { XdTeamcityChangeProcessor.filter { it.project eq project }.toList() }

    @Test
    fun `a build links to its TeamCity page while its server is enabled, a change to its modification`() {
        val stub = Fixtures.teamcity()
        val server = Fixtures.server(stub)
        val project = Fixtures.project("LNK")
        val build = transactional {
            XdBuild.new {
                name = "42"
                field = Fixtures.buildField(project)
                this.server = server
                buildId = "1042"
            }
        }
        // The decorator is fetched by its bean name and cast to BuildDecorator.
        val links = Fixtures.host.context.getBean("buildSupport") as BuildDecorator
        // The link is the server URL plus viewLog.html?buildId= and the build's stored buildId.
        assertEquals("${Fixtures.url(stub)}/viewLog.html?buildId=1042", transactional { links.getBuildLink(build) })
        transactional { server.enabled = false }
        // Once its server is disabled, the build gets no link at all.
        assertNull(transactional { links.getBuildLink(build) })
        val change = transactional { XdVcsChange.new { id = 7 } }
        // The change's id, 7, becomes modId=7 in a URL relative to the server.
        assertEquals("viewModification.html?modId=7&tab=vcsModificationFiles",
            transactional { TeamcityVcsUrlProvider.relativeVcsURL(Fixtures.mapping(project, server), change) })
    }

    @Test
    fun `a user reads and sets the notification settings of the teamcity profile, the guest's is read-only`() {
        val profile = "users/john/profiles/teamcity"
        // john sets both flags on his own profile, and the response carries the stored values.
        val set = http("POST", profile, """{"fixInBuildNotificationsEnabled":true,"isCCCNotificationsEnabled":true}""", "john:john").second
        assertTrue(set["fixInBuildNotificationsEnabled"].asBoolean() && set["isCCCNotificationsEnabled"].asBoolean())
        // This update leaves fixInBuildNotificationsEnabled out, and the next read shows it still
        // true, so a partial body changes only the fields it names.
        http("POST", profile, """{"isCCCNotificationsEnabled":false}""", "john:john")
        val read = http("GET", profile, user = "john:john").second
        assertTrue(read["fixInBuildNotificationsEnabled"].asBoolean())
        assertFalse(read["isCCCNotificationsEnabled"].asBoolean())
        // Sent as admin, yet the guest's profile is refused with 400 and an error key.
        val (status, error) = http("POST", "users/guest/profiles/teamcity", """{"isCCCNotificationsEnabled":true}""")
        assertEquals(400 to "UserProfile.cant_update_immutable_profile", status to error["error"].asText())
    }

    @Test
    fun `a cloned project gets disabled copies of the mappings with actions on its own build field`() {
        val project = Fixtures.project("CLN")
        val server = Fixtures.server(Fixtures.teamcity())
        Fixtures.mapping(project, server)
        // The second mapping differs from the first in its option and in its feature branch
        // actions, which sit on the original project's build field.
        Fixtures.mapping(project, server) {
            val processor = this
            changesProcessingOption = XdTeamcityChangesProcessingOption.ATTACH
            featureBranchActions = XdTeamcityBranchAction.new {
                buildProcessor = processor
                buildField = defaultBranchActions.buildField
                command = "State Verified"
            }
        }
        // Clones CLN into a new project CLC.
        assertEquals(200, http("POST", "admin/projects/CLN/clone", """{"shortName":"CLC"}""").first)
        val clone = transactional { XdProject.findByShortName("CLC")!! }
        val copies = mappingsOf(clone).map { copy ->
            transactional {
                // Each copy's default actions must point at the clone's own build field, not at
                // CLN's.
                assertEquals(Fixtures.buildField(clone), copy.defaultBranchActions.buildField)
                listOf(copy.enabled, copy.server == server, copy.teamcityBuildTypeId, copy.changesProcessingOption?.name,
                    copy.featureBranchActions?.let { it.command to (it.buildField == Fixtures.buildField(clone)) })
            }
        }
        // Compared as a set, since the order of the copies is not fixed; both copies are disabled
        // but keep the same server, and the first has no feature actions, so its entry is null.
        assertEquals(setOf(listOf(false, true, "T_Build", "ATTACH_AND_APPLY_COMMANDS", null),
            listOf(false, true, "T_Build", "ATTACH", "State Verified" to true)), copies.toSet())
    }

    @Test
    fun `replacing a build field points the branch actions at the new field`() {
        val project = Fixtures.project("RPL")
        val mapping = Fixtures.mapping(project, Fixtures.server(Fixtures.teamcity()))
        // %20 encodes the space in the field name, and the field is replaced by one named
        // "Released in".
        assertEquals(200, http("POST", "admin/projects/RPL/fields/Fixed%20in%20build/replace", """{"name":"Released in"}""").first)
        // The mapping made before the replacement now names the new field.
        assertEquals("Released in", transactional { mapping.defaultBranchActions.buildField?.name })
    }

    @Test
    fun `the hosted instance may unload only while no mapping is enabled`() {
        // Mappings from other tests live in the same host, so every enabled one is switched off
        // first and switched back on in finally.
        val enabled = transactional { XdTeamcityChangeProcessor.toList().filter { it.enabled }.onEach { it.enabled = false } }
        try {
            assertTrue(http("GET", "admin/hosted/autoUnload").second["canAutoUnload"].asBoolean())
            // A single enabled mapping is enough to make canAutoUnload false.
            Fixtures.mapping(Fixtures.project("UNL"), Fixtures.server(Fixtures.teamcity()))
            assertFalse(http("GET", "admin/hosted/autoUnload").second["canAutoUnload"].asBoolean())
        } finally {
            transactional { enabled.forEach { it.enabled = true } }
        }
    }

    @Test
    fun `on start every stored mapping got the processing option once`() {
        // OPS and its mapping come from the seed in Fixtures.
        val ops = mappingsOf(transactional { XdProject.findByShortName("OPS")!! })
        assertEquals(listOf("ATTACH_AND_APPLY_COMMANDS"), ops.map { transactional { _ -> it.changesProcessingOption?.name } })
        // The refactoring must report itself as applied, so it would not run again on the next
        // start.
        assertTrue(transactional { RefactoringIntroduceChangesProcessingOption().isApplied() })
    }
}
