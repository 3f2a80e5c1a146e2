/*
 * Resolves the TeamcityService bean by name on every access.
 */
package jetbrains.youtrack.integration.teamcity.service

import jetbrains.springframework.configuration.runtime.ServiceLocator

val teamcityService get() = ServiceLocator.getBean("teamCityService") as TeamcityService
