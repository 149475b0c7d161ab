// Stand-in for the Flutter engine's DartExecutor. There is no Dart VM: this class plays the Dart
// side. It delivers a call from Dart to the handler that the platform side set for that channel
// and hands back the reply, records what the platform side sends to Dart, and notes that the
// entrypoint ran.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class DartExecutor : BinaryMessenger {

    class DartEntrypoint {
        companion object {
            @JvmStatic
            fun createDefault() = DartEntrypoint()
        }
    }

    /** The platform side's reply to one call from Dart. */
    class Reply : MethodChannel.Result {
        var value: Any? = null
        var errorCode: String? = null
        var notImplemented = false

        override fun success(result: Any?) {
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode
        }

        override fun notImplemented() {
            notImplemented = true
        }
    }

    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    /** What the platform side sent to Dart, in order: channel name and call. */
    val sentToDart = CopyOnWriteArrayList<Pair<String, MethodCall>>()

    var entrypointRuns = 0
        private set

    val binaryMessenger: BinaryMessenger get() = this

    fun executeDartEntrypoint(entrypoint: DartEntrypoint) {
        // Only counts calls, even repeated ones; Flutter's executor runs Dart code and ignores a
        // call once already running.
        entrypointRuns++
    }

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, call: MethodCall) {
        sentToDart.add(channel to call)
    }

    /** Dart calls [method] on [channel]; null when the platform side set no handler for it. */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): Reply? {
        val handler = handlers[channel] ?: return null
        return Reply().also { handler.onMethodCall(MethodCall(method, arguments), it) }
    }
}
