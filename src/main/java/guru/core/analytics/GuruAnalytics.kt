/*
 * Public face of the analytics library. One GuruAnalyticsImpl, built on first use of INSTANCE,
 * serves the whole process. initialize must run first: forceUpload, setEnableUpload and
 * getEventsStatics act on the engine it starts, and before that they do nothing or answer zeros.
 */
package guru.core.analytics

import android.content.Context
import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.impl.EventEngine
import guru.core.analytics.impl.GuruAnalyticsImpl

interface GuruAnalytics {
    companion object {
        val INSTANCE: GuruAnalytics by lazy { GuruAnalyticsImpl() }
    }

    /**
     * Starts the library once per process. [uploadIpAddress] answers for the upload host when
     * [dnsMode] is ServiceLocator.DNS_MODE_COMPOSITE and the system's DNS has none.
     */
    fun initialize(
        context: Context,
        baseUrl: String,
        uploadIpAddress: List<String>? = null,
        dnsMode: Int = 0,
        batchLimit: Int = EventEngine.DEFAULT_BATCH_LIMIT,
        uploadPeriodInSeconds: Long = EventEngine.DEFAULT_UPLOAD_PERIOD_IN_SECONDS,
        eventExpiredInDays: Int = EventEngine.DEFAULT_EVENT_EXPIRED_IN_DAYS,
        startUploadDelayInSecond: Long? = null,
        debug: Boolean = false
    )

    /**
     * Without analyticsOptions, the event gets priority 10.
     */
    fun logEvent(
        eventName: String,
        bundle: Map<String, Any>? = null,
        analyticsOptions: AnalyticsOptions = AnalyticsOptions()
    )

    /**
     * True, after asking the sink for an upload, only when this process's engine has started.
     */
    fun forceUpload(scene: String = "unknown"): Boolean

    fun setEnableUpload(value: Boolean)

    /**
     * Before initialize, this answers all zeros.
     */
    fun getEventsStatics(): EventStatistic

    fun isDebug(): Boolean
}
