// Stand-in for Xodus-DNQ's entity model (kotlinx.dnq): typed entities over the in-memory store of
// jetbrains.exodus.database, their entity types, property and link delegates, written from the callers here.
package kotlinx.dnq

import jetbrains.exodus.database.FlushHandler
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.database.OldEntity
import jetbrains.exodus.database.TransientEntityImpl
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import java.lang.reflect.ParameterizedType
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

abstract class XdEntity(val entity: Entity) {
    open fun beforeFlush() {}
    open fun delete() = entity.delete()
    override fun equals(other: Any?) = other is XdEntity && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = "${javaClass.simpleName}(${entity.toIdString()})"
}

interface XdNaturalWrapper {
    fun naturalWrap(entity: Entity): XdEntity
}

interface XdModelPlugin {
    fun getTypeExtensions(): List<KProperty1<out XdEntity, *>>
}

/** The registry of entity types; the store asks it for beforeFlush and for the listeners. */
object XdModel : FlushHandler {
    val types = LinkedHashMap<String, XdEntityType<*>>()
    val extensions = mutableListOf<KProperty1<out XdEntity, *>>()
    val listeners = mutableListOf<(XdEntity, XdEntity) -> Unit>()
    val required = java.util.concurrent.ConcurrentHashMap<Class<*>, MutableSet<String>>()
    val cascades: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    init {
        TransientEntityStore.flushHandler = this
        TransientEntityStore.onDelete += { target ->
            TransientEntityStore.all().filter { owner -> cascades.any { target in owner.links[it].orEmpty() } }.forEach { it.delete() }
        }
    }

    fun wrap(entity: Entity): XdEntity = (types[entity.getType()] ?: error("Unknown entity type ${entity.getType()}")).wrap(entity)

    override fun beforeFlush(entity: TransientEntityImpl) {
        val xd = wrap(entity)
        required[xd.javaClass]?.firstOrNull { entity.getLink(it) == null }?.let {
            throw ConstraintsValidationException(UserConstraintValidationException("$it is required", entity))
        }
        xd.beforeFlush()
    }

    override fun updated(old: OldEntity, current: TransientEntityImpl) = listeners.forEach { it(wrap(old), wrap(current)) }
}

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> Entity.toXd(): T = XdModel.wrap(this) as T

abstract class XdEntityType<T : XdEntity> : XdQuery<T> {
    abstract val entityType: String

    @Suppress("UNCHECKED_CAST")
    val entityClass: Class<T> by lazy {
        var type: Class<*> = javaClass
        while (type.genericSuperclass !is ParameterizedType) type = type.superclass
        (type.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<T>
    }

    protected fun register() {
        XdModel.types[entityType] = this
    }

    @Suppress("UNCHECKED_CAST")
    open fun wrap(entity: Entity): T =
        (this as? XdNaturalWrapper)?.naturalWrap(entity) as T? ?: entityClass.getConstructor(Entity::class.java).newInstance(entity)

    open fun new(init: T.() -> Unit = {}): T = TransientEntityStore.transactional {
        wrap(TransientEntityStore.newEntity(entityType)).apply(init)
    }

    fun all(): XdQuery<T> = this

    fun newEntity(): T = new {}

    @Suppress("UNCHECKED_CAST")
    override fun entities(): Sequence<T> = TransientEntityStore.all().asSequence()
        .filter { XdModel.types[it.getType()]?.let { type -> entityClass.isAssignableFrom(type.entityClass) } ?: false }
        .map { XdModel.wrap(it) as T }
}

/**
 * storeContainer is ignored here and the type registers itself when constructed, so every type
 * shares the one in-memory store. Xodus-DNQ instead reaches the store through the container and
 * needs types registered in XdModel before use.
 */
abstract class XdNaturalEntityType<T : XdEntity>(override val entityType: String, storeContainer: Any? = null) : XdEntityType<T>() {
    init { register() }
}

open class XdEnumEntity(entity: Entity) : XdEntity(entity) {
    val name: String get() = entity.getProperty("name") as String
}

abstract class XdEnumEntityType<T : XdEnumEntity>(override val entityType: String, storeContainer: Any? = null) : XdEntityType<T>() {
    init { register() }

