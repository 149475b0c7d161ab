/*
 * Starts the app the way a device does and prints what reached the Dart side. The application is
 * created lazily, so the process name is set first. MainActivity then starts on the cached engine,
 * a deep link arrives as a new intent, and the main looper is idled for 100 ms, which is the delay
 * AppTest shows before a link is forwarded.
 */
package examples

import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.guru.system.GuruApp
import flutter.guru.block.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowProcess
import java.time.Duration

/**
 * Starts the app as the device would: the application from the manifest in its main process, then
 * MainActivity, then a deep link as a new intent. Prints what the Dart side received.
 * Run with: mvn -q test -Dtest=AppStartExample -Dlink=blockpuzzle://level/7
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppStartExample {
    @Test
    fun run() {
        // Only the main process, named after the package, builds the engine. Any other name leaves
        // GuruApp.getApplication() null, and the later !! would throw.
        ShadowProcess.setProcessName("flutter.guru.block")
        println("application: " + RuntimeEnvironment.getApplication().javaClass.name)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link", "blockpuzzle://level/7"))))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val dart = GuruApp.getApplication()!!.flutterEngine.dartExecutor
        println("Dart entrypoint runs: ${dart.entrypointRuns}")
        // A reply with a null error code is printed as success.
        println("Dart side reply to first_effective_frame_rendered: " +
            dart.callFromDart("guru_sdk/system", "first_effective_frame_rendered")?.errorCode.let { it ?: "success" })
        dart.sentToDart.forEach { (channel, call) -> println("Dart received on $channel: ${call.method} ${call.arguments}") }
    }
}
