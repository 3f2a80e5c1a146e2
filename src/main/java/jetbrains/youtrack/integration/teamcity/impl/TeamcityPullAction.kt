/*
 * Marker type for TeamCity pull actions; it adds no members to PullAction.
 */
package jetbrains.youtrack.integration.teamcity.impl

import jetbrains.youtrack.integration.service.pulling.PullAction

interface TeamcityPullAction : PullAction
