// Stand-in for YouTrack's application facts (jetbrains.youtrack.config).
package jetbrains.youtrack.config

object centralManager {
    val applicationName = "YouTrack"
    val appicationVersion = "stand-in"
    val appicationBuild = "0"
}
