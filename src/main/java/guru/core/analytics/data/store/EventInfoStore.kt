/*
 * Keeps user properties in memory and in a SharedPreferences file, and stamps them onto each
 * event. initialize loads the stored file once. setUserProperty and removeUserProperties update
 * both copies. deriveEvent serializes an event, together with a snapshot of the current properties
 * and ids, into the JSON row that EventDao stores.
 */
package guru.core.analytics.data.store

import android.content.Context
import android.content.SharedPreferences
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.utils.DateTimeUtils
import guru.core.analytics.utils.GsonUtil
import java.util.concurrent.ConcurrentHashMap

/**
 * User properties, kept across restarts, and the ids (uid, firebaseId) that arrive as properties
 * of those names.
 */
object EventInfoStore {

    private val properties = ConcurrentHashMap<String, String>()

    @Volatile
    private var prefs: SharedPreferences? = null

    @Synchronized
    fun initialize(context: Context) {
        if (prefs != null) return
        val stored = context.getSharedPreferences("guru_analytics_properties", Context.MODE_PRIVATE)
        // putIfAbsent lets values set before initialize win over older stored ones.
        stored.all.forEach { (name, value) -> properties.putIfAbsent(name, value.toString()) }
        prefs = stored
    }

    fun getId(name: String): String? = properties[name]

    fun setUserProperty(name: String, value: String) {
        properties[name] = value
        // Before initialize, prefs is null, so the value lives only in memory.
        prefs?.edit()?.putString(name, value)?.apply()
    }

    fun removeUserProperties(keys: Set<String>) {
        keys.forEach { properties.remove(it) }
        prefs?.edit()?.apply { keys.forEach { remove(it) } }?.apply()
    }

    /**
     * The event happened [elapsed] ms before now.
     */
    fun deriveEvent(item: EventItem, priority: Int, elapsed: Long = 0): EventEntity {
        // For example, a current time of 10000 with elapsed 250 stamps the event at 9750.
        val at = DateTimeUtils.eventAt() - elapsed
        // HashMap copies the properties, so later changes don't alter this event.
        val json = GsonUtil.gson.toJson(
            mapOf(
                "event" to item.eventName,
                "item" to item.item,
                "params" to item.params,
                "ext" to item.ext,
                "properties" to HashMap(properties),
                "uid" to getId("uid"),
                "fid" to getId("firebaseId"),
                "at" to at
            )
        )
        return EventEntity(item.eventName, json, at, priority)
    }
}
