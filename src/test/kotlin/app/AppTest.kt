/*
 * Exercises the app as Robolectric starts it. It covers the Flutter engine the application builds
 * and caches, MainActivity's launch, the notification channel, immersive mode and deep links. It
 * also covers what the system, country-code and vibration channels answer to calls made as if from
 * Dart. The DartExecutor used here records entrypoint runs and messages sent to Dart, and it can
 * play calls from Dart, so each test checks replies and recorded sends without running Dart code.
 */
package app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import app.guru.system.GuruApp
import app.guru.system.GuruSystemListener
import com.galnelin.flutter.plugin.countrycodes.country_codes.CountryCodesPlugin
import flutter.guru.block.BlockApp
import flutter.guru.block.MainActivity
import guru.vibration.flutter.guru_vibration_flutter.GuruVibrationFlutterPlugin
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.util.ReflectionHelpers
import java.lang.ref.SoftReference
import java.time.Duration
import java.util.Locale

/** The application is created lazily, so that each test names its process first, as the host does. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppTest {
    /**
     * The package name, which is also the main process name and the engine's cache key.
     */
    private val pkg = "flutter.guru.block"
    /**
     * Both flags together; checks mask with this value so that other flags don't matter.
     */
    private val fullscreen = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

    @Before
    fun forgetEarlierApps() {
        // Clearing the static app reference and the cached engine keeps an earlier test's app from
        // being found.
        GuruApp.app = SoftReference(null)
        FlutterEngineCache.getInstance().put(pkg, null)
    }

    private fun start(process: String = pkg): BlockApp {
        // The process name must be set before getApplication, which creates the app lazily.
        ShadowProcess.setProcessName(process)
        return RuntimeEnvironment.getApplication() as BlockApp
    }

    private fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun dart(): DartExecutor = GuruApp.getApplication()!!.flutterEngine.dartExecutor

    private fun call(channel: String, method: String, arguments: Any? = null): DartExecutor.Reply =
        dart().callFromDart(channel, method, arguments)!!

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun appStartsItsEngineOnlyInTheMainProcess() {
        val app = start()
        assertSame(app, GuruApp.getApplication())
        assertSame(app.flutterEngine, FlutterEngineCache.getInstance().get(pkg))
        // Plug-ins are attached in the order they were registered.
        assertEquals(
            listOf(CountryCodesPlugin::class.java, GuruVibrationFlutterPlugin::class.java),
            app.flutterEngine.plugins.attached.map { it.javaClass })
    }

    @Test
    fun otherProcessStartsNothing() {
        // A secondary process such as ":remote" gets no app reference and no engine.
        start("$pkg:remote")
        assertNull(GuruApp.getApplication())
        assertNull(FlutterEngineCache.getInstance().get(pkg))
    }

    @Test
    fun launchRunsOnTheCachedEngineAndCreatesTheChannel() {
        val app = start()
        val activity = launch().get()
        // A second launch reuses the engine and doesn't run the Dart entrypoint again.
        launch()
        assertSame(app.flutterEngine, activity.flutterEngine)
        assertEquals(1, app.flutterEngine.dartExecutor.entrypointRuns)
        assertNotNull(activity.navigatorChannel)
        val channel = notifications(app).getNotificationChannel("block_puzzle_default")
        assertEquals("Block Puzzle", channel.name)
        assertEquals("Game reminders and news", channel.description)
    }

    @Test
    fun launchKeepsAnExistingChannel() {
        val app = start()
        // The channel already exists, under another name, before launch, and launch must leave it
        // as it is.
        notifications(app).createNotificationChannel(
            NotificationChannel("block_puzzle_default", "Kept", NotificationManager.IMPORTANCE_LOW))
        launch()
        assertEquals("Kept", notifications(app).getNotificationChannel("block_puzzle_default").name)
    }

    private fun notifications(app: Context) =
        app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Test
    fun systemChannelReachesTheListener() {
        start()
        val decor = launch().get().window.decorView
        // The flags are cleared first, so any flags set afterwards can only come from handling the
        // call.
        decor.systemUiVisibility = 0
        val reply = call("guru_sdk/system", "first_effective_frame_rendered")
        assertNull(reply.errorCode)
        assertEquals(fullscreen, decor.systemUiVisibility and fullscreen)
        // Any other method gets some answer rather than notImplemented.
        assertFalse(call("guru_sdk/system", "other").notImplemented)
    }

    @Test
    fun throwingListenerAnswersError() {
        // A listener attached this way is the one the system channel calls, and its exception
        // becomes the "error" code.
        start().attachedActivity(object : GuruSystemListener {
            override fun onFirstEffectiveFrameRendered() = throw IllegalStateException("boom")
        })
        assertEquals("error", call("guru_sdk/system", "first_effective_frame_rendered").errorCode)
    }

    @Test
    fun immersiveModeHidesTheBarsAgain() {
        start()
        val activity = launch().get()
        val decor = activity.window.decorView
        decor.systemUiVisibility = 0
        activity.onWindowFocusChanged(true)
        // 100 ms after focus returns, both flags are set again.
        idle(100)
        assertEquals(fullscreen, decor.systemUiVisibility and fullscreen)

        decor.systemUiVisibility = 0
        // Cleared flags are not restored within one second, but they are restored within two.
        idle(1000)
        assertEquals(0, decor.systemUiVisibility)
        idle(1000)
        assertEquals(fullscreen, decor.systemUiVisibility and fullscreen)

        decor.systemUiVisibility = 0
        idle(100)
        // While FULLSCREEN stays set, nothing restores the navigation flag, even after three
        // seconds.
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        idle(3000)
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.systemUiVisibility)
    }

    @Test
    fun deepLinkReachesDartAfter100ms() {
        start()
        val controller = launch()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("blockpuzzle://level/7")))
        // Forwarding waits 100 ms: nothing has been sent at 99 ms, and the link is sent at 100 ms.
        idle(99)
        assertTrue(dart().sentToDart.isEmpty())
        idle(1)
        val (channel, call) = dart().sentToDart.single()
        assertEquals("block.puzzle.free.games.channels.NAVIGATOR", channel)
        assertEquals("openLink", call.method)
        // The link goes to the NAVIGATOR channel as openLink, with the URI string under "uri".
        assertEquals(mapOf("uri" to "blockpuzzle://level/7"), call.arguments)
    }

    @Test
    fun launchLinkReachesDart() {
        start()
        // A link in the launching intent is forwarded the same way as one that arrives later.
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("blockpuzzle://level/7"))).setup()
        idle(100)
        assertEquals(mapOf("uri" to "blockpuzzle://level/7"), dart().sentToDart.single().second.arguments)
    }

    @Test
    fun dynamicLinksAndIntentsWithoutDataAreNotForwarded() {
        start()
        val controller = launch()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("blockpuzzle://level/7"))
            .putExtra("com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA", byteArrayOf()))
        controller.newIntent(Intent(Intent.ACTION_VIEW))
        idle(500)
        assertTrue(dart().sentToDart.isEmpty())
    }

    @Test
    fun countryCodesAnswerTheLocale() {
        start()
        val locale = Locale.getDefault()
        assertEquals(locale.country, call("country_codes", "getRegion").value)
        assertEquals(locale.language, call("country_codes", "getLanguage").value)
        // getLocale answers the language, then the country, then a map from country code to
        // country name in the requested language, for example "DE" to "Germany" for "en".
        val answer = call("country_codes", "getLocale", "en").value as List<*>
        assertEquals(listOf(locale.language, locale.country), answer.take(2))
        assertEquals("Germany", (answer[2] as Map<*, *>)["DE"])
        assertTrue(call("country_codes", "getFlag").notImplemented)
    }

    @Test
    fun vibrationPlaysWhatDartAsks() {
        // ShadowVibrator's static fields are set and read through reflection.
        ReflectionHelpers.setStaticField(ShadowVibrator::class.java, "hasVibrator", true)
        start()
        assertEquals(true, call("guru_vibration_flutter", "canVibrate").value)
        assertEquals(true, call("guru_vibration_flutter", "vibrate", mapOf("duration" to 200)).value)
        // vibrate plays its duration argument, which is 200 ms here.
        assertEquals(200L, ReflectionHelpers.getStaticField<Long>(ShadowVibrator::class.java, "milliseconds"))
        assertEquals(true, call("guru_vibration_flutter", "pop").value)
        assertEquals(true, call("guru_vibration_flutter", "peek").value)
        assertEquals(true, call("guru_vibration_flutter", "tryAgain").value)
        assertEquals(true, call("guru_vibration_flutter", "cancelled").value)
        // The last pattern call leaves three 30 ms pulses, 50 ms apart, with no initial delay.
        assertEquals(listOf(0L, 30, 50, 30, 50, 30),
            ReflectionHelpers.getStaticField<LongArray>(ShadowVibrator::class.java, "pattern").toList())
        // Unknown methods answer notImplemented.
        assertTrue(call("guru_vibration_flutter", "buzz").notImplemented)
    }

    @Test
    fun withoutVibratorNothingVibrates() {
        ReflectionHelpers.setStaticField(ShadowVibrator::class.java, "hasVibrator", false)
        start()
        // Without a vibrator, every method answers false, even when given a duration.
        for (method in listOf("canVibrate", "vibrate", "pop", "peek", "cancelled", "tryAgain")) {
            assertEquals(false, call("guru_vibration_flutter", method, mapOf("duration" to 50)).value)
        }
        assertFalse(ReflectionHelpers.getStaticField<Boolean>(ShadowVibrator::class.java, "vibrating"))
    }
}
