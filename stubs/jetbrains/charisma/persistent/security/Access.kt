// Stand-in for YouTrack's access checks (jetbrains.charisma.persistent.security).
package jetbrains.charisma.persistent.security

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import javax.ws.rs.ForbiddenException

fun hasPermission(user: XdUser, permission: Permission) = security.hasPermission(user, permission)

fun assertAccess(granted: Boolean) {
    if (!granted) throw ForbiddenException("Access denied")
}
