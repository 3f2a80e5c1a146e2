/*
 * Runs TeamcityService.pull on a server, as each scheduled firing does, and then checks what a
 * pull stores: changes attached to issues, with the commands they name; builds added to the build
 * field, with the actions of their branch applied; the TeamCity names copied onto the mapping; and
 * errors recorded on the mapping. Each test builds its own stub from Fixtures.change and
 * Fixtures.build records and its own project, so the counters it checks start at zero.
 */
package jetbrains.youtrack.integration.teamcity

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.teamcity.Fixtures.build
import jetbrains.youtrack.integration.teamcity.Fixtures.change
import jetbrains.youtrack.integration.teamcity.Fixtures.issue
import jetbrains.youtrack.integration.teamcity.Fixtures.service
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityBranchAction
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangesProcessingOption
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityServer
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityUser
import jetbrains.youtrack.integration.teamcity.persistence.branch
import jetbrains.youtrack.integration.teamcity.persistence.buildId
import jetbrains.youtrack.integration.teamcity.persistence.buildTypeId
import jetbrains.youtrack.integration.teamcity.persistence.server
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// Jobs 6-8: pulling changes, builds and names, as the schedule pulls a server
class PullTest {
    /**
     * Scans all stored changes and keeps those whose processor is this mapping.
     */
    private fun changesOf(mapping: XdTeamcityChangeProcessor) = transactional { XdVcsChange.toList().filter { it.processor == mapping } }

    /**
     * A pull covers the mapping's whole server, not just the one mapping.
     */
    private fun pull(mapping: XdTeamcityChangeProcessor) = service.pull(transactional { mapping.server as XdTeamcityServer })

    @Test
    fun `changes are attached to the issues their comments name, with the command after #ID applied, once`() {
        // \${revision} stays literal in the comment and comes back as the change's version, v1;
        // the "#CHG-2" prefix makes the rest, "State Fixed", a command on CHG-2.
        val stub = Fixtures.teamcity(changes = listOf(change(1, "CHG-1 fixed in \${revision}"), change(2, "#CHG-2 State Fixed")))
        val mapping = Fixtures.mapping(Fixtures.project("CHG"), Fixtures.server(stub))
        pull(mapping)
        val changes = changesOf(mapping)
        assertEquals(listOf("CHG-1 fixed in v1", "#CHG-2 State Fixed"), changes.map { transactional { _ -> it.comment } })
        assertEquals(listOf(1, 1), changes.map { transactional { _ -> it.files } })
        // The default author, TeamCity user 2, resolves to YouTrack user john.
        assertEquals("john", transactional { changes[0].user?.login })
        assertTrue(transactional { changes[0].issues.toList() == listOf(issue("CHG-1")) })
        assertEquals("Fixed", transactional { issue("CHG-2").fieldValue("State") })
        // The id of the last change read is stored, so the next pull starts after it.
        assertEquals(2L, transactional { mapping.teamcityLastChangeId })

        // With taxidermy set, the next pull adds no duplicate changes, and the flag is cleared
        // afterwards.
        transactional { mapping.taxidermy = true }
        pull(mapping)
        assertEquals(2, changesOf(mapping).size)
        assertFalse(transactional { mapping.taxidermy })

        // Looks a change up by its version string, and an unknown version gives null.
        assertEquals("v2", service.tryFindChange(mapping, "v2")?.version)
        assertNull(service.tryFindChange(mapping, "unknown"))
    }

    @Test
    fun `the processing option decides what is attached and where commands apply`() {
        val stub = Fixtures.teamcity()
        val mapping = Fixtures.mapping(Fixtures.project("OPT"), Fixtures.server(stub))
        Fixtures.project("OTH")
        val inside = issue("OPT-1")
        val outside = issue("OTH-1")
        // Returns, in order, whether the change is attached to an issue inside the project,
        // whether commands apply inside it, and whether they apply to an issue of another project.
        fun rules(option: XdTeamcityChangesProcessingOption) = transactional {
            mapping.changesProcessingOption = option
            listOf(service.shouldAttachChange(inside, mapping), service.shouldApplyCommand(inside, mapping), service.shouldApplyCommand(outside, mapping))
        }
        // Only the attach flag is checked for DO_NOT_ATTACH.
        assertFalse(rules(XdTeamcityChangesProcessingOption.DO_NOT_ATTACH)[0])
        assertEquals(listOf(true, false, false), rules(XdTeamcityChangesProcessingOption.ATTACH))
        assertEquals(listOf(true, true, false), rules(XdTeamcityChangesProcessingOption.ATTACH_AND_APPLY_COMMANDS))
        assertEquals(listOf(true, true, true), rules(XdTeamcityChangesProcessingOption.ATTACH_AND_APPLY_COMMANDS_TO_ALL_PROJECTS))
    }

    @Test
    fun `a change without a YouTrack author says why`() {
        // No userId, then TeamCity users 99, 3, 4 and 5; the assertion below pairs these five
        // authors, in order, with the five reasons.
        val stub = Fixtures.teamcity(changes = listOf(change(1, "WHY-1", null), change(2, "WHY-1", 99), change(3, "WHY-1", 3),
            change(4, "WHY-1", 4), change(5, "WHY-1", 5)))
        val mapping = Fixtures.mapping(Fixtures.project("WHY"), Fixtures.server(stub))
        pull(mapping)
        assertEquals(listOf("TEAMCITY_NO_USER_INFO_PROVIDED", "TEAMCITY_ERROR_RETRIEVING_USER", "TEAMCITY_NO_EMAIL_FOR_THAT_USER",
            "TEAMCITY_NO_USER_IN_YOUTRACK_BY_EMAIL", "TEAMCITY_USER_IS_NOT_UNIQUE_BY_EMAIL"),
            changesOf(mapping).map { transactional { _ -> it.noUserReason?.name } })
    }

