/*
 * Holds one TeamCity mapping and how far its sync has got. It stores the required project and
 * build type ids, their display names, and markers for the last change and the last build read. It
 * also links to the branch actions and the processing option. reset() zeroes the markers and
 * raises both taxidermy flags, while setLastBuild and updateLastChangeId move the markers forward
 * as changes and builds are read.
 */
package jetbrains.youtrack.integration.teamcity.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.service.ci.CommonBuildDTO
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

// Maps a YouTrack project to a TeamCity project and build configuration
class XdTeamcityChangeProcessor(entity: Entity) : XdVcsChangeProcessor(entity) {
    companion object : XdNaturalEntityType<XdTeamcityChangeProcessor>("TeamcityChangeProcessor", LegacyStoreContainer)

    var teamcityProjectId by xdRequiredStringProp()
    var teamcityProjectName by xdStringProp()
    var teamcityBuildTypeId by xdRequiredStringProp()
    var teamcityBuildTypeName by xdStringProp()
    var teamcityLastChangeId by xdLongProp()
    var teamcityLastBuildId by xdLongProp()
    var teamcityLastBuildAssembled by xdLongProp()
    var teamcityLastBuildNumber by xdStringProp()
    var buildTaxidermy by xdBooleanProp()
    /**
     * xdLink1 makes the default branch actions mandatory, while the feature branch actions and the
     * processing option may be left null.
     */
    var defaultBranchActions by xdLink1(XdTeamcityBranchAction)
    var featureBranchActions by xdLink0_1(XdTeamcityBranchAction)
    var changesProcessingOption by xdLink0_1(XdTeamcityChangesProcessingOption)

    // processing starts from scratch: all changes and builds are read again, without applying commands
    fun reset() {
        teamcityLastChangeId = 0
        teamcityLastBuildId = 0
        teamcityLastBuildAssembled = 0
        teamcityLastBuildNumber = null
        taxidermy = true
        buildTaxidermy = true
    }

    fun setLastBuild(build: CommonBuildDTO, updateAssembled: Boolean) {
        teamcityLastBuildId = build.id
        teamcityLastBuildNumber = build.number
        if (updateAssembled) {
            // A build with no start time stores 0, the same value reset() writes, so the marker
            // falls back to its initial state rather than keeping an older time.
            teamcityLastBuildAssembled = build.start ?: 0L
        }
    }

    fun updateLastChangeId(id: String) {
        // maxOf keeps the marker from going back when changes arrive out of order: with 120
        // stored, id "95" leaves 120 and "130" sets 130. A non-numeric id makes toLong throw
        // NumberFormatException before anything is written.
        teamcityLastChangeId = maxOf(teamcityLastChangeId, id.toLong())
    }
}
