// Stand-in for YouTrack's stored SSL keys (jetbrains.youtrack.core.ssl); a key gives the JDK's default SSL context.
package jetbrains.youtrack.core.ssl

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import javax.net.ssl.SSLContext

class XdStorageEntry(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdStorageEntry>("StorageEntry")
}

fun createSSLContext(entry: XdStorageEntry?): SSLContext = SSLContext.getDefault()
