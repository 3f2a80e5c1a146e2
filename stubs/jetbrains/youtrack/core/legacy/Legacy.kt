// Stand-in for YouTrack's legacy store access (jetbrains.youtrack.core.legacy): transactions on the in-memory store.
package jetbrains.youtrack.core.legacy

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession

object LegacyStoreContainer

fun <T> transactional(block: (TransientStoreSession) -> T): T = TransientEntityStore.transactional(block)
