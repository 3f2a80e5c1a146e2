/*
 * Builds a VCS change DTO from a TeamCity REST change and the change processor that maps it, and
 * writes the change's numeric id onto new or existing change entities. The no-argument constructor
 * leaves mapping null. The full constructor fills the id, date, version, file count and comment.
 */
package jetbrains.youtrack.integration.teamcity.dto

import jetbrains.buildServer.server.rest.data.Change
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.toDatetime
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor

class TeamcityChangeDTO : CommonChangeDTO {
    private val mapping: XdTeamcityChangeProcessor?

    override fun createNewEntity(applyCommand: Boolean): XdVcsChange {
        val change = super.createNewEntity(applyCommand)
        // The id is held as a string and parsed back to Long here.
        change.id = id.toLong()
        return change
    }

    public override fun appendToExistingEntity(change: XdVcsChange) {
        // When this DTO has no id, the existing entity's id is left as it is.
        id?.let {
            change.id = it.toLong()
        }
    }

    constructor(): super() {
        mapping = null
    }

    constructor(issue: XdIssue?,
                        user: XdUser?,
                        noUserFoundReason: XdNoUserReason?,
                        change: Change,
                        mapping: XdTeamcityChangeProcessor
    ) : super(issue, mapping, user, noUserFoundReason, change.username) {

        this.mapping = mapping

        this.id = change.id.toString()
        this.date = change.date.toDatetime()
        this.version = change.displayVersion
        // A change with no file list counts as zero files.
        this.files = change.fileChanges?.files?.size ?: 0
        // A literal ${revision} placeholder in the comment is replaced with the display version,
        // or removed when the version is null. A null or empty comment becomes an empty string.
        comment = if (change.comment.isNullOrEmpty()) ""
                else change.comment.replace("\${revision}", version ?: "")
    }

}
