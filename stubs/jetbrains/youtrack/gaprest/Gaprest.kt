// Stand-in for YouTrack's gap REST store access and singleton resources (jetbrains.youtrack.gaprest).
package jetbrains.youtrack.gaprest

import jetbrains.charisma.rest.GapJson
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import com.fasterxml.jackson.databind.JsonNode
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import kotlin.reflect.KClass

class TransientEntityStoreFacade {
    /**
     * queryEngine is this facade itself, and its queryGetAll gives a filled List rather than
     * Xodus' lazy EntityIterable.
     */
    val queryEngine = this

    fun queryGetAll(entityType: String): List<Entity> = TransientEntityStore.all().filter { it.getType() == entityType }
}

val transientEntityStore = TransientEntityStoreFacade()

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
abstract class YouTrackSingletonResource<T : DatabaseEntity>(private val type: KClass<T>) {
    abstract val value: TransientEntity

    @GET
    fun get(): T = transactional { XodusDatabase.wrap(type.java, value) }

    @POST
    fun update(body: JsonNode): T = transactional {
        get().also { it.updateFrom(GapJson.given(type.java, body)) }
    }
}
