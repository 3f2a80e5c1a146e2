/*
 * Stores a TeamCity server connection as a VCS server entity. It fills in connection defaults when
 * the entity is created and refuses to flush it while no credential is set. It also reports
 * whether any property the connection depends on changed in the current transaction.
 */
package jetbrains.youtrack.integration.teamcity.persistence

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.integration.persistence.XdVcsServer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.util.hasChanges

@ApiDoc("\$ignore")
class XdTeamcityServer(entity: Entity) : XdVcsServer(entity) {
    companion object : XdNaturalEntityType<XdTeamcityServer>("TeamcityServer", LegacyStoreContainer) {
        const val TYPE = "TeamCity"
        const val MAX_TIMEOUT = 300
        /**
         * Defaults are assigned before init() runs, so a caller's init block overrides enabled or
         * either timeout, e.g. a readTimeOut of 60 replaces the default of 300.
         */
        override fun new(init: XdTeamcityServer.() -> Unit): XdTeamcityServer = super.new {
            enabled = true
            socketTimeOut = MAX_TIMEOUT
            readTimeOut = MAX_TIMEOUT
            init()
        }
    }

    override val integrationType = TYPE

    var socketTimeOut by xdIntProp()

    var readTimeOut by xdIntProp()

    var login by xdStringProp()

    var password by xdStringProp()

    var token by xdStringProp()

    override fun beforeFlush() {
        super.beforeFlush()
        // The check fails only when all three credentials are null or blank, so a token alone, or
        // a login alone, is enough to pass.
        if (login.isNullOrBlank() && password.isNullOrBlank() && token.isNullOrBlank()) {
            val msg = localizer.localizedMsg("TeamcityServer.Credentials_Required")
            throw ConstraintsValidationException(UserConstraintValidationException(msg, entity))
        }
    }

    /**
     * Returns true if the url, any credential or either timeout has pending changes; changes to
     * other properties, such as enabled, do not count.
     */
    fun shouldResetClient() =
        hasChanges(XdTeamcityServer::url) ||
        hasChanges(XdTeamcityServer::login) ||
        hasChanges(XdTeamcityServer::password) ||
        hasChanges(XdTeamcityServer::token) ||
        hasChanges(XdTeamcityServer::socketTimeOut) ||
        hasChanges(XdTeamcityServer::readTimeOut)
}
