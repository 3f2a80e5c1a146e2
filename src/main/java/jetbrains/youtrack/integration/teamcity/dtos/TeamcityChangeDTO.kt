/*
 * Builds a VCS change DTO from a TeamCity REST change and writes its numeric id onto stored change
 * entities. The main constructor passes the issue, processor and user to the shared base and
 * copies the id, date, version, file count and comment. The no-arg constructor leaves mapping
 * null. The id is kept as a string and parsed back to Long when an entity is created or updated.
 */
package jetbrains.youtrack.integration.teamcity.dtos

import jetbrains.buildServer.server.rest.data.Change
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChange
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.toDatetime
import jetbrains.youtrack.persistent.XdIssue

class TeamcityChangeDTO : CommonChangeDTO {
    private val mapping: XdTeamcityChangeProcessor?

    constructor(
        issue: XdIssue?,
        user: XdUser?,
        noUserFoundReason: XdNoUserReason?,
        change: Change,
        mapping: XdTeamcityChangeProcessor
    ) : super(issue, mapping, user, noUserFoundReason, change.username) {
        this.mapping = mapping
        id = change.id.toString()
        this.date = change.date.toDatetime()
        version = change.displayVersion
        // A null fileChanges and a null files list both give a count of 0.
        files = if (change.fileChanges == null) 0 else change.fileChanges.files?.size ?: 0
        // "${revision}" placeholders in the commit comment are replaced with the display version
        comment = if (change.comment.isNullOrEmpty()) "" else change.comment.replace("\${revision}", version ?: "")
    }

    override fun createNewEntity(applyCommand: Boolean): XdVcsChange {
        val vcsChange = super.createNewEntity(applyCommand)
        // This needs id to be set and numeric. The main constructor sets it from change.id.
        vcsChange.id = id!!.toLong()
        return vcsChange
    }

    override fun appendToExistingEntity(change: XdVcsChange) {
        // Unlike creation, a null id leaves the entity's existing id unchanged.
        id?.let { change.id = it.toLong() }
    }

    constructor() : super() {
        mapping = null
    }
}
