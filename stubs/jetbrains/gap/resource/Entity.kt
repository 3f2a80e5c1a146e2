// Stand-in for YouTrack's gap REST entities (jetbrains.gap.resource): an entity either wraps a stored entity or holds
// the values given in a request's JSON; `provides` tells which values were given.
package jetbrains.gap.resource

import jetbrains.gap.resource.metadata.DelegateProvider
import kotlin.reflect.KMutableProperty1

abstract class Entity : DelegateProvider<Entity>() {
    open val id: String get() = values["id"] as String? ?: ""

    open fun delete() {}
}

/** Marks a JAX-RS resource of the given entity type. */
interface Resource<T : Entity>

/** Copies a property from [that] to [target] when [that] gives it. */
@Suppress("UNCHECKED_CAST")
fun <T : Any, V> apply(target: T, that: Entity, property: KMutableProperty1<T, V>) {
    if (that.provides(property)) property.set(target, if (that.given) that.values[property.name] as V else property.get(that as T))
}

fun <T : Entity, V> T.apply(that: Entity, property: KMutableProperty1<T, V>) = apply(this, that, property)
