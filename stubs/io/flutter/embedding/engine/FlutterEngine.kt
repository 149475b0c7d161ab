// Stand-in for the Flutter engine: a DartExecutor stand-in and a plug-in registry that attaches
// each plug-in it is given.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister

class FlutterEngine(
    private val context: Context,
    dartVmArgs: Array<String>?,
    automaticallyRegisterPlugins: Boolean
) {
    val dartExecutor = DartExecutor()
    val plugins = Plugins()

    inner class Plugins {
        val attached = mutableListOf<FlutterPlugin>()

        // Re-adds and re-attaches a plug-in already present; Flutter's registry skips a class
        // already added.
        fun add(plugin: FlutterPlugin) {
            attached.add(plugin)
            plugin.onAttachedToEngine(
                FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor, this@FlutterEngine)
            )
        }
    }

    init {
        if (automaticallyRegisterPlugins) GeneratedPluginRegister.registerGeneratedPlugins(this)
    }
}
