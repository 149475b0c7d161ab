/*
 * Stores and forwards analytics events. On start it purges expired rows and reports a
 * session-active event, sending it directly when the network is up and otherwise through a
 * WorkManager job. After an optional delay it begins a polling loop. Each poll that passes the
 * upload-enabled and network checks loads up to 256 events from the database. It splits them into
 * batches of batchLimit, uploads each batch and deletes only the rows the server accepted.
 * Database work is serialized on dbScheduler and upload orchestration on scheduler. Counters are
 * mirrored into PreferencesManager and GuruAnalyticsAudit.
 */
package guru.core.analytics.impl

import android.content.Context
import android.os.SystemClock
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.api.GuruRepository
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.ApiParamUtils
import guru.core.analytics.utils.Connectivity
import guru.core.analytics.utils.DateTimeUtils
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil

/**
 * batchLimit sets the batch size in splitEntities and the fallback load size,
 * uploadPeriodInSeconds sets the polling period, and eventExpiredInDays sets the purge cutoff in
 * validateEvents.
 */
internal class EventEngine(
    private val context: Context,
    internal val batchLimit: Int = DEFAULT_BATCH_LIMIT,
    private val uploadPeriodInSeconds: Long = DEFAULT_UPLOAD_PERIOD_IN_SECONDS,
    private val eventExpiredInDays: Int = DEFAULT_EVENT_EXPIRED_IN_DAYS,
    private val guruRepository: GuruRepository
) {
    private val preferencesManager: PreferencesManager by lazy {
        PreferencesManager.getInstance(context)
    }

    private val connectivity: Connectivity by lazy {
        Connectivity.of(
            context
        )
    }

    private val lifecycleMonitor: AppLifecycleMonitor = AppLifecycleMonitor(context)

    private var compositeDisposable = CompositeDisposable()

    /**
     * Guards start so that its setup runs at most once per instance.
     */
    internal val started = AtomicBoolean(false)

    /**
     * Read on every poll tick, so a change through setEnableUpload takes effect at the next tick
     * without restarting the loop.
     */
    private var enableUpload = true


    /**
     * Enqueued as unique work with KEEP, so repeated calls while a request is still pending do not
     * add a second one. The job needs a connected network, starts 5 s later and retries with
     * linear backoff from a 1-minute base.
     */
    private fun dispatchActiveWorker() {
        Timber.e("dispatchActiveWorker...")
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val workRequest =
            OneTimeWorkRequest.Builder(ActiveWorker::class.java).setBackoffCriteria(
                BackoffPolicy.LINEAR,
                1, TimeUnit.MINUTES
            ).addTag(ActiveWorker.WORKER_TAG).setConstraints(constraints)
                .setInitialDelay(5, TimeUnit.SECONDS).build()

        try {
            WorkManager.getInstance(context).enqueueUniqueWork(
                ActiveWorker.WORKER_NAME, ExistingWorkPolicy.KEEP, workRequest
            )
        } catch (e: Throwable) {
            Timber.tag("EventEngine").i("dispatchActiveWorker error: $e")
        }
    }

    /**
     * Sends a single session_active event straight to the repository, bypassing the database. On
     * success it logs the event, notifies handlers and sets sessionActivated. Errors are mapped to
     * false, so the subscription never reaches onError.
     */
    private fun logSessionActive() {

        val auditParams = mapOf(
            "uploaded" to GuruAnalyticsAudit.uploaded,
            "total" to GuruAnalyticsAudit.total,
            "uid" to EventInfoStore.getId("uid").orEmpty(),
            "fid" to EventInfoStore.getId("firebaseId").orEmpty(),
            "method" to "start",
            "server" to GuruAnalyticsAudit.serverIp,
        )

        val eventItem = EventItem("session_active", "success", params = auditParams)
        val event = EventInfoStore.deriveEvent(eventItem, priority = 5)

        val apiParam = ApiParamUtils.generateApiParam(listOf(event))
        guruRepository.uploadEvents(apiParam).map {
            true
        }.doOnSuccess {
            Timber.i("active success! $it")
            logEvent(event)
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_SESSION_ACTIVE)
            sessionActivated = true
        }.onErrorReturn {
            Timber.e("active error! $it")
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_SESSION_START_ERROR, it.message)
            // sessionActivated lives in the companion and is shared by all instances, so once any
            // activation succeeded, later failures stop scheduling the worker.
            if (!sessionActivated) {
                dispatchActiveWorker()
            }
            false
        }.subscribeOn(Schedulers.io()).subscribe()

    }

    private fun pollEvents() {

        logDebug("pollEvents()!! $uploadPeriodInSeconds $batchLimit")

        // First tick after 5 s, then every uploadPeriodInSeconds. Ticks that arrive while
        // downstream has no demand are dropped instead of buffered.
        val timeoutFlowable =
            Flowable.interval(5L, uploadPeriodInSeconds, TimeUnit.SECONDS).onBackpressureDrop()

        val forceFlowable = EventSink.forceFlowable.map {
            logDebug("Force Trigger: $it")
        }

        // combineLatest emits only after both sources have produced an item, so polling waits for
        // the first force trigger. After that, either a tick or a force trigger causes a check.
        compositeDisposable.add(Flowable.combineLatest(
            timeoutFlowable, forceFlowable
        ) { _, _ ->
            val network = try {
                connectivity.isNetworkAvailable()
            } catch (e: Throwable) {
                logInfo("networkAvailable error: $e")
                GuruAnalyticsAudit.networkAvailable
            }

            GuruAnalyticsAudit.networkAvailable = network

            with(GuruAnalyticsAudit) {
                val uploadRatio = sessionUploaded.toFloat() / sessionTotal
                val ignoreAvailable = !uploadReady && uploadRatio < 0.6
                logDebug("enableUpload:$enableUpload && (network:$network || ignoreAvailable: ($ignoreAvailable)[uploaded($uploaded) / total($total) = $uploadRatio])")
            }

            enableUpload && (network)
        }.filter { it }.flatMap {
            uploadEvents(256)
        }.subscribe())
    }

    /**
     * Runs the expiry purge once at start and only logs the resulting counts.
     */
    private fun prepare() {

        compositeDisposable.add(validateEvents().subscribe({
            Timber.d("validateEvents deleted:${it.first} reset:${it.second}")
        }, {
            Timber.e(it)
        }))
    }

    /**
     * Example: 60 events with batchLimit 25 give ceil(2.4) = 3 lists covering [0,25), [25,50) and
     * [50,60). An empty input yields no batches. Each batch is a subList view of the input.
     */
    private fun splitEntities(events: List<EventEntity>): Flowable<List<EventEntity>> {
        val eventCount = events.size
        val listCount = ceil(eventCount.toDouble() / batchLimit).toInt()
        val batchedEvents = ArrayList<List<EventEntity>>(listCount)

        repeat(listCount) {
            val fromIndex = it * batchLimit
            val toIndex = minOf(eventCount, (it + 1) * batchLimit)
            batchedEvents.add(events.subList(fromIndex, toIndex))
        }

        return Flowable.fromIterable(batchedEvents)
    }

    private fun startWork() {
        Timber.d("startWork")
        pollEvents()


        Timber.d("UploadEventDaemon started!!")
    }

    /**
     * Elapsed-realtime timestamp of the last successful batch upload.
     */
    private var latestValidActionTs = 0L

    /**
     * Never errors. On success it updates the counters and emits the same events. On failure it
     * passes the events to updateEventDefault and emits an empty list, which the caller filters
     * out so those rows are not deleted.
     */
    private fun uploadEventsInternal(events: List<EventEntity>): Single<List<EventEntity>> {
        val apiParam = ApiParamUtils.generateApiParam(events)
        return guruRepository.uploadEvents(apiParam)
            .map {
                true
            }.observeOn(dbScheduler).doOnSuccess {
                val uploaded = preferencesManager.eventCountUploaded ?: 0
                // Example: 100 previously uploaded plus a batch of 25 stores 125.
                val updated = uploaded + events.size
                preferencesManager.eventCountUploaded = updated
                GuruAnalyticsAudit.uploaded = updated
                GuruAnalyticsAudit.sessionUploaded = GuruAnalyticsAudit.sessionUploaded + events.size
                val payload = mapOf(
                    "count" to events.size,
                    "eventNames" to events.joinToString(",") { eventEntity -> eventEntity.event },
                    "allUploadedCount" to preferencesManager.eventCountUploaded
                )
                logDebug("uploadEvents success: $payload")
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.UPLOAD_SUCCESS, payload)
                latestValidActionTs = SystemClock.elapsedRealtime()
            }.onErrorReturn {
                with(GuruAnalyticsDatabase.getInstance().eventDao()) {
                    updateEventDefault(events)
                    EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.UPLOAD_FAIL, it.message)
                }
                false
            }.map {
                if (it) {
                    events
                } else {
                    emptyList()
                }
            }

    }

    /**
     * The cutoff is eventAt minus the configured days in milliseconds, so with 7 days it is
     * 604,800,000 ms earlier. The emitted pair comes from deleteExpiredEvents, and its first value
     * is the deleted count. Any error becomes -1 to -1.
     */
    internal fun validateEvents(): Single<Pair<Int, Int>> =
        Single.create<Pair<Int, Int>> {
            val at = DateTimeUtils.eventAt()
            val expiredTimestamp = at - eventExpiredInDays * DAY_IN_MILLIS
            Timber.d("validateEvents $at $expiredTimestamp $eventExpiredInDays")
            val deleted =
                GuruAnalyticsDatabase.getInstance().eventDao().deleteExpiredEvents(expiredTimestamp)
            // Counters and the DELETE_EXPIRED notification change only when at least one row was
            // removed.
            if (deleted.first > 0) {
                val deleteCount = preferencesManager.eventCountDeleted ?: 0
                val updated = deleteCount + deleted.first
                preferencesManager.eventCountDeleted = updated
                GuruAnalyticsAudit.deleted = updated
                GuruAnalyticsAudit.sessionDeleted = GuruAnalyticsAudit.sessionDeleted + deleted.first
                EventHandler.INSTANCE.notifyEventHandler(
                    AnalyticsCode.DELETE_EXPIRED, mapOf(
                        "expiredCount" to deleted.first,
                        "allDeleteCount" to preferencesManager.eventCountDeleted
                    )
                )
            }


            it.onSuccess(deleted)
        }.subscribeOn(dbScheduler).onErrorReturn {
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_DELETE_EXPIRED, it.message)
            -1 to -1
        }

    /**
     * Snapshot of the persisted counters, with missing values read as 0.
     */
    fun getEventsStatics() = EventStatistic(
        preferencesManager.eventCountAll ?: 0,
        preferencesManager.eventCountDeleted ?: 0,
        preferencesManager.eventCountUploaded ?: 0
    )

    fun setEnableUpload(value: Boolean) {
        enableUpload = value
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ENABLE_UPLOAD, mapOf("enable" to value))
    }

    /**
     * A null delay means the polling work is scheduled with no delay.
     */
    fun start(startUploadDelayInSecond: Long?) {
        if (started.compareAndSet(false, true)) {
            AnchorAt.recordAt(AnchorAt.SESSION_START)
            prepare()
            connectivity.bind()
            lifecycleMonitor.initialize()

            // If the network check throws, only a log line is written, and no session-active event
            // or worker is sent for this start.
            try {
                if (connectivity.isNetworkAvailable()) {
                    logSessionActive()
                    logDebug("[1] session started!")
                } else {
                    dispatchActiveWorker()//send worker to launch active event
                    logDebug("dispatchActiveWorker!")
                }
            } catch (e: Throwable) {
                logDebug("session started error!")
            }
            // EventSink is started before polling, on the single-thread scheduler, after
            // startUploadDelayInSecond seconds.
            scheduler.scheduleDirect({
                EventSink.start()
                startWork()
                EventHandler.INSTANCE.notifyEventHandler(
                    AnalyticsCode.STATE_START_WORK,
                    mapOf("startUploadDelayInSecond" to startUploadDelayInSecond)
                )
            }, startUploadDelayInSecond ?: 0L, TimeUnit.SECONDS)
            // Set right away, before the delayed work has run.
            GuruAnalyticsAudit.engineInitialized = true
        }
    }

    internal fun uploadEvents(limit: Int): Flowable<List<EventEntity>> {

        val eventDao = GuruAnalyticsDatabase.getInstance().eventDao()

        GuruAnalyticsAudit.uploadReady = true
        logDebug("uploadEvents: $limit")
        // Loads and marks on dbScheduler. If that fails, it retries once with batchLimit. If the
        // retry also fails, it emits an empty list, which the next filter drops.
        return Flowable.just(limit).map {
            eventDao.loadAndMarkUploadEvents(it)
        }.onErrorReturn {
            try {
                eventDao.loadAndMarkUploadEvents(batchLimit)
            } catch (e: Throwable) {
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_LOAD_MARK, it.message)
                emptyList()
            }
        }.filter {
            it.isNotEmpty()
        }.subscribeOn(dbScheduler).observeOn(scheduler).concatMap {
            splitEntities(it)
        }.flatMapSingle {
            uploadEventsInternal(it)
        }.filter {
            // Drops failed batches, which uploadEventsInternal returns as empty lists.
            it.isNotEmpty()
        }.doOnNext {
            // Runs on the database thread, because uploadEventsInternal observes on dbScheduler,
            // and it deletes only the accepted rows.
            eventDao.deleteEvents(it)


            if (GuruAnalytics.INSTANCE.isDebug()) {
                it.forEach { eventEntity ->
                    logEvent(eventEntity)
                }
            }
        }
    }

    internal companion object {

        /**
         * Volatile because it is written from upload callbacks and read on other threads.
         */
        @Volatile
        var sessionActivated = false

        private const val TAG = "UploadEvents"

        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        private const val DAY_IN_MILLIS = 24 * 60 * 60 * 1000L

        const val DEFAULT_BATCH_LIMIT = 25

        const val DEFAULT_UPLOAD_PERIOD_IN_SECONDS = 45L

        const val DEFAULT_EVENT_EXPIRED_IN_DAYS = 7

        /**
         * 15 minutes in milliseconds, which is 900,000.
         */
        internal const val SESSION_ACTIVE_INTERVAL = 15 * 60 * 1000

        /**
         * Two separate single-thread schedulers keep orchestration and database access each
         * strictly sequential.
         */
        private val scheduler = Schedulers.from(Executors.newSingleThreadExecutor())

        private val dbScheduler = Schedulers.from(Executors.newSingleThreadExecutor())

        /**
         * SimpleDateFormat is not thread-safe, which is why logEvent formats inside a synchronized
         * block.
         */
        private val dateTimeFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        fun logEvent(entity: EventEntity) {
            Timber.log(
                10000,
                "[${synchronized(dateTimeFormatter) { dateTimeFormatter.format(entity.at) }}] ${entity.event} ${entity.json}"
            )
        }

        /**
         * Both log helpers write only when GuruAnalytics reports debug mode.
         */
        fun logDebug(message: String, vararg args: Any) {
            if (GuruAnalytics.INSTANCE.isDebug()) {
                Timber.tag(TAG).d(message, *args)
            }
        }

        fun logInfo(message: String, vararg args: Any) {
            if (GuruAnalytics.INSTANCE.isDebug()) {
                Timber.tag(TAG).i(message, *args)
            }
        }

    }
}
