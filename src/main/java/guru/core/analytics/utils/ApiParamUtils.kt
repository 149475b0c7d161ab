/*
 * Builds the upload body by joining stored JSON texts without parsing them again: two events give
 * {"events":[a,b]}, and none gives {"events":[]}.
 */
package guru.core.analytics.utils

import guru.core.analytics.data.db.model.EventEntity

object ApiParamUtils {
    /**
     * The upload body: {"events": [the stored JSON of each event]}.
     */
    fun generateApiParam(events: List<EventEntity>): String =
        events.joinToString(",", "{\"events\":[", "]}") { it.json }
}
