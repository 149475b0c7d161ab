// Stand-in for the Flutter embedding's GeneratedPluginRegister: calls the app's own
// io.flutter.plugins.GeneratedPluginRegistrant by reflection.
package io.flutter.embedding.engine.plugins.util

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegister {
    @JvmStatic
    fun registerGeneratedPlugins(flutterEngine: FlutterEngine) {
        // Failures throw here; Flutter's version catches and logs them instead.
        Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
            .getDeclaredMethod("registerWith", FlutterEngine::class.java)
            .invoke(null, flutterEngine)
    }
}
