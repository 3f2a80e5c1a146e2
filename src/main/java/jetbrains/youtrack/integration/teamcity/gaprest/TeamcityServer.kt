/*
 * Maps a TeamCity server connection, stored as an XdTeamcityServer entity, onto a REST entity that
 * carries login, token, password and timeout fields. The token and password can be written through
 * JSON but are never serialized back. updateFrom merges an incoming entity, choosing token or
 * login/password authentication.
 */
package jetbrains.youtrack.integration.teamcity.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.integration.gaprest.VcsServer
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityServer
import kotlinx.dnq.toXd
import kotlin.reflect.KClass

open class TeamcityServer : VcsServer<TeamcityChangesProcessor>() {
    override fun getXdEntity() = this.entity.toXd<XdTeamcityServer>()
    fun changesProcessorClass(): KClass<TeamcityChangesProcessor> = TeamcityChangesProcessor::class
    final override fun changesProcessorType(): XdTeamcityChangeProcessor.Companion = XdTeamcityChangeProcessor

    var login by string().filter(securityFilter)

    /**
     * Write-only in JSON: the getter is ignored and the setter is exposed, so clients can submit a
     * token but never read it.
     */
    @get:JsonIgnore
    @set:JsonProperty
    var token by string().filter(securityFilter)

    /**
     * Derived from the stored token, not from a client field; null, empty or whitespace-only
     * tokens all yield false.
     */
    open val useToken by readOnlyDelegate { !xdEntity.token.isNullOrBlank() }

    @get:JsonIgnore
    @set:JsonProperty
    var password by string()

    var socketTimeOut by integer().filter(securityFilter)

    var readTimeOut by integer().filter(securityFilter)

    /**
     * When the incoming entity supplies useToken, the other mode's credentials are cleared. For
     * example, useToken=true nulls login and password and copies token. Without useToken, only
     * login and password are copied and the token is left unchanged.
     */
    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        if (that is TeamcityServer && that.provides(TeamcityServer::useToken)) {
            if (that.useToken) {
                login = null
                password = null
                apply(that, TeamcityServer::token)
            } else {
                token = null
                apply(that, TeamcityServer::login)
                apply(that, TeamcityServer::password)
            }
        } else {
            apply(that, TeamcityServer::login)
            apply(that, TeamcityServer::password)
        }
        // Timeouts are copied whatever the authentication mode.
        listOf(TeamcityServer::socketTimeOut,
                TeamcityServer::readTimeOut
        ).forEach { apply(that, it) }
    }
}
