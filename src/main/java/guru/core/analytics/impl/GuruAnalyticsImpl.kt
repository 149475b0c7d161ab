/*
 * Implements GuruAnalytics by wiring the library up once per process. initialize stores the
 * settings and sets up the DNS fallback. It plants the file logger once, then initializes the
 * database, the property store and the sink before building and starting the engine that depends
 * on them. Last, it schedules a periodic worker. Later calls to initialize return at once. The
 * other methods forward to EventSink or to the engine, and they do nothing or answer zeros until
 * the engine exists.
 */
package guru.core.analytics.impl

import android.content.Context
import android.net.Uri
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.log.PersistentTree
import timber.log.Timber
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class GuruAnalyticsImpl : GuruAnalytics {

    companion object {
        /**
         * The flag lives in the companion, so the tree is planted only once even if another
         * instance initializes.
         */
        val timberPlanted = AtomicBoolean(false)
    }

    @Volatile
    private var engine: EventEngine? = null

    @Volatile
    private var debug = false

    @Synchronized
    override fun initialize(
        context: Context,
        baseUrl: String,
        uploadIpAddress: List<String>?,
        dnsMode: Int,
        batchLimit: Int,
        uploadPeriodInSeconds: Long,
        eventExpiredInDays: Int,
        startUploadDelayInSecond: Long?,
        debug: Boolean
    ) {
        // The check and the assignment both run under @Synchronized, so concurrent calls start
        // only one engine.
        if (engine != null) return
        AnchorAt.recordAt(AnchorAt.SDK_INIT)
        this.debug = debug
        with(PreferencesManager.getInstance(context)) {
            uploadEventBaseUrl = baseUrl
            // For example, ["a", "b"] is stored as "a|b", and a null list removes the stored
            // value.
            uploadIpAddressList = uploadIpAddress?.joinToString("|")
            this.dnsMode = dnsMode
        }
        ServiceLocator.dnsMode = dnsMode
        // A null list keeps whatever ServiceLocator already held.
        uploadIpAddress?.let { ServiceLocator.uploadIpAddress = it }
        if (timberPlanted.compareAndSet(false, true)) {
            Timber.plant(PersistentTree(context, forceLog = false))
        }
        GuruAnalyticsDatabase.initialize(context)
        EventInfoStore.initialize(context)
        // The sink receives only the host of baseUrl, or an empty string when it has none.
        EventSink.initialize(context, Uri.parse(baseUrl).host.orEmpty())
        // Without a base URI, provideGuruRepository reads the uploadEventBaseUrl saved above, so
        // that save must happen first.
        engine = EventEngine(
            context, batchLimit, uploadPeriodInSeconds, eventExpiredInDays,
            ServiceLocator.provideGuruRepository(context)
        ).also { it.start(startUploadDelayInSecond) }
        AnchorAt.recordAt(AnchorAt.SDK_INIT_COMPLETED)
        scheduleAnalyticsWorker(context)
    }

    private fun scheduleAnalyticsWorker(context: Context) {
        // Uses the shortest period WorkManager allows and runs only when connected. KEEP leaves an
        // already scheduled worker in place.
        val request = PeriodicWorkRequest.Builder(
            AnalyticsWorker::class.java,
            PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS
        ).setConstraints(
            Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        ).addTag(AnalyticsWorker.WORKER_TAG).build()
        // A failure to schedule is logged, not thrown, so initialize still completes.
        try {
            // getInstance throws if WorkManager isn't initialized.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                AnalyticsWorker.WORKER_NAME, ExistingPeriodicWorkPolicy.KEEP, request
            )
        } catch (e: Throwable) {
            Timber.tag("GuruAnalytics").i("scheduleAnalyticsWorker error: $e")
        }
    }

    override fun logEvent(eventName: String, bundle: Map<String, Any>?, analyticsOptions: AnalyticsOptions) {
        // A null bundle becomes an empty params map.
        EventSink.deliverEvent(EventItem(eventName, params = bundle ?: emptyMap()), analyticsOptions)
    }

    override fun forceUpload(scene: String): Boolean {
        // This answers false while the engine is missing or has not yet reported that it started.
        if (engine?.started?.get() != true) return false
        EventSink.forceUpload(scene)
        return true
    }

    override fun setEnableUpload(value: Boolean) {
        engine?.setEnableUpload(value)
    }

    override fun getEventsStatics(): EventStatistic = engine?.getEventsStatics() ?: EventStatistic(0, 0, 0)

    override fun isDebug(): Boolean = debug
}
