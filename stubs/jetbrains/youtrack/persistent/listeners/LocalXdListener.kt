// Stand-in for YouTrack's entity listeners (jetbrains.youtrack.persistent.listeners): the host calls updatedSync with
// the entity as it was and as it is when a transaction that changed it commits.
package jetbrains.youtrack.persistent.listeners

import kotlinx.dnq.XdEntity
import java.lang.reflect.ParameterizedType

abstract class LocalXdListener<T : XdEntity> {
    @Suppress("UNCHECKED_CAST")
    val entityClass: Class<T> get() = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<T>

    open fun updatedSync(old: T, current: T) {}
}
