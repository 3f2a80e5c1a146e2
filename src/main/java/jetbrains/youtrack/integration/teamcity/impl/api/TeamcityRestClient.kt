/*
 * Declares the TeamCity REST operations the integration relies on, returning TeamCity's REST data
 * types. validate runs isSelfValid first and only then probes the server and the project list. Any
 * exception thrown by the probe becomes an invalid result that carries the exception's message.
 */
package jetbrains.youtrack.integration.teamcity.impl.api

import jetbrains.buildServer.server.rest.data.Build
import jetbrains.buildServer.server.rest.data.BuildType
import jetbrains.buildServer.server.rest.data.BuildTypeRef
import jetbrains.buildServer.server.rest.data.BuildTypes
import jetbrains.buildServer.server.rest.data.Builds
import jetbrains.buildServer.server.rest.data.Change
import jetbrains.buildServer.server.rest.data.Changes
import jetbrains.buildServer.server.rest.data.Project
import jetbrains.buildServer.server.rest.data.Server
import jetbrains.buildServer.server.rest.data.User
import jetbrains.buildServer.server.rest.data.UserRef
import mu.KLogging

interface TeamcityRestClient {
    fun getServer(): Server
    /**
     * The default empty list lets validate's probe pass for implementations that do not list
     * projects.
     */
    fun getProjectsList(): List<Project> = emptyList()

    fun getProject(projectId: String): Project

    fun getBuildTypes(projectId: String): BuildTypes

    fun getBuildType(buildTypeId: String): BuildType

    fun getBuildType(buildTypeRef: BuildTypeRef): BuildType

    fun getBuildsRefsSince(buildTypeId: String, successOnly: Boolean, defaultBranchOnly: Boolean, sinceBuildId: Long, completeObject: Boolean): Builds?

    fun getChange(changeId: Long): Change?

    fun getChange(changeRef: Change): Change?

    fun getChange(buildTypeId: String, revisionId: String): Change?

    fun getChangesSince(projectId: String, sinceChange: Long): List<Change>?

    fun getChangesSince(sinceChange: Long, start: Long, projectId: String?, buildTypeId: String?, completeObject: Boolean): Changes

    fun getBuildsSince(buildTypeId: String, sinceBuildId: Long, successfulOnly: Boolean, defaultBranchOnly: Boolean): List<Build>?

    fun getBuild(buildId: Long): Build?

    fun getUser(userRef: UserRef): User?

    fun validate(): TeamcityValidationResult {
        // Because the self-check runs first, a client that fails it never contacts the server.
        val selfValidationResult = isSelfValid()
        if (!selfValidationResult.valid) {
            return selfValidationResult
        }
        return try {
            // The results are discarded, because these calls only test whether communication
            // throws.
            getServer()
            getProjectsList()
            TeamcityValidationResult(valid = true)
        } catch (e: Exception) {
            logger.error("communication error with TC server", e)
            TeamcityValidationResult(valid = false, error = e.message)
        }
    }

    /**
     * By default every client counts as valid; implementations may override this check.
     */
    fun isSelfValid() = TeamcityValidationResult(valid = true)

    /**
     * The companion supplies the logger that validate uses for communication errors.
     */
    companion object : KLogging()
}
