/*
 * Wraps a resolved pair as a function that returns only its second element, the nullable no-user
 * reason.
 */
package jetbrains.youtrack.integration.teamcity.service

import jetbrains.youtrack.integration.persistence.XdNoUserReason

internal class ResolvedNoUserReason(private val resolve: Pair<*, XdNoUserReason?>) : () -> XdNoUserReason? {
    override fun invoke(): XdNoUserReason? {
        return resolve.second
    }
}
