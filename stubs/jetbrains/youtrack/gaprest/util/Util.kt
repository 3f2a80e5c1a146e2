// Stand-in for YouTrack's gap helpers (jetbrains.youtrack.gaprest.util): entities with one fixed id, and a value read
// from the given entity or else from the stored entity with its id.
package jetbrains.youtrack.gaprest.util

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import kotlin.reflect.KProperty1

abstract class SingletonEntity : Entity() {
    override val id: String get() = javaClass.simpleName
}

fun <T : DatabaseEntity> T.getFromPojoOrFind(property: KProperty1<T, *>, required: Boolean): Any? {
    val value = if (provides(property)) property.get(this) else if (id.isNotEmpty()) property.get(find()) else null
    if (required && value == null) throw LocalizedBadRequestException("Field_is_required", property.name)
    return value
}
