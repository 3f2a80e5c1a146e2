/*
 * Serves TeamCity projects as JSON, taking the database's sequence of projects and wrapping each
 * element in a ReadOnlyEntity.
 */
package jetbrains.youtrack.integration.teamcity.gap

import javax.ws.rs.Produces

import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.components.impl.ReadOnlyEntity

@Produces("application/json")
class TeamcityProjectSequenceResource(val database: TeamcityRestDatabase) : SequenceGetter<TeamcityProject> {

    override fun getAll(): Sequence<TeamcityProject> {
        return database.all()
    }

    override fun getElementResource(element: TeamcityProject): Any =
        ReadOnlyEntity(element)
}
