/*
 * Supplies a fixed error text through a no-argument function object.
 */
package jetbrains.youtrack.integration.teamcity.impl.api

object CommunicationErrorMessage : () -> String {
    override fun invoke() = "Error while communicating with TeamCity"
}
