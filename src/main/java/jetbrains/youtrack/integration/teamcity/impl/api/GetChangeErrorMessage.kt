/*
 * Builds lazily, as a () -> String, the error text naming the revision and build type of a failed
 * TeamCity commit lookup.
 */
package jetbrains.youtrack.integration.teamcity.impl.api

internal class GetChangeErrorMessage(private val revisionId: String,
                                     private val buildTypeId: String) : () -> String {
    override fun invoke() = "Exception when getting a TeamCity commit $revisionId in build type $buildTypeId"
}
