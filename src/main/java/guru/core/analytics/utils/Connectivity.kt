/*
 * Reports network availability to the analytics library. One instance per process, built from the
 * application context, holds the ConnectionStateMonitor. bind starts the monitor, and
 * networkAvailableFlowable turns each change it reports into a fresh check of the active network.
 */
package guru.core.analytics.utils

import android.content.Context
import android.net.ConnectivityManager
import guru.core.analytics.impl.ConnectionStateMonitor
import io.reactivex.Flowable

/**
 * One per process: the monitor that EventEngine binds is the one whose changes EventSink hears.
 */
class Connectivity private constructor(context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val monitor = ConnectionStateMonitor(context)

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true

    fun bind() = monitor.bind()

    /**
     * Each change the monitor counts is read as the availability at that moment.
     */
    val networkAvailableFlowable: Flowable<Boolean>
        get() = monitor.networkChanged.map { isNetworkAvailable() }

    companion object {
        @Volatile
        private var instance: Connectivity? = null

        /**
         * The second check inside the lock means racing first calls build only one instance.
         */
        fun of(context: Context): Connectivity = instance ?: synchronized(this) {
            instance ?: Connectivity(context.applicationContext).also { instance = it }
        }
    }
}
