// Stand-in for YouTrack's read-only element resource (jetbrains.gap.resource.components.impl).
package jetbrains.gap.resource.components.impl

import javax.ws.rs.GET
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

class ReadOnlyEntity(private val element: Any) {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get() = element
}
