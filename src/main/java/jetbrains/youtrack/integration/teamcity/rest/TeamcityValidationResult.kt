/*
 * The outcome of a validation: a validity flag plus an optional error text.
 */
package jetbrains.youtrack.integration.teamcity.rest

data class TeamcityValidationResult(val valid: Boolean, val error: String? = null)
