/*
 * Keeps named marks on the elapsed-realtime clock so callers can ask how long ago a mark was
 * recorded or how far apart two marks are. A name that was never recorded counts as the current
 * time.
 */
package guru.core.analytics.impl

import android.os.SystemClock

data object AnchorAt {

    @JvmStatic
    private val anchorAtMap = mutableMapOf(
        PREDICTED_LAUNCHED to SystemClock.elapsedRealtime() - 2000
    )

    fun recordAt(name: String) {
        this.anchorAtMap[name] = SystemClock.elapsedRealtime()
    }

    fun elapsedAt(name: String): Long {
        val now = SystemClock.elapsedRealtime()
        val at = anchorAtMap[name] ?: now
        return now - at
    }

    fun diffAt(begin: String, end: String): Long {
        val now = SystemClock.elapsedRealtime()
        val endAt = anchorAtMap[end] ?: now
        // If only end is unrecorded, the result is now minus begin. For example, begin at 1000 and
        // now at 1500 gives 500.
        val beginAt = anchorAtMap[begin] ?: now
        return endAt - beginAt
    }

    const val SDK_INIT = "SDK_INIT"
    const val SESSION_START = "SESSION_START"
    const val SDK_INIT_COMPLETED = "SDK_INIT_COMPLETED"
    private const val PREDICTED_LAUNCHED = "PREDICTED_LAUNCHED"
}
