// Stand-in for YouTrack's user profile plug-ins (jetbrains.charisma.persistence.user.profile): the host serves each
// plug-in's profile under the plug-in's name.
package jetbrains.charisma.persistence.user.profile

import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.core.persistent.user.XdUser

interface UserProfile {
    val id: String
    fun updateFrom(that: Entity)
}

interface SecuredUserProfile : UserProfile {
    val user: XdUser
}

interface UserProfilePlugin {
    val name: String
    fun get(resource: User): UserProfile
}
