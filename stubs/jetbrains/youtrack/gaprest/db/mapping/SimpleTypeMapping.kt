// Stand-in for YouTrack's mapping of an entity type to its gap class (jetbrains.youtrack.gaprest.db.mapping).
package jetbrains.youtrack.gaprest.db.mapping

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEntityType

class SimpleTypeMapping(val xdType: XdEntityType<*>, val type: Class<out DatabaseEntity>) {
    fun wrap(entity: Entity): DatabaseEntity = XodusDatabase.wrap(type, entity)
}
