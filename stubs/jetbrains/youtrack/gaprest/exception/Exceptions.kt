// Stand-in for YouTrack's gap request errors (jetbrains.youtrack.gaprest.exception): a bad request with a message key.
package jetbrains.youtrack.gaprest.exception

import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.api.l10n.localizer
import javax.ws.rs.BadRequestException
import kotlin.reflect.KProperty1

class LocalizedBadRequestException(key: String, vararg args: Any?) : BadRequestException(localizer.localizedMsg(key, *args))

/** Refuses a given entity that lacks [property]. */
fun <T : DelegateProvider<*>> T.require(property: KProperty1<T, *>) {
    if (!provides(property) || property.get(this) == null) throw LocalizedBadRequestException("Field_is_required", property.name)
}
