// Stand-in for YouTrack's marker of beans local to one YouTrack instance (jetbrains.youtrack.api.webr).
package jetbrains.youtrack.api.webr

annotation class LocalScoped
