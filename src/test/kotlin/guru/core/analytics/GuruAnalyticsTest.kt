/*
 * Robolectric tests that drive the analytics library end to end against a loopback Collector. They
 * check uploads by the event names the collector receives, and notifications by the codes and JSON
 * strings that a handler records in heard. The one-time set-up in start() works in a fixed order:
 * the handler, WorkManager in test mode, a stored row and base URL as if left by an earlier run, a
 * worker run with no engine, an expired row, an event logged early, and only then initialize. The
 * engine, database, collector and heard outlive each test, so assertions search everything
 * gathered so far.
 */
package guru.core.analytics

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import guru.collector.Collector
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.impl.ActiveWorker
import guru.core.analytics.impl.AnalyticsWorker
import guru.core.analytics.impl.EventEngine
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.impl.FgHelper
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.ext.closeQuietly
import guru.core.analytics.ext.containsCaseInsensitive
import guru.core.analytics.ext.getUrlEncoded
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.impl.EventSink
import guru.core.analytics.utils.Connectivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import timber.log.Timber
import java.io.Closeable
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The library starts once per process, so every test shares the first test's start.
 */
@RunWith(RobolectricTestRunner::class)
class GuruAnalyticsTest {

    /**
     * JUnit makes a new instance of the class for every test, so whatever the tests share is kept
     * here.
     */
    companion object {
        /**
         * Set by the first start() so that later calls skip the set-up.
         */
        var started = false
        lateinit var app: Application
        /**
         * Made on first use, which is in start(); it then answers at its baseUrl for the whole
         * run.
         */
        val collector by lazy { Collector() }
        /**
         * Every (code, value) that the handler added in start() receives, across all tests; being
         * a copy-on-write list, a test that filters it is not disturbed by appends made meanwhile.
         */
        val heard = CopyOnWriteArrayList<Pair<Int, String?>>()
        val analytics = GuruAnalytics.INSTANCE
        /**
         * Result of the AnalyticsWorker run in start() before initialize, checked later by
         * analyticsWorkerUploadsByItselfWithoutAnEngine.
         */
        lateinit var workerWithoutEngine: ListenableWorker.Result
        /**
         * Lazy, so its first read in start() comes only after GuruAnalyticsDatabase.initialize.
         */
        val dao by lazy { GuruAnalyticsDatabase.getInstance().eventDao() }
    }

    /**
     * Runs before each test, but the started flag lets only the first call do the set-up.
     */
    @Before
    fun start() {
        if (started) return
        started = true
        app = RuntimeEnvironment.getApplication()
        // Registered before initialize so that the notifications of the start itself land in
        // heard.
        EventHandler.INSTANCE.addEventHandler { code, value -> heard += code to value }
        // The host's part: the manifest's provider starts WorkManager and ProcessLifecycleOwner.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // The synchronous executor runs work on the calling thread, so the test driver calls in
        // later tests run a job before they return.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // An earlier run stored an event and the base URL; no engine runs in this process yet.
        GuruAnalyticsDatabase.initialize(app)
        // Stored with priority 5 before any engine exists; the worker run below is expected to
        // upload it.
        dao.addEvent(EventInfoStore.deriveEvent(EventItem("stored_earlier"), 5))
        // Set before the worker runs, because the worker's upload target follows this preference
        // (see activeWorkerUploadsSessionActiveOrRetries).
        PreferencesManager.getInstance(app).uploadEventBaseUrl = collector.baseUrl
        workerWithoutEngine = worker(AnalyticsWorker::class.java)
        // Dated eight days back (8 × 86,400,000 ms = 691,200,000 ms before now) and added after
        // the worker ran, so only the engine's start handles it; the tests expect it deleted,
        // never uploaded.
        dao.addEvent(EventEntity("expired", "{}", System.currentTimeMillis() - 8 * 86_400_000L, 5))
        // Logged before initialize; the first test expects it to reach the collector once the
        // engine starts.
        analytics.logEvent("queued_before_start")
        // Zero start delay, so the tests need not wait for the first upload.
        analytics.initialize(app, collector.baseUrl, startUploadDelayInSecond = 0, debug = true)
    }

