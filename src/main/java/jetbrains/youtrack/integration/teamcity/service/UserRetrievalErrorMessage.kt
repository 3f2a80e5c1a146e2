/*
 * A function object that always returns one fixed user-retrieval error text.
 */
package jetbrains.youtrack.integration.teamcity.service

internal object UserRetrievalErrorMessage : () -> String {
    override fun invoke(): String {
        return "Error while retrieving user information from TeamCity"
    }
}
