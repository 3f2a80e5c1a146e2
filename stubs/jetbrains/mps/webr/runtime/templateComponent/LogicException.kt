// Stand-in for YouTrack's user-facing error (jetbrains.mps.webr.runtime.templateComponent).
package jetbrains.mps.webr.runtime.templateComponent

class LogicException(message: String?) : RuntimeException(message)
