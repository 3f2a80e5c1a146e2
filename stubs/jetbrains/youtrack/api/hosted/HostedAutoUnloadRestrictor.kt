// Stand-in for YouTrack's hosted auto-unload hook (jetbrains.youtrack.api.hosted).
package jetbrains.youtrack.api.hosted

interface HostedAutoUnloadRestrictor {
    fun canAutoUnload(): Boolean
}
