// Stand-in for the Flutter embedding's engine cache: engines by id.
package io.flutter.embedding.engine

/**
 * Only put and get, unlike Flutter's cache, which adds contains, remove, clear.
 */
class FlutterEngineCache private constructor() {
    private val engines = HashMap<String, FlutterEngine>()

    fun put(engineId: String, engine: FlutterEngine?) {
        if (engine == null) engines.remove(engineId) else engines[engineId] = engine
    }

    fun get(engineId: String): FlutterEngine? = engines[engineId]

    companion object {
        private val instance = FlutterEngineCache()

        @JvmStatic
        fun getInstance() = instance
    }
}
