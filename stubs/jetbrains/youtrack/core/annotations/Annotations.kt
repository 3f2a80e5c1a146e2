// Stand-in for YouTrack's API documentation markers (jetbrains.youtrack.core.annotations).
package jetbrains.youtrack.core.annotations

annotation class ApiDoc(val value: String)
annotation class ApiClass
annotation class ApiJsIgnore
