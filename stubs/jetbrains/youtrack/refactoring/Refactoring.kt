// Stand-in for YouTrack's data migrations (jetbrains.youtrack.refactoring): the host applies each pending one at start;
// an applied one is recorded in the store by name and never runs again.
package jetbrains.youtrack.refactoring

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.transactional
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdRequiredStringProp
import mu.KLogging

class XdAppliedRefactoring(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAppliedRefactoring>("AppliedRefactoring")

    var name by xdRequiredStringProp()
}

abstract class XdRefactoring {
    abstract fun getName(): String
    abstract fun apply()

    fun isApplied() = !XdAppliedRefactoring.filter { it.name eq getName() }.isEmpty()

    fun markApplied() {
        XdAppliedRefactoring.new { name = getName() }
    }

    companion object : KLogging()
}

fun <T : XdEntity> XdQuery<T>.processInBatches(message: String, batch: Int, action: (T) -> Unit) {
    toList().chunked(batch).forEachIndexed { index, chunk ->
        transactional { chunk.forEach(action) }
        XdRefactoring.logger.info { message.format(index * batch + chunk.size) }
    }
}
