/*
 * Maps a TeamCity server connection onto its stored XdTeamcityServer entity for the REST layer,
 * pairing it with TeamcityChangesProcessor and its persistence type. Credentials are either a
 * token or a login/password pair; updateFrom keeps that choice exclusive when copying from an
 * incoming entity, then copies both timeouts.
 */
package jetbrains.youtrack.integration.teamcity.gap

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.integration.gap.VcsServer
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityChangeProcessor
import jetbrains.youtrack.integration.teamcity.persistence.XdTeamcityServer
import kotlin.reflect.KClass

open class TeamcityServer : VcsServer<TeamcityChangesProcessor>() {
    override val xdEntity: XdTeamcityServer by entityDelegate()

    fun changesProcessorClass(): KClass<TeamcityChangesProcessor> = TeamcityChangesProcessor::class

    final override fun changesProcessorType(): XdTeamcityChangeProcessor.Companion = XdTeamcityChangeProcessor.Companion

    var login by string().filter(securityFilter)

    /**
     * Jackson skips the getter but uses the setter, so clients can write the token yet it never
     * appears in output; password below works the same way.
     */
    @get:JsonIgnore
    @set:JsonProperty
    var token by string().filter(securityFilter)

    // A token is in use when the stored entity has a non-blank one
    open val useToken: Boolean by readOnlyDelegate { !xdEntity.token.isNullOrBlank() }

    @get:JsonIgnore
    @set:JsonProperty
    var password by string()

    var socketTimeOut by integer().filter(securityFilter)

    var readTimeOut by integer().filter(securityFilter)

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // Token and login/password credentials exclude each other
        if (that is TeamcityServer && that.provides(TeamcityServer::useToken)) {
            // Example: an incoming useToken of true clears login and password and copies the
            // token; false clears the token and copies login and password.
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
            // When the incoming entity does not provide useToken, login and password are copied
            // and the stored token stays unchanged.
            apply(that, TeamcityServer::login)
            apply(that, TeamcityServer::password)
        }
        listOf(TeamcityServer::socketTimeOut, TeamcityServer::readTimeOut).forEach { property ->
            apply(that, property)
        }
    }
}
