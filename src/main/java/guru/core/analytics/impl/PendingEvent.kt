/*
 * An event that waits, with its options, until the sink starts.
 */
package guru.core.analytics.impl

import android.os.SystemClock
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem

/**
 * An event delivered before the sink started; [at] is the elapsedRealtime when it was queued.
 */
class PendingEvent(val item: EventItem, val options: AnalyticsOptions) {
    /**
     * Elapsed realtime keeps counting through wall-clock changes, so how long an event waited
     * doesn't depend on the clock.
     */
    val at: Long = SystemClock.elapsedRealtime()
}
