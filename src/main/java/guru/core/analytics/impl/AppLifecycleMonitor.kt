/*
 * Watches the whole process lifecycle and turns foreground changes into analytics notifications
 * and foreground timing. initialize registers the observer with ProcessLifecycleOwner and sets up
 * FgHelper. On resume FgHelper starts, and on pause it stops before the pause code is sent. Start
 * sends its own code, while stop and all other events are only logged.
 */
package guru.core.analytics.impl

import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner

import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler

import timber.log.Timber

class AppLifecycleMonitor(context: Context) {

    /**
     * The helper is built on first use, which initialize triggers through ensureInitialized.
     */
    private val fgHelper by lazy { FgHelper(context) }

    fun initialize() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(eventObserver)
        fgHelper.ensureInitialized()
    }

    private val eventObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> {
                Timber.d("${TAG}_ON_START")
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.LIFECYCLE_START)
            }
            Lifecycle.Event.ON_RESUME -> {
                Timber.d("${TAG}_ON_RESUME")
                fgHelper.start()
            }
            Lifecycle.Event.ON_STOP -> {
                Timber.d("${TAG}_ON_STOP")
            }
            Lifecycle.Event.ON_PAUSE -> {
                Timber.d("${TAG}_ON_PAUSE")
                fgHelper.stop()
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.LIFECYCLE_PAUSE)
            }
            else -> {
                // NOP
            }
        }
    }

    companion object {

        private const val TAG = "AppLifecycleMonitor"
    }
}
