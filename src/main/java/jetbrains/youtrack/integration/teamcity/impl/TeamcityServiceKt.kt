/*
 * Gives global access to the TeamCity service bean through ServiceLocator.
 */
@file:JvmName("TeamcityServiceKt")

package jetbrains.youtrack.integration.teamcity.impl

import jetbrains.springframework.configuration.runtime.ServiceLocator

val teamcityService: TeamcityService
    get() = ServiceLocator.getBean("teamCityService") as TeamcityService
