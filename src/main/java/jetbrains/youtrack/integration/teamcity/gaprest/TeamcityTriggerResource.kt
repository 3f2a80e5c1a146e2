/*
 * Serves the single build-server settings record at admin/integrations/teamcityTrigger as a
 * singleton resource typed by TeamcityServerSettings.
 */
package jetbrains.youtrack.integration.teamcity.gaprest

import javax.ws.rs.Path
import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.gaprest.YouTrackSingletonResource
import jetbrains.youtrack.integration.persistence.XdBuildServerSettings

@Path("admin/integrations/teamcityTrigger")
class TeamcityTriggerResource : YouTrackSingletonResource<TeamcityServerSettings>(TeamcityServerSettings::class) {
    /**
     * The cast throws if the stored entity is not a TransientEntity.
     */
    val value: TransientEntity
        get() = XdBuildServerSettings.get().entity as TransientEntity
}
