// Stand-in for YouTrack's VCS change entities (jetbrains.youtrack.integration.persistence.vcs).
package jetbrains.youtrack.integration.persistence.vcs

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdStringProp

class XdVcsChange(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdVcsChange>("VcsChange")

    var id by xdLongProp()
    var version by xdStringProp()
    var comment by xdStringProp()
    var date by xdNullableLongProp()
    var files by xdIntProp()
    var userName by xdStringProp()
    var user by xdLink0_1(XdUser)
    var noUserReason by xdLink0_1(XdNoUserReason)
    var processor by xdLink0_1(XdVcsChangeProcessor)
    val issues by xdLink0_N(XdIssue)
}

class XdPullRequest(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPullRequest>("PullRequest")
}
