/*
 * Converts a TeamCity REST build into the common build DTO. It copies the id, number, branches,
 * start time and build type, and reduces the status to successful or failed. It also merges issue
 * ids found in change comments with the issues TeamCity links to the build.
 */
package jetbrains.youtrack.integration.teamcity.dto

import jetbrains.buildServer.server.rest.data.Build
import jetbrains.youtrack.integration.service.ci.BuildStatus
import jetbrains.youtrack.integration.service.ci.BuildType
import jetbrains.youtrack.integration.service.ci.CommonBuildDTO
import jetbrains.youtrack.integration.service.toDatetime

class TeamcityBuildDTO(build: Build): CommonBuildDTO() {

    init {
        this.id = build.id
        this.number = build.number
        this.defaultBranch = build.defaultBranch
        this.branch = build.branchName
        this.start = build.startDate.toDatetime()
        // Only a status equal to success, ignoring case, counts as successful; any other value,
        // null included, becomes FAILED.
        this.status = if ("success".equals(build.status, ignoreCase = true)) BuildStatus.SUCCESSFUL else BuildStatus.FAILED
        // When the changes are missing, this gives an empty set rather than null.
        val issueFromChanges = build.changes?.changes?.flatMap { extractIssuesIds(it.comment) }?.toSet() ?: emptySet()
        val tcRelatedIssues = build.relatedIssues.issueUsage?.map { it.issue.id }?.toSet() ?: emptySet<String>()
        // Set union, so an issue found both ways is listed once.
        this.relatedIssues = issueFromChanges + tcRelatedIssues
        this.type = BuildType(build.buildType.id, build.buildType.name)
    }
}
