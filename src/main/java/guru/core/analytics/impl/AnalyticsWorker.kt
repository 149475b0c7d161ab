/*
 * A background job validates stored analytics events and then uploads them. createWork first asks
 * GuruAnalytics whether a forced upload covers this run, and if so it finishes at once. Otherwise
 * it initializes the database and event store, builds an EventEngine with a repository chosen from
 * preferences, validates events, and then uploads. Every path ends in Result.success() or in
 * whatever uploadResultMapper returns, never in an error.
 */
package guru.core.analytics.impl

import android.content.Context
import android.net.Uri

import androidx.work.RxWorker
import androidx.work.WorkerParameters

import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.api.GuruRepository
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.log.PersistentTree

import io.reactivex.Single

import timber.log.Timber

class AnalyticsWorker constructor(val context: Context, workerParams: WorkerParameters) :
    RxWorker(context.applicationContext, workerParams) {
    companion object {
        const val WORKER_TAG = "AnalyticsUploader"
        const val WORKER_NAME = "AnalyticsUploader"
    }

    /**
     * Uses the same endpoint choice as the session worker: an http-scheme base URL first, else the
     * pipe-separated address list with the default repository. The DNS mode defaults to 0.
     */
    private fun buildGuruRepository(context: Context): GuruRepository {
        val preferenceAccessor = PreferencesManager.getInstance(context)
        val dnsMode = preferenceAccessor.dnsMode ?: 0
        ServiceLocator.dnsMode = dnsMode
        val baseUrl = preferenceAccessor.uploadEventBaseUrl
        Timber.tag("AnalyticsWorker").i("baseUrl: $baseUrl useCompositeDns: $dnsMode")
        if (baseUrl != null) {
            try {
                val uri = Uri.parse(baseUrl)
                if (uri.scheme?.startsWith("http") == true) {
                    return ServiceLocator.provideGuruRepository(context, Uri.parse(baseUrl))
                }
            } catch (e: Throwable) {
                Timber.w("[Worker] Invalid base url: $baseUrl")
            }
        }
        val uploadIpAddressListStr = preferenceAccessor.uploadIpAddressList
        uploadIpAddressListStr?.split("|")?.takeIf { it.isNotEmpty() }?.also {
            ServiceLocator.uploadIpAddress = it
        }
        return ServiceLocator.provideGuruRepository(context)
    }

    override fun createWork(): Single<Result> {
        if (GuruAnalyticsImpl.timberPlanted.compareAndSet(false, true)) {
            val tree = PersistentTree(context, forceLog = true)
            Timber.plant(tree)
        }
        val forceUpload =
            GuruAnalytics.INSTANCE.forceUpload("AnalyticsWorker")
        Timber.d("OnWork..forceUpload:${forceUpload}")
        if (forceUpload) {
            return Single.just(Result.success())
        }
        // Initialization happens only on the non-forced path, after the early return.
        GuruAnalyticsDatabase.initialize(context)
        EventInfoStore.initialize(context)
        Timber.d("OnWork..initialized")
        val eventEngine =
            EventEngine(
                context = context,
                guruRepository = buildGuruRepository(context)
            )

        // The validation counts are only logged, and flatMap ignores them to start
        // uploadEvents(500). Each emission maps to true, and toList waits for the stream to
        // complete before uploadResultMapper gets the list; for example, three emissions give
        // [true, true, true].
        return eventEngine
            .validateEvents()
            .doOnSuccess { (deletedCount, resetCount) ->
                Timber.d("validateEvents deleted:${deletedCount} reset:${resetCount}")
            }
            .toFlowable()
            .flatMap {
                return@flatMap eventEngine.uploadEvents(500)
            }.map { true }
            .toList().map { uploadResultMapper(it) }
            .onErrorReturn {
                // Any error from validation, upload or mapping is turned into success, so
                // WorkManager does not retry this run.
                Result.success()
            }
    }
}