    @Test
    fun `new builds are added to the build field and their issues get the command as the TeamCity user`() {
        // Build 2 carries change 1, whose comment names BLD-1, and names BLD-2 as related, build 3
        // failed, and build 4 is on a feature branch naming BLD-3.
        val stub = Fixtures.teamcity(changes = listOf(change(1, "BLD-1 done")), builds = listOf(build(1), build(2, changes = listOf(1), related = listOf("BLD-2")),
            build(3, status = "FAILURE", related = listOf("BLD-3")), build(4, branch = "feature", related = listOf("BLD-3"))))
        val project = Fixtures.project("BLD")
        val server = Fixtures.server(stub)
        // The feature branch actions set no build field, only the command "State Verified".
        val mapping = Fixtures.mapping(project, server) {
            val processor = this
            featureBranchActions = XdTeamcityBranchAction.new {
                buildProcessor = processor
                command = "State Verified"
                processRelatedIssues = true
            }
        }
        pull(mapping)
        val builds = transactional { Fixtures.buildField(project).builds.map { listOf(it.name, it.server == server, it.buildId, it.buildTypeId, it.branch) } }
        // Of the four builds, only build 2 is added to the field, on branch "main".
        assertEquals(listOf(listOf("2", true, "2", "T_Build", "main")), builds)
        // BLD-1 gets build 2 through its change, BLD-2 as a related issue, and BLD-3 gets none,
        // since build 3 failed and build 4's actions set no build field.
        assertEquals(listOf("2", "2", null), (1..3).map { n -> transactional { issue("BLD-$n").fieldValue("Fixed in build") } })
        // BLD-3 gets the command of the feature branch actions from build 4.
        assertEquals("Verified", transactional { issue("BLD-3").fieldValue("State") })
        // The counters still move up to build 4, though builds 3 and 4 were not added to the
        // field.
        assertEquals(4L to "4", transactional { mapping.teamcityLastBuildId to mapping.teamcityLastBuildNumber })
        // Commands from builds run as a service user whose login starts with teamcity_user_.
        assertTrue(transactional { XdTeamcityUser.get().login.startsWith("teamcity_user_") })

        // With buildTaxidermy set, a second pull leaves the field with one build, and the flag is
        // cleared afterwards.
        transactional { mapping.buildTaxidermy = true }
        pull(mapping)
        assertEquals(1, transactional { Fixtures.buildField(project).builds.size })
        assertFalse(transactional { mapping.buildTaxidermy })

        val noBuilds = Fixtures.mapping(Fixtures.project("BLE"), Fixtures.server(Fixtures.teamcity()))
        pull(noBuilds)
        // A server without builds records no error, and teamcityLastBuildAssembled is -1.
        assertEquals(null to -1L, transactional { noBuilds.lastError to noBuilds.teamcityLastBuildAssembled })
    }

    @Test
    fun `a failed build is processed only when red builds are, and no feature branch build without feature actions`() {
        val stub = Fixtures.teamcity(builds = listOf(build(1), build(2, status = "FAILURE", related = listOf("RED-1")), build(3, branch = "f", related = listOf("RED-2"))))
        // processRedBuilds on the default actions lets failed build 2 in, and the mapping has no
        // feature branch actions.
        val red = Fixtures.mapping(Fixtures.project("RED"), Fixtures.server(stub)) { defaultBranchActions.processRedBuilds = true }
        pull(red)
        assertEquals("2", transactional { issue("RED-1").fieldValue("Fixed in build") })
        assertNull(transactional { issue("RED-2").fieldValue("Fixed in build") })
        // The last build id is 2, not 3, so the feature branch build is not counted here, unlike
        // build 4 in the test above, whose mapping has feature actions.
        assertEquals(2L, transactional { red.teamcityLastBuildId })
    }

    @Test
    fun `each pull copies the TeamCity project's full name and the build type's name`() {
        val mapping = Fixtures.mapping(Fixtures.project("NAM"), Fixtures.server(Fixtures.teamcity()))
        pull(mapping)
        // The project's full name is its path from the root, joined with " > ".
        assertEquals("<Root project> > Backend > T" to "Build T", transactional { mapping.teamcityProjectName to mapping.teamcityBuildTypeName })
    }

    @Test
    fun `a TeamCity failure is logged on the mapping, and a server that fails validation pulls nothing`() {
        val stub = Fixtures.teamcity(changes = listOf(change(1, "ERR-1")), builds = listOf(build(1), build(2)))
        // Only the project id is wrong, and the build type id is still valid.
        val broken = Fixtures.mapping(Fixtures.project("ERR"), Fixtures.server(stub)) { teamcityProjectId = "Unknown" }
        pull(broken)
        // Syncing the names fails with a 404, and the failure is stored as the mapping's
        // lastError.
        assertEquals("Failed to synchronize names: HTTP 404 Not Found", transactional { broken.lastError })
        // Builds are pulled despite the error, up to build 2.
        assertEquals(2L, transactional { broken.teamcityLastBuildId })

        // The same stub with a wrong password fails validation, so nothing is pulled and both
        // counters stay at 0.
        val refused = Fixtures.mapping(Fixtures.project("REF"), Fixtures.server(stub, password = "wrong"))
        pull(refused)
        assertEquals(0L to 0L, transactional { refused.teamcityLastChangeId to refused.teamcityLastBuildId })
    }
}
