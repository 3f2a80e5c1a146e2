/*
 * A function object that, when invoked, formats an error text naming the given revision and build
 * type.
 */
package jetbrains.youtrack.integration.teamcity.rest

internal class GetChangeErrorMessage(
        private val revisionId: String,
        private val buildTypeId: String
) : () -> String {
    override fun invoke(): String = "Exception when getting a TeamCity commit $revisionId in build type $buildTypeId"
}
