/*
 * Listens for cellular and Wi-Fi networks appearing or disappearing and publishes a running count
 * of these changes. bind registers the callback and bumps the counter once, then onAvailable and
 * onLost bump it again. unbind unregisters through whatever context is passed in. Because the
 * count lives in a BehaviorSubject, a new subscriber first receives the latest value.
 */
package guru.core.analytics.impl

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.BehaviorSubject

/**
 * Counts network availability changes and exposes them as a Flowable.
 */
class ConnectionStateMonitor(private val context: Context) : ConnectivityManager.NetworkCallback() {

    private val TAG = "ConnectionStateMonitor"

    private val connectivityManager: ConnectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    private var networkRequest: NetworkRequest? = null

    /**
     * The count starts at 0, so after bind the first bumped value is 1.
     */
    private val networkChangedSubject = BehaviorSubject.createDefault(0)

    /**
     * Each read builds a new Flowable over the same subject. Under DROP, values a slow subscriber
     * cannot take are discarded.
     */
    val networkChanged: Flowable<Int>
        get() = networkChangedSubject.toFlowable(BackpressureStrategy.DROP)

    /**
     * Registers for cellular and Wi-Fi network changes and emits an initial change.
     */
    fun bind() {
        // The request is built once and reused if bind runs again.
        if (networkRequest == null) {
            networkRequest = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build()
        }
        connectivityManager.registerNetworkCallback(networkRequest!!, this)
        networkChanged()
    }

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        networkChanged()
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        networkChanged()
    }

    fun unbind(context: Context?) {
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE)
        if (connectivityManager is ConnectivityManager) {
            connectivityManager.unregisterNetworkCallback(this)
        }
    }

    private fun networkChanged() {
        val count = networkChangedSubject.value ?: 0
        networkChangedSubject.onNext(count + 1)
    }
}
