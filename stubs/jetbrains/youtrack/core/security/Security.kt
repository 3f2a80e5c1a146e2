// Stand-in for YouTrack's security (jetbrains.youtrack.core.security): permissions, the guest, and the user that the
// current thread acts as (the signed-in user of a request, or an integration's user).
package jetbrains.youtrack.core.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.filter

enum class Permission { ADMIN_READ_APP, ADMIN_UPDATE_APP, UPDATE_PROJECT }

class Security {
    private val current = ThreadLocal<XdUser?>()

    val guest: Entity
        get() = (XdUser.filter { it.login eq "guest" }.firstOrNull() ?: XdUser.new { login = "guest" }).entity

    val user: XdUser? get() = current.get()

    fun <T> runAs(user: XdUser?, block: () -> T): T {
        val previous = current.get()
        current.set(user)
        try {
            return block()
        } finally {
            current.set(previous)
        }
    }

    fun enter(user: XdUser?) = current.set(user)

    fun hasPermission(user: XdUser, permission: Permission) =
        permission.name in user.permissions.orEmpty().split(',').map { it.trim() }
}

val security = Security()
