/*
 * Defines the single system super user that stands for TeamCity. It is created once with a random
 * login, a random password and a localized full name. localize() sets that name both at creation
 * and whenever it is called later through LocalizedUser.
 */
package jetbrains.youtrack.integration.teamcity.persistence

import java.util.Random
import java.util.UUID

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.LocalizedUser
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiJsIgnore
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdSuperUser
import kotlinx.dnq.XdNaturalWrapper
import kotlinx.dnq.singleton.XdSingletonEntityType

@ApiClass
@ApiJsIgnore
class XdTeamcityUser(entity: Entity) : XdSuperUser(entity), LocalizedUser {
    /**
     * Always true, so this account is flagged as a system user and not a regular one.
     */
    override val isSystem: Boolean
        get() = true

    companion object : XdSingletonEntityType<XdTeamcityUser>("TeamcityUser", LegacyStoreContainer), XdNaturalWrapper {
        private const val LOGIN_PREFIX = "teamcity_user_"

        override fun XdTeamcityUser.initSingleton() {
            XdSuperUser.doInit(this)
            // login gets a random numeric suffix
            login = "$LOGIN_PREFIX${Math.abs(Random().nextInt())}"
            // The password is a fresh random UUID string each time the singleton is created.
            password = UUID.randomUUID().toString()
            // localize() runs last, so fullName is set after doInit and the credentials.
            localize()
        }

        /**
         * Each raw entity is wrapped directly as an XdTeamcityUser.
         */
        override fun naturalWrap(entity: Entity): XdTeamcityUser {
            return XdTeamcityUser(entity)
        }
    }

    /**
     * Only fullName is changed; login and password stay as they are.
     */
    override fun localize() {
        fullName = localizer.localizedMsg("TeamcityUser.JetBrains_TeamCity")
    }
}
