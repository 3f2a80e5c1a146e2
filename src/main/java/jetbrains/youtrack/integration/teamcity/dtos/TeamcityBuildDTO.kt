/*
 * Copies a TeamCity REST build into the shared build DTO fields inside the initializer, so every
 * field is set once at construction.
 */
package jetbrains.youtrack.integration.teamcity.dtos

import jetbrains.buildServer.server.rest.data.Build
import jetbrains.youtrack.integration.build.BuildStatus
import jetbrains.youtrack.integration.build.BuildType
import jetbrains.youtrack.integration.build.CommonBuildDTO
import jetbrains.youtrack.integration.vcs.toDatetime

class TeamcityBuildDTO(build: Build) : CommonBuildDTO() {
    init {
        id = build.id
        number = build.number
        defaultBranch = build.defaultBranch
        branch = build.branchName
        start = build.startDate.toDatetime()
        // The comparison ignores case, and any other status, including null, maps to FAILED.
        status = if ("success".equals(build.status, true)) BuildStatus.SUCCESSFUL else BuildStatus.FAILED
        val relatedIssuesSet = HashSet<String>()
        // A null relatedIssues or issueUsage leaves the set empty, and the set drops duplicate
        // issue ids.
        build.relatedIssues?.issueUsage?.forEach { relatedIssuesSet.add(it.issue.id)  }
        relatedIssues = relatedIssuesSet
        type = BuildType(build.buildType.id, build.buildType.name)
    }
}
