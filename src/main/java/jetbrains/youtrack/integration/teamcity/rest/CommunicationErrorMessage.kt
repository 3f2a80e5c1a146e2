/*
 * A singleton function that returns the fixed text for TeamCity communication failures.
 */
package jetbrains.youtrack.integration.teamcity.rest

object CommunicationErrorMessage : () -> String {
    override fun invoke(): String {
        return "Error while communicating with TeamCity"
    }
}
