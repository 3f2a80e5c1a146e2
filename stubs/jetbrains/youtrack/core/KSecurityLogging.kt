// Stand-in for YouTrack's logging base (jetbrains.youtrack.core) with a second logger for security events.
package jetbrains.youtrack.core

import mu.KLogging
import mu.KotlinLogging

open class KSecurityLogging : KLogging() {
    val securityLogger = KotlinLogging.logger("security")
}
