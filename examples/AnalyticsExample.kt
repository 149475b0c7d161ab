/*
 * Drives the analytics library end to end against a local collector. It initializes with no upload
 * delay, sets one user property and logs two events. It then keeps forcing uploads until the
 * collector has seen level_end or 30 seconds pass. use closes the collector when the run ends.
 */
package examples

import guru.collector.Collector
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.impl.EventSink
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the analytics library against the collector replacement, logs a few events and prints
 * what the collector received. Run: mvn -q test -Dtest=AnalyticsExample
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsExample {
    @Test
    fun run() = Collector().use { collector ->
        val analytics = GuruAnalytics.INSTANCE
        analytics.initialize(RuntimeEnvironment.getApplication(), collector.baseUrl, startUploadDelayInSecond = 0)
        // The property goes in before the events, because the last print reads it back from the
        // level_end event's properties.
        EventSink.deliverProperty("level", "3")
        analytics.logEvent("level_start", mapOf("level" to 3))
        analytics.logEvent("level_end", mapOf("level" to 3, "score" to 120), AnalyticsOptions(0))
        val end = System.currentTimeMillis() + 30_000
        // forceUpload answers false until the engine has started, so the loop retries every 500 ms
        // instead of relying on a single call.
        while ("level_end" !in collector.names() && System.currentTimeMillis() < end) {
            analytics.forceUpload("example")
            Thread.sleep(500)
        }
        println("Collector received: ${collector.names()}")
        val levelEnd = collector.events.last { it["event"].asString == "level_end" }
        println("User property level on level_end: ${levelEnd["properties"].asJsonObject["level"]}")
    }
}
