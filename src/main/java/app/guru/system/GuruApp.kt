/*
 * Sets up a shared Flutter engine only when the app runs in its main process, where the process
 * name equals the package name. In that process, onCreate stores a soft reference to the app,
 * registers the generated plugins on the lazily built engine and caches the engine under the
 * package name. Dart code starts only when attachedActivity first receives a listener. That call
 * also installs the handler for the "guru_sdk/system" channel, whose calls go through
 * processMethodCall to the listener.
 */
package app.guru.system

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.text.TextUtils
import android.util.Log
import androidx.multidex.MultiDex
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.lang.ref.SoftReference
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference

abstract class GuruApp: Application() {

    companion object {
        @JvmStatic
        var app: SoftReference<GuruApp> = SoftReference(null)

        @JvmStatic
        fun getApplication(): GuruApp? {
            return app.get()
        }
    }

    /**
     * Plugin auto-registration is off, so plugins are added only by registerGuruSdkSystem.
     */
    internal val flutterEngine : FlutterEngine by lazy {
        // Instantiate a FlutterEngine.
        FlutterEngine(applicationContext,null,false)
    }

    private val guruSystemChannel : MethodChannel by lazy {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "guru_sdk/system")
    }

    private val pendingMethodRequest = ConcurrentLinkedQueue<MethodRequest>()
    /**
     * Holds the first listener passed to attachedActivity, and once set it is never cleared here.
     */
    private val attachedListener = AtomicReference<GuruSystemListener?>(null)

    /**
     * Tries four sources in turn: the API 33 call, the first line of /proc/self/cmdline, the
     * running process whose pid matches, and finally the manifest process name.
     */
    private fun getProcessName(context: Context): String? {
        if (Build.VERSION.SDK_INT >= 33) {
            return Process.myProcessName()
        }
        val procName = File("/proc/self/cmdline")
        if (procName.exists() && !procName.isDirectory()) {
            var reader: BufferedReader? = null
            try {
                reader = BufferedReader(InputStreamReader(FileInputStream(procName)))
                val processName = reader.readLine()
                if (!TextUtils.isEmpty(processName)) {
                    return processName.trim { it <= ' ' }
                }
            } catch (ex: Exception) {
            } finally {
                if (reader != null) {
                    try {
                        reader.close()
                    } catch (ex: Exception) {
                    }
                }
            }
        }
        // Reached when the file is missing, unreadable or empty, since read errors are swallowed
        // above.
        val pid = Process.myPid()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        if (manager != null) {
            val processes: List<ActivityManager.RunningAppProcessInfo>? = manager.runningAppProcesses
            if (processes != null) {
                for (process in processes) {
                    if (process.pid == pid) {
                        return process.processName.trim { it <= ' ' }
                    }
                }
            }
        }
        return context.applicationInfo.processName
    }

    private fun processMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d("GuruApp", "processMethodCall: ${call.method}")
        try {
            when (call.method) {
                "first_effective_frame_rendered" -> {
                    attachedListener.get()?.onFirstEffectiveFrameRendered()
                    result.success(null)
                }
                else -> result.success(null)
            }
        } catch (t: Throwable) {
            // An exception thrown by the listener goes back to Dart as code "error" with its
            // message.
            result.error("error", t.message, null)
        }
    }

    private fun registerGuruSdkSystem(){
        GeneratedPluginRegister.registerGeneratedPlugins(flutterEngine)
        // Other code can fetch this engine from the cache using the package name as the key.
        FlutterEngineCache.getInstance().put(packageName,flutterEngine)
    }

    internal fun attachedActivity(listener: GuruSystemListener){
        Log.i("GuruApp", "attachedActivity")
        // Only the first call passes this check, so the handler is set and the entrypoint runs
        // once, and later listeners are ignored.
        if (attachedListener.compareAndSet(null, listener)){
            guruSystemChannel.setMethodCallHandler { call, result ->
                processMethodCall(call,result)
            }
            flutterEngine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
        }
    }

    override fun onCreate() {
        // Secondary processes, such as one named "pkg:remote", skip engine setup entirely.
        if(getProcessName(this) == packageName){
            app = SoftReference(this)
            super.onCreate()
            MultiDex.install(this)
            registerGuruSdkSystem()
        }else {
            super.onCreate()
        }
    }

}
