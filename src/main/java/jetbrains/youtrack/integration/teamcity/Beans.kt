/*
 * Top-level getters that fetch the TeamCity build and change services and the outbound connection
 * manager from the service locator on every access, casting each to its type.
 */
package jetbrains.youtrack.integration.teamcity

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.integration.teamcity.impl.TeamcityBuildsService
import jetbrains.youtrack.integration.teamcity.impl.TeamcityChangesService
import jetbrains.youtrack.service.OutboundConnectionManager

val teamcityBuildsService: TeamcityBuildsService get() = ServiceLocator.getBean("teamcityBuildsService") as TeamcityBuildsService

val teamcityChangesService: TeamcityChangesService get() = ServiceLocator.getBean("teamcityChangesService") as TeamcityChangesService

val outboundConnectionManager: OutboundConnectionManager get() {
    val name = OutboundConnectionManager::class.java.simpleName
    // The bean name is the simple class name with its first letter lowercased, so
    // OutboundConnectionManager is looked up as outboundConnectionManager.
    return ServiceLocator.getBean(name.take(1).toLowerCase() + name.drop(1)) as OutboundConnectionManager
}