    /**
     * Builds the worker outside WorkManager's queue, so no constraint or delay applies, and blocks
     * on startWork's future for its Result.
     */
    private fun worker(type: Class<out ListenableWorker>) =
        TestListenableWorkerBuilder.from(app, type).build().startWork().get()

    /**
     * Polls condition every 100 ms until it holds or time runs out, returning false instead of
     * throwing so the caller's assertion reports it; with 20 s the deadline is 20,000 ms ahead,
     * about 200 polls.
     */
    private fun await(seconds: Int = 20, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            // Checked only after a failed poll, so a condition that already holds passes even with
            // zero seconds.
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(100)
        }
        return true
    }

    /** Forces uploads until the collector has all [names]. */
    private fun uploaded(vararg names: String) =
        await { analytics.forceUpload("test") && collector.names().containsAll(names.toList()) }

    /**
     * Values recorded under the code's number, in order; a notification with an empty map shows up
     * as null.
     */
    private fun heard(code: AnalyticsCode) = heard.filter { it.first == code.code }.map { it.second }

    /**
     * All uploads with that name, in arrival order; the collector keeps only batches in which
     * every event has an event field.
     */
    private fun received(name: String) = collector.events.filter { it["event"].asString == name }

    @Test
    fun initializeLogsTheStartEventsAndDrainsTheQueue() {
        // uploaded() forces uploads itself, so this passes whether or not the engine has already
        // sent these.
        assertTrue(uploaded("guru_sdk_init", "session_start", "first_open", "guru_sdk_init_complete", "queued_before_start"))
        assertEquals(1, received("first_open").size)
        // The collector binds the loopback address, and the host parameter is expected to name it.
        assertEquals("127.0.0.1", received("guru_sdk_init")[0]["params"].asJsonObject["host"].asString)
        assertEquals(1, received("session_start")[0]["params"].asJsonObject["session_number"].asInt)
        assertTrue(received("session_active").any { it["params"].asJsonObject["method"].asString == "start" })
        assertTrue(heard(AnalyticsCode.EVENT_SESSION_ACTIVE).isNotEmpty())
    }

    @Test
    fun priorityZeroForcesAnUpload() {
        assertTrue(uploaded("session_start"))
        // Priority 0, and the wait below forces nothing, so the upload has to come from the engine
        // on its own.
        analytics.logEvent("urgent", analyticsOptions = AnalyticsOptions(0))
        assertTrue(await(15) { collector.names().contains("urgent") })
    }

    @Test
    fun every32ndEventForcesAnUpload() {
        assertTrue(uploaded("session_start"))
        val count = analytics.getEventsStatics().all
        // Logs 31 − count % 32 events, or 32 when that would be zero, leaving the total at the
        // next value that is 31 mod 32: count 40 logs 23 and ends at 63; count 63 logs 32 and ends
        // at 95.
        repeat(31 - count % 32 + if (count % 32 == 31) 32 else 0) { analytics.logEvent("plain_$it") }
        // No forced upload here, so the arrival of plain_0 shows that the engine sent the batch
        // itself.
        assertTrue(await(15) { collector.names().contains("plain_0") })
    }

    @Test
    fun uploadsInBatchesAndCountsThem() {
        // Uploads are held so that the 30 events below pile up and go out together.
        analytics.setEnableUpload(false)
        val stored = analytics.getEventsStatics().all + 30
        repeat(30) { analytics.logEvent("batch_$it") }
        // Waits until the statistics count all 30 before uploads resume.
        assertTrue(await { analytics.getEventsStatics().all >= stored })
        analytics.setEnableUpload(true)
        // Spreads the 30 names batch_0 to batch_29 into the vararg.
        assertTrue(uploaded(*Array(30) { "batch_$it" }))
        // Expects at least one UPLOAD_SUCCESS with count 25 and, on the next line, none with a
        // count of 26 to 99, so the 30 held events go out in more than one batch.
        assertTrue(heard(AnalyticsCode.UPLOAD_SUCCESS).any { it!!.contains("\"count\":25") })
        assertTrue(heard(AnalyticsCode.UPLOAD_SUCCESS).none { Regex("\"count\":(2[6-9]|[3-9]\\d)").containsMatchIn(it!!) })
        val statics = analytics.getEventsStatics()
        // deleted is expected to be exactly 1, the expired row from start().
        assertTrue(statics.uploaded >= 30 && statics.all >= 30 && statics.deleted == 1)
    }

    @Test
    fun aRefusedBatchStaysForLater() {
        // A row whose body is malformed JSON; the test expects the batch that carries it to fail
        // as a whole.
        dao.addEvent(EventEntity("broken", "{broken", System.currentTimeMillis(), 5))
        // Priority 0 makes the engine send at once, with the broken row in the same batch.
        analytics.logEvent("with_broken", analyticsOptions = AnalyticsOptions(0))
        assertTrue(await { heard(AnalyticsCode.UPLOAD_FAIL).isNotEmpty() })
        assertFalse(collector.names().contains("with_broken"))
        // Reads up to 500 rows; both rows are expected to still be stored, so a refused batch is
        // not dropped.
        val kept = dao.loadAndMarkUploadEvents(500)
        assertTrue(kept.any { it.event == "broken" } && kept.any { it.event == "with_broken" })
        // The broken row is removed and the rest are passed to updateEventDefault, so that
        // with_broken can go out and later tests are not held up by the broken row.
        dao.deleteEvents(kept.filter { it.event == "broken" })
        dao.updateEventDefault(kept.filter { it.event != "broken" })
        assertTrue(uploaded("with_broken"))
    }

    @Test
    fun expiredEventsAreDeletedAtStart() {
        // The deletion is notified during the start, so it is in heard from the first test on.
        assertTrue(await { heard(AnalyticsCode.DELETE_EXPIRED).isNotEmpty() })
        // expiredCount 1: only the row dated eight days back is counted.
        assertTrue(heard(AnalyticsCode.DELETE_EXPIRED)[0]!!.contains("\"expiredCount\":1"))
        assertTrue(uploaded("session_start"))
        assertFalse(collector.names().contains("expired"))
    }

    @Test
    fun noUploadWhileDisabled() {
        analytics.setEnableUpload(false)
        analytics.logEvent("held", analyticsOptions = AnalyticsOptions(0))
        // Waits the full 8 s and expects no arrival, even for priority 0.
        assertFalse(await(8) { collector.names().contains("held") })
        analytics.setEnableUpload(true)
        // Each switch is notified with its new value as JSON.
        assertTrue(heard(AnalyticsCode.ENABLE_UPLOAD).containsAll(listOf("{\"enable\":false}", "{\"enable\":true}")))
        assertTrue(uploaded("held"))
    }

    @Test
    fun userPropertiesChangeLaterEvents() {
        // Properties are set before the first event and one is removed before the second, so each
        // event is expected to carry the properties in force when it was logged.
        EventSink.deliverProperty("level", "7")
        EventSink.deliverProperty("uid", "u-1")
        analytics.logEvent("with_level")
        EventSink.removeProperties(setOf("level"))
        analytics.logEvent("without_level")
        assertTrue(uploaded("without_level"))
        assertEquals("7", received("with_level")[0]["properties"].asJsonObject["level"].asString)
        assertFalse(received("without_level")[0]["properties"].asJsonObject.has("level"))
        // uid is expected as a top-level field of the uploaded event, not under properties.
        assertEquals("u-1", received("without_level")[0]["uid"].asString)
    }

    @Test
    fun goingOnlineForcesAnUpload() {
        val scenes = CopyOnWriteArrayList<String>()
        // Records every name pushed on forceFlowable while subscribed.
        val subscription = EventSink.forceFlowable.subscribe { scenes += it }
        // Robolectric drops registered callbacks between tests: the process's monitor registers again.
        Connectivity.of(app).bind()
        val manager = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val network = ShadowNetwork.newInstance(1)
        // Reports the network lost, with no active network, and then a connected Wi-Fi network, so
        // the change reads as coming back online.
        manager.setActiveNetworkInfo(null)
        manager.networkCallbacks.forEach { it.onLost(network) }
        manager.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)
        )
        manager.networkCallbacks.forEach { it.onAvailable(network) }
        // Disposed before the wait, so the wait passes only if NETWORK was delivered by this
        // point.
        subscription.dispose()
        assertTrue(await(5) { scenes.contains("NETWORK") })
    }

    @Test
    fun removedListenersHearNothingAndEmptyMapsAreNull() {
        val kept = CopyOnWriteArrayList<Pair<Int, String?>>()
        val removed = CopyOnWriteArrayList<Pair<Int, String?>>()
        // Kept in vals so that the same lambda instance goes to add and to remove; a fresh lambda
        // would not match the stored one.
        val keptListener: (Int, String?) -> Unit = { code, value -> kept += code to value }
        val removedListener: (Int, String?) -> Unit = { code, value -> removed += code to value }
        EventHandler.INSTANCE.addEventHandler(keptListener)
        EventHandler.INSTANCE.addEventHandler(removedListener)
        EventHandler.INSTANCE.removeEventHandler(removedListener)
        // A map is passed on as a JSON string and an empty map as null, with 203 as EVENT_FG's
        // code.
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_FG, mapOf("duration" to 5))
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_FG, emptyMap())
        // Removed so that this listener records nothing into kept during later tests.
        EventHandler.INSTANCE.removeEventHandler(keptListener)
        assertEquals(listOf(203 to "{\"duration\":5}", 203 to null), kept)
        assertTrue(removed.isEmpty())
    }

    @Test
    fun activeWorkerUploadsSessionActiveOrRetries() {
        // Counted first, because heard keeps the failures of earlier tests.
        val failures = heard(AnalyticsCode.ERROR_SESSION_START_ERROR).size
        assertEquals(ListenableWorker.Result.success(), worker(ActiveWorker::class.java))
        // The worker's session_active is expected to carry method worker under ext, where the
        // start's carries it under params.
        assertEquals("worker", received("session_active").last()["ext"].asJsonObject["method"].asString)
        val prefs = PreferencesManager.getInstance(app)
        // A second collector is opened and closed by use, leaving a base URL whose port no longer
        // listens, so the upload fails and the worker asks for a retry.
        prefs.uploadEventBaseUrl = Collector().use { it.baseUrl }
        try {
            assertEquals(ListenableWorker.Result.retry(), worker(ActiveWorker::class.java))
        } finally {
            // Restored even if the assertion throws, since later tests upload through the same
            // preferences.
            prefs.uploadEventBaseUrl = collector.baseUrl
        }
        // The failed attempt is expected to add exactly one ERROR_SESSION_START_ERROR.
        assertEquals(failures + 1, heard(AnalyticsCode.ERROR_SESSION_START_ERROR).size)
    }

    @Test
    fun anOfflineStartLeavesSessionActiveToOneWorker() {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetworkInfo
        val sent = received("session_active").size
        // No active network while the two engines below start.
        shadowOf(manager).setActiveNetworkInfo(null)
        try {
            // Two more starts; their own uploads are held so that they leave the other tests alone.
            repeat(2) {
                EventEngine(app, guruRepository = ServiceLocator.provideGuruRepository(app)).apply {
                    start(null)
                    setEnableUpload(false)
                }
            }
        } finally {
            shadowOf(manager).setActiveNetworkInfo(network)
        }
        // single() fails unless the two offline starts left exactly one unique ActiveWorker job.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(ActiveWorker.WORKER_NAME).get().single()
        with(WorkManagerTestInitHelper.getTestDriver(app)!!) {
            // The driver marks the job's constraints and initial delay as met, so the job runs at
            // once on the synchronous executor.
            setAllConstraintsMet(work.id)
            setInitialDelayMet(work.id)
        }
        // The job's own session_active is expected on top of those counted before.
        assertTrue(await { received("session_active").size > sent })
    }

    @Test
    fun analyticsWorkerUploadsByItselfWithoutAnEngine() {
        // The worker ran in start() with no engine, only the stored row and the base URL.
        assertEquals(ListenableWorker.Result.success(), workerWithoutEngine)
        assertTrue(collector.names().contains("stored_earlier"))
    }

    @Test
    fun scheduledAnalyticsWorkerHandsOverToTheRunningEngine() {
        // Expects initialize to have enqueued exactly one unique periodic AnalyticsWorker job,
        // tagged and needing a connected network.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(AnalyticsWorker.WORKER_NAME).get().single()
        assertTrue(work.tags.contains(AnalyticsWorker.WORKER_TAG))
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
        val scenes = CopyOnWriteArrayList<String>()
        val subscription = EventSink.forceFlowable.subscribe { scenes += it }
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // Meeting the constraints and the period delay runs the job on the synchronous executor
        // before the subscription is disposed.
        driver.setAllConstraintsMet(work.id)
        driver.setPeriodDelayMet(work.id)
        subscription.dispose()
        assertTrue(scenes.contains("AnalyticsWorker"))
    }

    @Test
    fun foregroundTimeIsStoredByTicksAndLoggedOnPause() {
        // The process lifecycle is driven by hand through its registry.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        val prefs = PreferencesManager.getInstance(app)
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        // Robolectric's main looper moves 20 s ahead and runs the delayed tasks posted to it; the
        // stored total is expected to reach 20,000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertTrue(await(8) { prefs.getTotalDurationFgEvent() == 20_000L })
        // Pause and stop are expected to notify EVENT_FG with the 20,000 ms, reset the stored
        // total to 0 and upload guru_engagement with that duration.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        assertTrue(heard(AnalyticsCode.EVENT_FG).contains("{\"duration\":20000}"))
        assertEquals(0L, prefs.getTotalDurationFgEvent())
        assertTrue(await { received("guru_engagement").any { it["params"].asJsonObject["duration"].asLong == 20_000L } })
    }

    @Test
    fun aStoredForegroundTimeIsReportedAtTheNextStart() {
        // A total left as if by a previous run; a new FgHelper is expected to report it when
        // initialized.
        PreferencesManager.getInstance(app).setTotalDurationFgEvent(42_000L)
        FgHelper(app).ensureInitialized()
        // Reported as 42001, one more than the 42,000 stored.
        assertTrue(heard(AnalyticsCode.EVENT_FG).contains("{\"duration\":42001}"))
    }

    @Test
    fun thePlantedTreeWritesTheLogFile() {
        // Read back at once, so the line is expected to be in the file by the time Timber.i
        // returns.
        Timber.i("persistent marker")
        assertTrue(File(app.filesDir, "guru_analytics.log").readText().contains("persistent marker"))
    }

    @Test
    fun extHelpers() {
        // Neither call may throw: a null receiver and a Closeable whose close throws are both
        // passed over.
        null.closeQuietly()
        Closeable { throw IllegalStateException("close") }.closeQuietly()
        assertEquals("", null.getUrlEncoded())
        // Form encoding: the space becomes + and & becomes %26.
        assertEquals("a+b%26c", "a b&c".getUrlEncoded())
        // Two nulls count as a match, but a null needle in non-null text does not.
        assertTrue(containsCaseInsensitive(null, null) && containsCaseInsensitive("Guru", "UR"))
        assertFalse(containsCaseInsensitive("Guru", null))
    }
}
