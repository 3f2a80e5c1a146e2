// Stand-in for YouTrack's build notification settings (jetbrains.youtrack.integration.notifications) on a profile.
package jetbrains.youtrack.integration.notifications

import jetbrains.youtrack.persistent.XdUserProfile
import kotlinx.dnq.xdBooleanProp

var XdUserProfile.fixInBuildNotificationsEnabled by xdBooleanProp()
var XdUserProfile.isCCCNotificationsEnabled by xdBooleanProp()
