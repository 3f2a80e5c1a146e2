// Stand-in for YouTrack's users and groups (jetbrains.youtrack.core.persistent.user): login, e-mail, permissions.
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdUserProfile
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

open class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUser>("User")

    open val isSystem: Boolean get() = false
    var login by xdRequiredStringProp()
    var password by xdStringProp()
    var fullName by xdStringProp()
    var email by xdStringProp()
    /**
     * Here a comma-separated string of Permission names, which Security.hasPermission splits, in
     * place of YouTrack's role-based grants.
     */
    var permissions by xdStringProp()
    var profile by xdLink0_1(XdUserProfile)
    val groups by xdLink0_N(XdUserGroup)
}

class XdUserGroup(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserGroup>("UserGroup")

    var name by xdRequiredStringProp()
}
