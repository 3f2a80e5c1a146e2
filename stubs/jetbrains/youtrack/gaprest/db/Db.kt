// Stand-in for YouTrack's gap entities over the store (jetbrains.youtrack.gaprest.db): a DatabaseEntity wraps a stored
// entity; XodusDatabase wraps a stored entity as a given gap class.
package jetbrains.youtrack.gaprest.db

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.youtrack.gaprest.TransientEntityStoreFacade
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import javax.ws.rs.NotFoundException
import jetbrains.exodus.entitystore.Entity as StoredEntity

abstract class DatabaseEntity : jetbrains.gap.resource.Entity() {
    @get:JsonIgnore
    lateinit var entity: StoredEntity

    @get:JsonIgnore
    val isStored: Boolean get() = ::entity.isInitialized

    @get:JsonIgnore
    open val xdEntity: XdEntity get() = entity.toXd()

    override val id: String get() = if (isStored) entity.toIdString() else super.id

    override fun delete() = xdEntity.delete()

    override fun equals(other: Any?) = other is DatabaseEntity && isStored && other.isStored && other.entity == entity
    override fun hashCode() = if (isStored) entity.hashCode() else super.hashCode()
}

object XodusDatabase {
    fun <T : DatabaseEntity> wrap(type: Class<T>, entity: StoredEntity): T =
        type.getDeclaredConstructor().newInstance().also { it.entity = entity }
}

fun TransientEntityStoreFacade.find(type: Class<out DatabaseEntity>, id: String): DatabaseEntity? =
    XodusDatabase.wrap(type, TransientEntityStore.find(id) ?: throw NotFoundException("No entity $id"))
