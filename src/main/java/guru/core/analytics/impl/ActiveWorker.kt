/*
 * A background worker reports a session_active event directly to the upload service. createWork
 * builds the event from audit counters and stored ids, picks a repository from saved preferences,
 * and uploads a batch that holds only that event. On success it records the event, notifies
 * listeners and marks the session active. On failure it notifies listeners with the error message
 * and asks WorkManager to retry.
 */
package guru.core.analytics.impl

import android.content.Context
import android.net.Uri

import androidx.work.RxWorker
import androidx.work.WorkerParameters

import guru.core.analytics.data.api.GuruRepository
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.log.PersistentTree
import guru.core.analytics.utils.ApiParamUtils

import io.reactivex.Single

import timber.log.Timber

class ActiveWorker constructor(
    val context: Context,
    workerParams: WorkerParameters
) :
    RxWorker(context.applicationContext, workerParams) {

    companion object {
        const val WORKER_TAG = "SessionActive"
        const val WORKER_NAME = "SessionActive"

    }

    /**
     * Chooses the upload endpoint. A stored base URL whose scheme begins with "http" (so http or
     * https) wins. Otherwise a stored address list is split on the pipe character, so "a|b"
     * becomes [a, b], handed to ServiceLocator, and the default repository is used. The DNS mode,
     * 0 when unset, is set before either repository is built.
     */
    private fun buildGuruRepository(): GuruRepository {
        val preferenceAccessor = PreferencesManager.getInstance(context)
        val dnsMode = preferenceAccessor.dnsMode ?: 0
        ServiceLocator.dnsMode = dnsMode
        val baseUrl = preferenceAccessor.uploadEventBaseUrl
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
        val uploadIpAddressList = uploadIpAddressListStr?.split("|")
        uploadIpAddressList?.takeIf { it.isNotEmpty() }?.also {
            ServiceLocator.uploadIpAddress = it
        }
        Timber.tag("ActiveWorker")
            .i("baseUrl: $baseUrl useCompositeDns: $dnsMode uploadIpAddress:${uploadIpAddressList}")
        return ServiceLocator.provideGuruRepository(context)
    }

    override fun createWork(): Single<Result> {
        // The shared flag lets only the first caller, whether a worker or the main implementation,
        // plant the persistent log tree, so the tree is planted once per process.
        if (GuruAnalyticsImpl.timberPlanted.compareAndSet(false, true)) {
            val tree = PersistentTree(context, forceLog = true)
            Timber.plant(tree)
        }
        Timber.d("Active OnWork...")
        val uid = EventInfoStore.getId("uid")
        val fid = EventInfoStore.getId("firebaseId")
        // Missing uid or firebaseId values are sent as empty strings.
        val auditMap = mapOf(
            "uploaded" to GuruAnalyticsAudit.uploaded,
            "total" to GuruAnalyticsAudit.total,
            "uid" to (uid ?: ""),
            "fid" to (fid ?: ""),
            "method" to "worker",
            "server" to GuruAnalyticsAudit.serverIp
        )
        val eventItem = EventItem("session_active", "success", ext = auditMap)
        // The store is initialized before deriveEvent turns the item into the full event.
        EventInfoStore.initialize(context)
        val event =
            EventInfoStore.deriveEvent(eventItem, 5)

        val events = listOf(event)
        val json = ApiParamUtils.generateApiParam(events)
        val guruRepository = buildGuruRepository()
        // onErrorReturn comes after doOnSuccess, so an exception thrown while recording success
        // also ends as Result.retry().
        return guruRepository.uploadEvents(json)
            .map { createWorkResultMapper(it) }
            .doOnSuccess { result ->
                Timber.i("active success! $result")
                EventEngine.logEvent(event)
                EventHandler.INSTANCE.notifyEventHandler(
                    AnalyticsCode.EVENT_SESSION_ACTIVE
                )
                EventEngine.sessionActivated = true
            }.onErrorReturn { e ->
                Timber.e("active error! $e")
                EventHandler.INSTANCE.notifyEventHandler(
                    AnalyticsCode.ERROR_SESSION_START_ERROR, e.message
                )
                Result.retry()
            }
    }
}
