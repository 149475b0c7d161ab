/*
 * Registers the app's Flutter plug-ins with an engine. The order of the adds is the order AppTest
 * expects among the engine's attached plug-ins: country codes first, then vibration.
 */
package io.flutter.plugins

import com.galnelin.flutter.plugin.countrycodes.country_codes.CountryCodesPlugin
import guru.vibration.flutter.guru_vibration_flutter.GuruVibrationFlutterPlugin
import io.flutter.embedding.engine.FlutterEngine

/**
 * The app's plug-ins, registered with the engine by GeneratedPluginRegister.
 */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(CountryCodesPlugin())
        flutterEngine.plugins.add(GuruVibrationFlutterPlugin())
    }
}
