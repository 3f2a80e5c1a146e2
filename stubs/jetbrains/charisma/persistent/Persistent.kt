// Stand-in for YouTrack's session helpers (jetbrains.charisma.persistent): the signed-in user, the background
// executor and the notification settings; and the REST entity of a project.
package jetbrains.charisma.persistent

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.toXd
import java.util.concurrent.Executors

val loggedInUser: XdUser get() = security.user ?: security.guest.toXd()

object quartzThreadExecutor {
    private val executor = Executors.newCachedThreadPool()

    fun executeNonTransactional(block: () -> Unit) {
        executor.execute(block)
    }
}

object xdNotificationsConfig {
    var baseUrl = "http://127.0.0.1/"
}

open class Project : DatabaseEntity() {
    override val xdEntity: XdProject get() = entity.toXd()
}
