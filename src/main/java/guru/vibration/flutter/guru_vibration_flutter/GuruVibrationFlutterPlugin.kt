/*
 * Bridges a Flutter method channel named "guru_vibration_flutter" to the Android vibrator service.
 * onAttachedToEngine looks up the Vibrator, records whether the device has one and registers this
 * object as the channel's handler. onMethodCall maps each method name to a one-shot or waveform
 * helper and replies with that helper's Boolean. Each helper returns false and leaves the hardware
 * alone when no vibrator was found, so the Dart side can tell an unsupported device from a played
 * effect.
 */
package guru.vibration.flutter.guru_vibration_flutter

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class GuruVibrationFlutterPlugin :
    FlutterPlugin, MethodCallHandler {
    private var vibrator: Vibrator? = null
    private var hasVibrator: Boolean = true
    /**
     * Assigned only in onAttachedToEngine, but onDetachedFromEngine reads it. Detaching before
     * attaching would therefore throw UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel

    private fun vibrate(duration: Int): Boolean {
        if (this.hasVibrator) {
            // VibrationEffect exists from API 26; older releases only have the plain millisecond
            // overload. A one-shot effect needs a positive duration, so none plays for 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (duration > 0) this.vibrator?.vibrate(
                    VibrationEffect.createOneShot(
                        duration.toLong(),
                        VibrationEffect.DEFAULT_AMPLITUDE
                    )
                )
            } else {
                this.vibrator?.vibrate(duration.toLong())
            }
            // The result means a vibrator exists, not that one vibrated: on API 26+ a duration of
            // 0 plays nothing but still returns true.
            return true
        } else {
            return false
        }
    }

    // Predefined effects need API 29; older devices fall back to a short one-shot vibration.
    private fun vibrateEffect(effect: Int): Boolean {
        if (this.hasVibrator) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                this.vibrator?.vibrate(VibrationEffect.createPredefined(effect))
            } else {
                this.vibrate(10)
            }
            return true
        } else {
            return false
        }
    }

    /**
     * The pattern alternates off and on times in milliseconds, starting with an off delay, and -1
     * plays it once without repeating. For example, {0, 30, 50, 40} buzzes for 30 ms at once,
     * pauses 50 ms, then buzzes 40 ms.
     */
    private fun waveVibrate(pattern: LongArray): Boolean {
        if (this.hasVibrator) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.vibrator?.vibrate(
                    VibrationEffect.createWaveform(
                        pattern,
                        -1
                    )
                )
            } else {
                this.vibrator?.vibrate(pattern, -1)
            }
            return true
        } else {
            return false
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The nullable cast turns a missing service into null, and the Elvis fallback then records
        // that there is no vibrator.
        vibrator = flutterPluginBinding.applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        hasVibrator = vibrator?.hasVibrator() ?: false

        channel =
            MethodChannel(flutterPluginBinding.binaryMessenger, "guru_vibration_flutter")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // An absent duration argument becomes 0, which still answers true on API 26+ when a
        // vibrator exists. Unknown method names get notImplemented, so the Dart future fails with
        // MissingPluginException.
        when (call.method) {
            "canVibrate" -> result.success(hasVibrator)
            "vibrate" -> result.success(vibrate(call.argument<Int>("duration") ?: 0))
            "pop" -> result.success(vibrate(40))
            "peek" -> result.success(vibrate(30))
            "cancelled" -> result.success(waveVibrate(longArrayOf(0, 30, 50, 30, 50, 30)))
            "tryAgain" -> result.success(waveVibrate(longArrayOf(0, 30, 50, 40)))
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only unregisters the handler so the engine stops routing calls here; the vibrator
        // reference and the hasVibrator flag are kept.
        channel.setMethodCallHandler(null)
    }
}