    fun enumField(init: T.() -> Unit) = EnumField(init)

    /** An enum value: its entity is made when the entity type is first used. */
    inner class EnumField(private val init: T.() -> Unit) : ReadOnlyProperty<Any, T> {
        operator fun provideDelegate(thisRef: Any, property: KProperty<*>) = also { getValue(thisRef, property) }

        override fun getValue(thisRef: Any, property: KProperty<*>): T = entities().firstOrNull { it.name == property.name } ?: new {
            entity.setProperty("name", property.name)
            init()
        }
    }
}

// property delegates: stored under the property's name unless a dbName is given

class XdProperty<R : XdEntity, T>(private val dbName: String?, private val default: T) : ReadWriteProperty<R, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T = thisRef.entity.getProperty(dbName ?: property.name) as T? ?: default
    override fun setValue(thisRef: R, property: KProperty<*>, value: T) = thisRef.entity.setProperty(dbName ?: property.name, value as Comparable<*>?)
}

fun <R : XdEntity> xdStringProp(dbName: String? = null) = XdProperty<R, String?>(dbName, null)
/**
 * An unset required string reads as an empty string here and is never checked at flush, since
 * beforeFlush checks only required links. Xodus-DNQ throws when such a property is read unset and
 * rejects the flush.
 */
fun <R : XdEntity> xdRequiredStringProp(dbName: String? = null) = XdProperty<R, String>(dbName, "")
fun <R : XdEntity> xdIntProp(dbName: String? = null) = XdProperty<R, Int>(dbName, 0)
fun <R : XdEntity> xdLongProp(dbName: String? = null) = XdProperty<R, Long>(dbName, 0L)
fun <R : XdEntity> xdNullableLongProp(dbName: String? = null) = XdProperty<R, Long?>(dbName, null)
fun <R : XdEntity> xdBooleanProp(dbName: String? = null) = XdProperty<R, Boolean>(dbName, false)

class XdLink<R : XdEntity, T : XdEntity?>(private val dbName: String?, private val required: Boolean,
                                           private val onTargetDelete: OnDeletePolicy) : ReadWriteProperty<R, T> {
    operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): XdLink<R, T> {
        if (required && thisRef != null) XdModel.required.computeIfAbsent(thisRef.javaClass) { java.util.concurrent.ConcurrentHashMap.newKeySet() }.add(dbName ?: property.name)
        if (onTargetDelete == OnDeletePolicy.CASCADE) XdModel.cascades.add(dbName ?: property.name)
        return this
    }

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T = thisRef.entity.getLink(dbName ?: property.name)?.toXd<XdEntity>() as T
    override fun setValue(thisRef: R, property: KProperty<*>, value: T) = thisRef.entity.setLink(dbName ?: property.name, value?.entity)
}

/**
 * onDelete and type are dropped and only a CASCADE onTargetDelete is recorded, so FAIL adds no
 * check. Xodus-DNQ fails the transaction when a FAIL link still points to a deleted entity.
 */
fun <R : XdEntity, T : XdEntity> xdLink0_1(type: XdEntityType<T>, dbName: String? = null,
    onDelete: OnDeletePolicy = OnDeletePolicy.FAIL, onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL) = XdLink<R, T?>(dbName, false, onTargetDelete)

fun <R : XdEntity, T : XdEntity> xdLink1(type: XdEntityType<T>, dbName: String? = null,
    onDelete: OnDeletePolicy = OnDeletePolicy.FAIL, onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL) = XdLink<R, T>(dbName, true, onTargetDelete)

fun <R : XdEntity, T : XdEntity> xdLink0_N(type: XdEntityType<T>, dbName: String? = null) = ReadOnlyProperty<R, XdMutableQuery<T>> { thisRef, property ->
    XdMutableQuery(thisRef.entity, dbName ?: property.name)
}
