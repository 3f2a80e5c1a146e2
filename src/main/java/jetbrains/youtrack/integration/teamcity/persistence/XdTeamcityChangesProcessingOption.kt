/*
 * Defines a persisted enum entity type with four values, stored as entities named
 * TeamcityChangesProcessingOption in the legacy store.
 */
package jetbrains.youtrack.integration.teamcity.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType

class XdTeamcityChangesProcessingOption(entity: Entity) : XdEnumEntity(entity) {
    /**
     * The companion is also the entity type, so values are read as
     * XdTeamcityChangesProcessingOption.ATTACH and similar.
     */
    companion object : XdEnumEntityType<XdTeamcityChangesProcessingOption>("TeamcityChangesProcessingOption", LegacyStoreContainer) {
        val DO_NOT_ATTACH by XdTeamcityChangesProcessingOption.enumField { }
        val ATTACH by XdTeamcityChangesProcessingOption.enumField { }
        val ATTACH_AND_APPLY_COMMANDS by XdTeamcityChangesProcessingOption.enumField { }
        val ATTACH_AND_APPLY_COMMANDS_TO_ALL_PROJECTS by XdTeamcityChangesProcessingOption.enumField { }
    }
}
