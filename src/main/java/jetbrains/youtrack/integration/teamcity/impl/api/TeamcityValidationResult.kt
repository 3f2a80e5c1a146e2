/*
 * Pairs a validity flag with an optional error message, which is null by default.
 */
package jetbrains.youtrack.integration.teamcity.impl.api

data class TeamcityValidationResult(val valid: Boolean, val error: String? = null)
