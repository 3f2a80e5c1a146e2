// Stand-in for Xodus-DNQ's singleton entity types (kotlinx.dnq.singleton): get() creates the one entity on first use.
package kotlinx.dnq.singleton

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

/**
 * storeContainer is ignored in this stub, unlike Xodus-DNQ, where an entity type reaches its store
 * through it.
 */
abstract class XdSingletonEntityType<T : XdEntity>(override val entityType: String, storeContainer: Any? = null) : XdEntityType<T>() {
    init { register() }

    open fun T.initSingleton() {}

    fun get(): T = synchronized(this) { entities().firstOrNull() ?: new { initSingleton() } }
}
