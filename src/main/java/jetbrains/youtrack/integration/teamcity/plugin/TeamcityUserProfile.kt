/*
 * Exposes a user profile entity as a resource carrying two build-notification flags and lets a
 * client update them. Each flag is read and written through the entity converted to XdUserProfile
 * on every access, so this object keeps no copy of the values. A null profile makes both flags
 * read false and drops writes, and the user falls back to the guest. updateFrom checks the owning
 * user before touching any flag.
 */
package jetbrains.youtrack.integration.teamcity.plugin

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistence.user.profile.SecuredUserProfile
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.integration.notifications.fixInBuildNotificationsEnabled
import jetbrains.youtrack.integration.notifications.isCCCNotificationsEnabled
import jetbrains.youtrack.persistent.XdUserProfile
import kotlin.reflect.KProperty
import kotlinx.dnq.toXd

open class TeamcityUserProfile(@get:JsonIgnore val profile: Entity? = null) : DelegateProvider<TeamcityUserProfile>(), SecuredUserProfile {

    /**
     * Throws a NullPointerException when profile is null, unlike the other members, which tolerate
     * a missing profile.
     */
    override val id: String
        get() = profile!!.toIdString()

    var fixInBuildNotificationsEnabled: Boolean by delegate {
        object : PropertyDelegate<TeamcityUserProfile, Boolean>() {
            override fun getValue(thisRef: TeamcityUserProfile, property: KProperty<*>): Boolean {
                // Reads false when profile is null or the conversion yields null.
                return profile?.toXd<XdUserProfile>()?.fixInBuildNotificationsEnabled ?: false
            }

            override fun setValue(thisRef: TeamcityUserProfile, property: KProperty<*>, value: Boolean) {
                // Without a profile the value is discarded silently rather than failing.
                profile?.toXd<XdUserProfile>()?.let { it.fixInBuildNotificationsEnabled = value }
            }
        }
    }

    var isCCCNotificationsEnabled: Boolean by delegate {
        object : PropertyDelegate<TeamcityUserProfile, Boolean>() {
            override fun getValue(thisRef: TeamcityUserProfile, property: KProperty<*>): Boolean {
                return profile?.toXd<XdUserProfile>()?.isCCCNotificationsEnabled ?: false
            }

            override fun setValue(thisRef: TeamcityUserProfile, property: KProperty<*>, value: Boolean) {
                profile?.toXd<XdUserProfile>()?.let { it.isCCCNotificationsEnabled = value }
            }
        }
    }

    @get:JsonIgnore
    override val user: XdUser
        get() = (profile?.getLink("user") ?: security.guest).toXd()

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        // the guest's profile is read-only
        if (user.entity == security.guest) {
            throw LocalizedBadRequestException("UserProfile.cant_update_immutable_profile")
        }
        // Only these two properties are passed to apply, in this order; nothing else from that is
        // read here.
        apply(this, that, TeamcityUserProfile::isCCCNotificationsEnabled)
        apply(this, that, TeamcityUserProfile::fixInBuildNotificationsEnabled)
    }
}
