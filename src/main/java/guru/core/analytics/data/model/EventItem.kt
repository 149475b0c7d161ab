package guru.core.analytics.data.model

/**
 * [item] is an optional second name for the event, such as "success".
 */
data class EventItem(
    val eventName: String,
    val item: String? = null,
    val params: Map<String, Any> = emptyMap(),
    val ext: Map<String, Any> = emptyMap()
)
