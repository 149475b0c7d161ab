/*
 * Hosts the Flutter UI on a cached engine, keeps the window in sticky immersive fullscreen, makes
 * sure a notification channel exists and forwards deep-link URIs into Dart. onCreate registers
 * with GuruApp, installs the system-UI visibility listener, creates the channel and handles the
 * launch intent, and onNewIntent repeats the deep-link step for later intents.
 * configureFlutterEngine builds the NavigatorChannel that handleIntent uses, and one shared
 * handler schedules both the re-hiding of system bars and delayed navigation.
 */
package flutter.guru.block

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import androidx.annotation.RequiresApi
import app.guru.system.GuruApp
import app.guru.system.GuruSystemListener
import flutter.guru.block.navigator.NavigatorChannel
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity(), GuruSystemListener {
    /**
     * Lazy, so the service is looked up on first use, once the activity has a context.
     */
    private val platformNotificationManager: NotificationManager by lazy {
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity.
     */
    private val handler: Handler = Handler()
    /**
     * Kept as one instance so removeCallbacks cancels exactly the runnable that postDelayed
     * queued.
     */
    private val hideSystemUICallback: Runnable = Runnable { hideSystemUI() }

    /**
     * Stays null until configureFlutterEngine runs, so callers reach it through safe calls.
     */
    var navigatorChannel: NavigatorChannel? = null

    companion object {
        /**
         * Also used as the delay before system bars are hidden again after they reappear.
         */
        const val splashDisplayDuration = 1500L
    }

    /**
     * The engine that GuruApp warmed up and cached under the package name.
     */
    override fun getCachedEngineId(): String = packageName

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        navigatorChannel = NavigatorChannel(context, flutterEngine.dartExecutor)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When getApplication returns null, the activity is simply not attached.
        GuruApp.getApplication()?.attachedActivity(this)
        observeSystemUiVisibilityChange()
        ensureNotificationChannelCreated()
        handleDeeplinkIntent()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive flags can be cleared while the window is unfocused, so they are reapplied
        // whenever focus returns.
        if (hasFocus) {
            hideSystemUI()
        }
    }

    override fun onFirstEffectiveFrameRendered() {
        hideSystemUI()
    }

    private fun ensureNotificationChannelCreated() {
        val channelId = context.resources.getString(R.string.notification_channel_id)

        if (shouldCreateChannel(channelId)) {
            createChannel(channelId)
        }
    }

    /**
     * The SDK check comes first and short-circuits, so channelExists, which needs API 26, never
     * runs below it; on older devices no channel is created.
     */
    private fun shouldCreateChannel(channelId: String): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !channelExists(channelId)

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createChannel(channelId: String) {
        val channelName = context.getString(R.string.notification_channel_title)
        val channelDescription = context.getString(R.string.notification_channel_description)
        val importance = NotificationManager.IMPORTANCE_HIGH

        val channel = NotificationChannel(channelId, channelName, importance)
        channel.description = channelDescription

        platformNotificationManager.createNotificationChannel(channel)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun channelExists(channelId: String): Boolean {
        // A null result means no channel has this id yet, so later launches skip creation.
        return platformNotificationManager.getNotificationChannel(channelId) != null
    }

    private fun hideSystemUI() {
        // Content is laid out as if the bars were hidden so it does not shift when they toggle,
        // and sticky mode lets a swipe show the bars only briefly.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or // hide nav bar
                View.SYSTEM_UI_FLAG_FULLSCREEN or // hide status bar
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    private fun observeSystemUiVisibilityChange() {
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                handler.postDelayed(hideSystemUICallback, splashDisplayDuration);
            } else {
                handler.removeCallbacks(hideSystemUICallback)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // handleIntent reads the activity's intent, so it must be replaced first or the launch
        // intent would be handled again.
        setIntent(intent)
        handleDeeplinkIntent()
    }

    private fun isDynamicLink(intent: Intent): Boolean {
        val extra: Bundle? = intent.extras
        return extra?.containsKey("com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA") ?: false
    }

    private fun handleIntent(): Boolean {
        val dynamicLink: Boolean = isDynamicLink(intent);
        val extra: Bundle? = intent.extras
        val data: Uri? = intent.data
        Log.w("MainActivity", "handleIntent extras:${extra} dynamicLink:${dynamicLink} data:${data}")

        // An intent carrying the dynamic-link extra counts as handled here and no URI is
        // forwarded.
        if (dynamicLink) {
            return true
        }

        val uri = intent.data
        uri?.let {
            Log.d("MainActivity", "handleIntent uri:${uri}")
            // The URI reaches Dart after 100 ms; if navigatorChannel is still null then, nothing
            // is sent.
            handler.postDelayed(
                {
                    navigatorChannel?.openUri(it.toString())
                }, 100
            )
            return true
        }

        return false
    }

    private fun handleDeeplinkIntent() {
        Log.e("MainActivity", "handleDeeplinkIntent")
        handleIntent();
    }
}
