/*
 * A single, lazily created broadcaster passes analytics codes and an optional string payload to
 * registered callbacks. The callbacks live in a copy-on-write set, so adding the same lambda
 * instance twice keeps only one entry. Each notification iterates over a snapshot, so callbacks
 * can add or remove handlers while they are being notified.
 */
package guru.core.analytics.handler

import guru.core.analytics.utils.GsonUtil

import java.util.concurrent.CopyOnWriteArraySet

class EventHandler private constructor() {
    companion object {
        val INSTANCE: EventHandler by lazy { EventHandler() }
    }
    private val listeners = CopyOnWriteArraySet<(Int, String?) -> Unit>()
    fun notifyEventHandler(code: AnalyticsCode, value: String? = null) {
        if (listeners.isEmpty()) {
            return
        }
        listeners.forEach {
            it.invoke(code.code, value)
        }
    }
    fun notifyEventHandler(code: AnalyticsCode, map: Map<String, Any?>?) {
        if (listeners.isEmpty()) {
            return
        }
        // A null or empty map sends a null value and is not serialized; the early return above
        // also skips serialization when there are no listeners.
        val ext: String? = if (map.isNullOrEmpty()) {
            null
        } else {
            GsonUtil.gson.toJson(map)
        }
        this.notifyEventHandler(code, ext)
    }
    fun addEventHandler(callback: (Int, String?) -> Unit) {
        listeners.add(callback)
    }
    fun clearEventHandler() {
        listeners.clear()
    }
    fun hasListener(): Boolean {
        return listeners.isNotEmpty()
    }
    /**
     * Removal matches by lambda equality, so the caller must pass the same instance it added.
     */
    fun removeEventHandler(callback: (Int, String?) -> Unit) {
        listeners.remove(callback)
    }
}
