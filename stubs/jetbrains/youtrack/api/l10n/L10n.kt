// Stand-in for YouTrack's localizer (jetbrains.youtrack.api.l10n): answers the message key with its arguments.
package jetbrains.youtrack.api.l10n

object localizer {
    fun localizedMsg(key: String, vararg args: Any?): String =
        if (args.isEmpty()) key else key + args.joinToString(", ", " [", "]")
}

interface LocalizedUser {
    fun localize()
}
