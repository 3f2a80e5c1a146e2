// Stand-in for YouTrack's gap collection resources (jetbrains.gap.resource.components): GET answers the sequence.
package jetbrains.gap.resource.components

import javax.ws.rs.GET
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

interface SequenceGetter<T> {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun getAll(): Sequence<T>

    fun getElementResource(element: T): Any
}
