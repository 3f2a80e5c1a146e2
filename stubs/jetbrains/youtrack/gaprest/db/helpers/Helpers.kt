// Stand-in for YouTrack's gap link delegate (jetbrains.youtrack.gaprest.db.helpers): a to-one link of the stored
// entity, under the property's name, wrapped as the property's gap class.
package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.GapProperty
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class DirectedLink<V : DatabaseEntity?>(private val type: Class<*>) : ReadWriteProperty<DelegateProvider<*>, V> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: DelegateProvider<*>, property: KProperty<*>): V =
        (thisRef as DatabaseEntity).entity.getLink(property.name)?.let { XodusDatabase.wrap(type as Class<DatabaseEntity>, it) } as V

    override fun setValue(thisRef: DelegateProvider<*>, property: KProperty<*>, value: V) =
        (thisRef as DatabaseEntity).entity.setLink(property.name, value?.find()?.entity)
}

inline fun <reified V : DatabaseEntity?> directed() = GapProperty(DirectedLink<V>(V::class.java))
