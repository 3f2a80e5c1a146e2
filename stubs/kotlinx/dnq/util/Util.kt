// Stand-in for Xodus-DNQ's change tracking (kotlinx.dnq.util): compares a property with its value before the
// current transaction changed it.
package kotlinx.dnq.util

import jetbrains.exodus.database.OldEntity
import jetbrains.exodus.database.TransientEntityStore
import kotlinx.dnq.XdEntity
import kotlin.reflect.KProperty1

fun <R : XdEntity> R.hasChanges(property: KProperty1<R, *>): Boolean {
    val current = (entity as? OldEntity)?.current ?: entity
    val snapshot = TransientEntityStore.original(current) ?: return TransientEntityStore.session?.created?.contains(current) == true
    return snapshot.props[property.name] != current.getProperty(property.name)
}
