// Stand-in for YouTrack's gap property delegates (jetbrains.gap.resource.metadata). Each delegate answers first the
// value given in JSON (or set on an entity that is not stored), then the stored entity's, then its default.
package jetbrains.gap.resource.metadata

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class DelegateProvider<T> {
    @get:JsonIgnore
    val values = LinkedHashMap<String, Any?>()

    /** True when this entity was read from a request's JSON. */
    @get:JsonIgnore
    var given = false

    fun provides(property: KProperty<*>) = !given || values.containsKey(property.name)

    open fun updateFrom(that: Entity) {}
}

class SecurityFilter

abstract class PropertyDelegate<R, V> : ReadWriteProperty<R, V>

class LinkMetaData(val name: String?, val factory: Any, val filter: SecurityFilter)

abstract class LinkDelegate<R, V>(val metaData: LinkMetaData) : PropertyDelegate<R, V?>() {
    fun name(property: KProperty<*>) = property.name
}

/** Given or locally set values first, then [fallback]. */
open class GapProperty<V>(private val fallback: ReadWriteProperty<DelegateProvider<*>, V>) : ReadWriteProperty<DelegateProvider<*>, V> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: DelegateProvider<*>, property: KProperty<*>): V =
        if (thisRef.values.containsKey(property.name)) thisRef.values[property.name] as V else fallback.getValue(thisRef, property)

    override fun setValue(thisRef: DelegateProvider<*>, property: KProperty<*>, value: V) =
        if (thisRef.given) thisRef.values[property.name] = value else fallback.setValue(thisRef, property, value)

    fun filter(filter: SecurityFilter) = this
}

/** A primitive stored under the property's name, [default] when not stored. */
class StoredProperty<V>(private val default: () -> V) : ReadWriteProperty<DelegateProvider<*>, V> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: DelegateProvider<*>, property: KProperty<*>): V =
        (thisRef as? DatabaseEntity)?.takeIf { it.isStored }?.entity?.getProperty(property.name) as V? ?: default()

    override fun setValue(thisRef: DelegateProvider<*>, property: KProperty<*>, value: V) =
        if (thisRef is DatabaseEntity && thisRef.isStored) thisRef.entity.setProperty(property.name, value as Comparable<*>?)
        else thisRef.values[property.name] = value
}

@Suppress("UNCHECKED_CAST")
fun <V> delegate(): GapProperty<V> = GapProperty(StoredProperty { null as V })

@Suppress("UNCHECKED_CAST")
fun <R, V> delegate(factory: () -> PropertyDelegate<R, V>): ReadWriteProperty<R, V> =
    GapProperty(factory() as ReadWriteProperty<DelegateProvider<*>, V>) as ReadWriteProperty<R, V>

@Suppress("UNCHECKED_CAST")
fun <R, V> nullableDelegate(factory: () -> LinkDelegate<R, V>): ReadWriteProperty<R, V?> =
    GapProperty(factory() as ReadWriteProperty<DelegateProvider<*>, V?>) as ReadWriteProperty<R, V?>

fun <V> readOnlyDelegate(getter: () -> V) = ReadOnlyProperty<DelegateProvider<*>, V> { thisRef, property ->
    @Suppress("UNCHECKED_CAST")
    if (thisRef.values.containsKey(property.name)) thisRef.values[property.name] as V else getter()
}

fun string() = GapProperty(StoredProperty<String?> { null })
fun string_required(default: () -> String?) = GapProperty(StoredProperty { default() ?: "" })
fun integer() = GapProperty(StoredProperty { 0 })
fun boolean() = GapProperty(StoredProperty { false })
