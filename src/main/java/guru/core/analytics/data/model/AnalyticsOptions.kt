/*
 * Carries the priority an event is logged with; the default is 10.
 */
package guru.core.analytics.data.model

/**
 * Priority 0 forces an upload right after the event is stored.
 */
data class AnalyticsOptions(val priority: Int = DEFAULT_PRIORITY) {
    companion object {
        const val DEFAULT_PRIORITY = 10
    }
}
