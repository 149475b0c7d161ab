package guru.core.analytics.data.db.model

/**
 * [at] is when the event happened, in epoch ms; [id] is the row id once stored.
 */
data class EventEntity(
    val event: String,
    val json: String,
    val at: Long,
    val priority: Int,
    val id: Long = 0
)
