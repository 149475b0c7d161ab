/*
 * Measures how long the app stays in the foreground and reports it as "guru_engagement" events.
 * start() begins a 5-second timer on a shared single-thread scheduler, and stop() reports the time
 * since the last report and cancels that timer. Each tick saves the unreported time to
 * preferences, or reports it once it reaches 60 seconds. On the first start, any duration saved by
 * an earlier run is reported, together with the time since construction.
 */
package guru.core.analytics.impl

import android.content.Context
import android.os.SystemClock

import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler

import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlin.math.max

import timber.log.Timber

@Suppress("SpellCheckingInspection")
internal class FgHelper(context: Context) {

  companion object {
    /**
     * How frequently do we record an event? Every 5 seconds.
     */
    private const val FG_RECORD_INTERVAL_SECOND: Long = 5L

    /**
     * How long can a [latestActiveAt] be lagged 60s.
     */
    private const val FG_REPORT_INTERVAL_MILLIS: Long = FG_RECORD_INTERVAL_SECOND * 1000L * 12L

    /**
     * Shared by every instance, so each refresh() runs on this one thread.
     */
    private val scheduler: Scheduler =
      Schedulers.from(Executors.newSingleThreadExecutor())
  }

  private var disposable: Disposable? = null

  /**
   * Start of the unreported span. It begins at construction time so the first ensureInitialized()
   * can count the time before start().
   */
  private var latestActiveAt: AtomicLong = AtomicLong(SystemClock.elapsedRealtime())

  private val initialized: AtomicBoolean = AtomicBoolean(false)

  private fun logUserEngagement(duration: Long) {
    Timber.tag("FgHelper").w("[GURU ENGAGEMENT] duration: $duration")

    val bundle = mapOf(
      "duration" to duration
    )
    GuruAnalytics.INSTANCE.logEvent(
      eventName = "guru_engagement",
      bundle = bundle,
      analyticsOptions = AnalyticsOptions(0)
    )
    EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_FG, bundle)
  }

  private val preferencesManager by lazy {
    PreferencesManager.getInstance(context)
  }

  private fun refresh() {
    val now = SystemClock.elapsedRealtime()
    val delta = now - latestActiveAt.get()
    Timber.tag("FgHelper").d("refresh: $delta")
    // With ticks every 5 seconds, a delta of 55000 is only persisted. A delta of 60000 fails this
    // check, so it is reported and the span restarts.
    if (delta < FG_REPORT_INTERVAL_MILLIS) {
      preferencesManager.setTotalDurationFgEvent(delta)
    } else {
      userEngagement(now)
    }
  }

  private fun userActive() {
    ensureInitialized()
    latestActiveAt.set(SystemClock.elapsedRealtime())

    // Replacing an existing timer keeps repeated start() calls from running two tickers at once.
    disposable?.dispose()
    disposable = Flowable.interval(
      FG_RECORD_INTERVAL_SECOND,
      FG_RECORD_INTERVAL_SECOND,
      TimeUnit.SECONDS
    )
      .onBackpressureDrop()
      .subscribeOn(scheduler)
      .subscribe(
        { refresh() },
        { exception ->
          Timber.tag("FgHelper").e(exception)
        }
      )
    GuruAnalyticsAudit.fgHelperInitialized = true
  }

  private fun userEngagement(latestTimestamp: Long) {
    // After stop() the timer is gone, so no span is reported twice.
    if (!isActive) {
      Timber.tag("FgHelper").w("inactive fg helper")
      return
    }

    // Moving the span start forward first means the same time is never counted in a later report.
    val prevTimestamp = latestActiveAt.getAndSet(latestTimestamp)
    if (latestTimestamp > prevTimestamp) {
      val delta = latestTimestamp - prevTimestamp
      logUserEngagement(delta)
      // The persisted running total is now covered by this event.
      preferencesManager.setTotalDurationFgEvent(0)
    }
  }

  private fun userInactive() {
    userEngagement(SystemClock.elapsedRealtime())

    // Disposing must come after userEngagement(), which only reports while isActive is still true.
    disposable?.dispose()
    disposable = null
  }

  internal fun ensureInitialized() {
    // compareAndSet lets only the first caller report the carried-over duration.
    if (initialized.compareAndSet(false, true)) {
      // Report the persisted duration plus the time elapsed since construction (at least 1ms)
      val now = SystemClock.elapsedRealtime()
      val delta: Long = max(1L, now - latestActiveAt.getAndSet(now))
      val previousDuration = preferencesManager.getTotalDurationFgEvent() + delta
      preferencesManager.setTotalDurationFgEvent(0)
      if (previousDuration > 0L) {
        logUserEngagement(previousDuration)
      }
    }
  }

  private val isActive: Boolean
    get() = disposable != null

  fun start() {
    userActive()
  }

  fun stop() {
    userInactive()
  }
}
