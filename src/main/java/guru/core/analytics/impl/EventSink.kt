/*
 * Runs analytics work on one background thread. Events are stored in the database and counted, and
 * they may request an upload through forceFlowable. Events delivered before start wait in a queue;
 * start then logs the session, first-open and init-completed events and drains that queue.
 * initialize must run first, since it sets the preferences and connectivity fields and queues the
 * SDK-init event. It also requests an upload whenever the network goes from unavailable to
 * available. User properties are written to EventInfoStore on the same thread, so they stay in
 * order with events.
 */
package guru.core.analytics.impl

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock

import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.Connectivity

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.PublishSubject

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import timber.log.Timber

data object EventSink {

    @SuppressLint("CheckResult")
    fun initialize(context: Context, host: String) {
        this.preferencesManager = PreferencesManager.getInstance(context)
        this.connectivity = Connectivity.of(context)

        logSdkInit(host)

        /**
         * 监听网络变化
         */
        connectivity.networkAvailableFlowable.subscribe { available: Boolean ->
            val lastStatus = latestNetworkAvailable.get()
            // latestNetworkAvailable starts false, so the first emission of true also counts as
            // the network returning and requests an upload.
            if (!lastStatus && available) {
                forceUpload("NETWORK")
            }
            latestNetworkAvailable.set(available)
        }
    }

    /**
     * A single-thread executor runs tasks one at a time in submit order. The started flag, the
     * pending queue and the preference counters are therefore read and written on one thread by
     * these tasks.
     */
    private fun deliver(task: Runnable) {
        deliverExecutor.execute(task)
    }

    /**
     * Requests go through a PublishSubject, so a request made while nothing subscribes to
     * forceFlowable is lost.
     */
    fun forceUpload(scene: String = "unknown") {
        forceTriggerSubject.onNext(scene)
    }

    fun deliverEvent(item: EventItem, options: AnalyticsOptions) {
        // The started check runs on the executor. An event delivered before start's task runs is
        // queued, and one delivered after is dispatched, following submit order.
        deliver {
            if (started.get()) {
                Timber.d("EventDispatcher deliverEvent!")
                dispatch(item, options)
            } else {
                Timber.d("EventDispatcher deliverEvent pending!")
                pendingEvents.offer(PendingEvent(item, options))
            }
        }
    }

    val forceFlowable: Flowable<String>
        get() = forceTriggerSubject.toFlowable(BackpressureStrategy.DROP)

    fun deliverProperty(name: String, value: String) {
        deliver {
            EventInfoStore.setUserProperty(name, value)
        }
    }

    fun removeProperties(keys: Set<String>) {
        deliver {
            EventInfoStore.removeUserProperties(keys)
        }
    }

    fun start() {
        deliver {
            // compareAndSet turns repeated start calls into no-ops.
            if (started.compareAndSet(false, true)) {
                Timber.d("EventDispatcher started!")
                logSessionStart()
                logFirstOpen()
                logSdkInitCompleted()
                dispatchPendingEvent()
                GuruAnalyticsAudit.eventDispatcherStarted = true
            }
        }
    }

    private fun increaseEventCount(): Int {
        // An unset stored total counts as 0, so the first event gets count 1.
        val count = (preferencesManager.eventCountAll ?: 0) + 1
        preferencesManager.eventCountAll = count
        GuruAnalyticsAudit.total = count
        GuruAnalyticsAudit.sessionTotal += 1
        return count
    }

    private fun logSessionStart() {
        val lastSessionDate = preferencesManager.sessionDate ?: ""
        val now = Date()
        // Session numbers restart at 1 on a new yyyyMMdd day in the default time zone and
        // otherwise add one. For example, a third start on the same day stores 3.
        val sessionNumber = if (lastSessionDate == dateFormat.format(now)) {
            (preferencesManager.sessionCount ?: 0) + 1
        } else {
            preferencesManager.sessionDate = dateFormat.format(now)
            1
        }

        preferencesManager.sessionCount = sessionNumber

        dispatch(event = EventItem(eventName = "session_start",
                params = mapOf(Pair("session_number", sessionNumber))),

                options = AnalyticsOptions(0),
                timestamp = AnchorAt.elapsedAt(AnchorAt.SESSION_START))
    }

    private fun logFirstOpen() {
        // Comparing with true treats a null flag as not first open.
        if (preferencesManager.isFirstOpen == true) {
            dispatch(event = EventItem(eventName = "first_open"), options = AnalyticsOptions(0),
                    timestamp = AnchorAt.elapsedAt(AnchorAt.SESSION_START))
            preferencesManager.isFirstOpen = false
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_FIRST_OPEN)
        }
    }

    private fun logSdkInit(host: String) {
        // This goes through deliver like deliverEvent but skips the started check, so the event is
        // stored before start runs.
        deliver {
            dispatch(
                    event = EventItem(
                            eventName = "guru_sdk_init", params = mapOf(
                            Pair("host", host), Pair("total_events", GuruAnalyticsAudit.total),
                            Pair("deleted_events", GuruAnalyticsAudit.deleted),
                            Pair("uploaded_events", GuruAnalyticsAudit.uploaded)
                    )
                    ), options = AnalyticsOptions(0), timestamp = AnchorAt.elapsedAt(
                    AnchorAt.SDK_INIT))
        }
    }

    private fun logSdkInitCompleted() {
        dispatch(event = EventItem(eventName = "guru_sdk_init_complete",
                params = mapOf(Pair("duration",
                        AnchorAt.diffAt(AnchorAt.SDK_INIT, AnchorAt.SDK_INIT_COMPLETED)))),
                options = AnalyticsOptions(0),
                timestamp = AnchorAt.elapsedAt(AnchorAt.SDK_INIT_COMPLETED))
    }

    private fun dispatchPendingEvent() {
        Timber.d("EventDispatcher dispatchPendingEvent ${pendingEvents.size}!")
        if (pendingEvents.isEmpty()) return
        while (true) {
            // poll returns null once the deque is empty, which ends the loop. Events added while
            // draining are dispatched too.
            val pending = pendingEvents.poll() ?: return
            dispatch(event = pending.item, options = pending.options,
                    timestamp = SystemClock.elapsedRealtime() - pending.at)
        }
    }

    private fun dispatch(event: EventItem, options: AnalyticsOptions, timestamp: Long = 0) {
        /* 写入数据库 */
        val eventInfo = EventInfoStore.deriveEvent(event, options.priority, elapsed = timestamp)
        GuruAnalyticsDatabase.getInstance().eventDao().addEvent(eventInfo)

        val delivered = increaseEventCount()

        /* 每累计 32 条记录，或者发生了紧急事件，就上报 */
        when {
            // Priority 0 requests an upload at once; other priorities fall through to the count
            // check below.
            options.priority == 0 -> {
                EventEngine.logInfo("EMERGENCE: ${event.eventName} forceUpload")
                forceUpload("EMERGENCE")
            }

            (delivered and 0b11111) == 31 -> {
                EventEngine.logInfo("Already delivered $delivered events!! forceUpload")
                forceUpload("DELIVERED")
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private lateinit var connectivity: Connectivity
    private lateinit var preferencesManager: PreferencesManager

    private val forceTriggerSubject = PublishSubject.create<String>()
    private val pendingEvents = ConcurrentLinkedDeque<PendingEvent>()
    private val started = AtomicBoolean(false)
    /**
     * This one thread is shared by every deliver call.
     */
    private val deliverExecutor = Executors.newSingleThreadExecutor()

    private val latestNetworkAvailable = AtomicBoolean(false)

    private val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
}
