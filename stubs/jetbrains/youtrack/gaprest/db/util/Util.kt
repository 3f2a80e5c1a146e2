// Stand-in for YouTrack's gap helpers (jetbrains.youtrack.gaprest.db.util): enum entities, and given entities
// resolved to stored ones by id (or, for enum entities, by name).
package jetbrains.youtrack.gaprest.db.util

import jetbrains.charisma.rest.GapJson
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdEnumEntity
import javax.ws.rs.NotFoundException
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.memberProperties
import kotlin.reflect.KClass

abstract class EnumXdEntity : DatabaseEntity() {
    open val name: String get() = if (isStored) (xdEntity as XdEnumEntity).name else values["name"] as String
}

/** The stored entity that a given entity names by id, or by name for an enum entity; a stored one itself. */
@Suppress("UNCHECKED_CAST")
fun <T : DatabaseEntity> T.find(): T {
    if (isStored) return this
    val stored = TransientEntityStore.find(id) ?: (values["name"] as String?)?.let { name ->
        val xdClass = this::class.memberProperties.first { it.name == "xdEntity" }.returnType.classifier as KClass<*>
        (xdClass.companionObjectInstance as XdEntityType<*>).entities().firstOrNull { (it as? XdEnumEntity)?.name == name }?.entity
    } ?: throw NotFoundException("No entity $id")
    return XodusDatabase.wrap(GapJson.declaredClass(javaClass) as Class<T>, stored)
}

/** Sets a link of this stored entity to the stored entity that [that] gives for it. */
fun <T : DatabaseEntity, V : DatabaseEntity?> T.applyLink(that: Entity, property: KMutableProperty1<T, V>) {
    if (!that.provides(property)) return
    @Suppress("UNCHECKED_CAST")
    property.set(this, (if (that.given) that.values[property.name] else property.get(that as T)) as V)
}
