/*
 * Singleton resource that holds a TeamCity server to test and an error message string.
 */
package jetbrains.youtrack.integration.teamcity.gap

import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.util.SingletonEntity

open class TeamCityServerTest : SingletonEntity() {

    var server: TeamcityServer by delegate()

    var errorMessage by string()

}
