// Stand-in for the Flutter embedding's FlutterActivity: an Activity that runs on the cached engine
// named by getCachedEngineId(), or on an engine of its own, and hands it to configureFlutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache

open class FlutterActivity : Activity() {

    var flutterEngine: FlutterEngine? = null
        private set

    val context: Context get() = this

    open fun getCachedEngineId(): String? = null

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Here an id missing from the cache falls back to a new engine; Flutter throws instead.
        val engine = getCachedEngineId()?.let { FlutterEngineCache.getInstance().get(it) }
            ?: FlutterEngine(this, null, true)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }
}
