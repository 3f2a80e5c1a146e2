// Stand-in for YouTrack's gap wiring (jetbrains.charisma.main): a gap entity's stored entity as its Xd class.
package jetbrains.charisma.main

import jetbrains.gap.resource.metadata.SecurityFilter
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlin.properties.ReadOnlyProperty

fun <T : XdEntity> entityDelegate() = ReadOnlyProperty<DatabaseEntity, T> { thisRef, _ -> thisRef.entity.toXd() }

fun noopSecurityFilter() = SecurityFilter()

object gapStoreProvider
