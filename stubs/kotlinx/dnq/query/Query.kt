// Stand-in for Xodus-DNQ's queries (kotlinx.dnq.query): queries are sequences over the in-memory store, and a filter
// evaluates its clause on each entity.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

interface XdQuery<out T : XdEntity> {
    fun entities(): Sequence<T>
}

class XdSearchingNode(val matches: Boolean)

object FilteringContext {
    infix fun <T> T.eq(value: T) = XdSearchingNode(this == value)
    @JvmName("eqValues")
    fun <T> eq(a: T, b: T) = XdSearchingNode(a == b)
}

/**
 * The clause runs on each entity in memory here, so any Kotlin expression can decide a match.
 * Xodus-DNQ instead translates the clause into a query on the store.
 */
fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> XdSearchingNode): XdQuery<T> {
    val source = this
    return object : XdQuery<T> {
        override fun entities() = source.entities().filter { FilteringContext.clause(it).matches }
    }
}

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = entities()
fun <T : XdEntity> XdQuery<T>.toList(): List<T> = entities().toList()
fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = entities().firstOrNull()
fun <T : XdEntity> XdQuery<T>.isEmpty(): Boolean = entities().none()

/** The to-many link [name] of [owner]. */
class XdMutableQuery<T : XdEntity>(private val owner: Entity, private val name: String) : XdQuery<T> {
    override fun entities() = owner.getLinks(name).asSequence().map { it.toXd<T>() }
    fun add(value: T) = owner.addLink(name, value.entity)
    fun remove(value: T) = owner.deleteLink(name, value.entity)
    fun clear() = owner.getLinks(name).forEach { owner.deleteLink(name, it) }
}

fun <T : XdEntity> XdMutableQuery<T>.addAll(values: XdQuery<T>) = values.entities().toList().forEach { add(it) }
