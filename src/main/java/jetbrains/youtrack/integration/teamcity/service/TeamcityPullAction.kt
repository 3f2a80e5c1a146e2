/*
 * Groups TeamCity pull actions under the general PullAction type.
 */
package jetbrains.youtrack.integration.teamcity.service

import jetbrains.youtrack.integration.vcs.PullAction

interface TeamcityPullAction : PullAction
