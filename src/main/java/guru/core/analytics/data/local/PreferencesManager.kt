/*
 * Persists the library's settings and counters in one SharedPreferences file. There is one
 * instance per process, built from the application context. Most properties go through the Pref
 * delegate, which stores each value under the property's own name, so renaming a property leaves
 * its stored value behind.
 */
package guru.core.analytics.data.local

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PreferencesManager private constructor(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("guru_analytics", Context.MODE_PRIVATE)

    var dnsMode: Int? by Pref()
    var uploadEventBaseUrl: String? by Pref()
    var uploadIpAddressList: String? by Pref()
    var eventCountAll: Int? by Pref()
    var eventCountDeleted: Int? by Pref()
    var eventCountUploaded: Int? by Pref()
    var sessionDate: String? by Pref()
    var sessionCount: Int? by Pref()
    /**
     * Reads true until a value is stored.
     */
    var isFirstOpen: Boolean? by Pref(true)

    /**
     * Pref has no Long branch, so this counter has accessors of its own.
     */
    fun getTotalDurationFgEvent(): Long = prefs.getLong("totalDurationFgEvent", 0L)

    fun setTotalDurationFgEvent(duration: Long) {
        prefs.edit().putLong("totalDurationFgEvent", duration).apply()
    }

    /**
     * Stored under the property's name; null removes it, and a missing value reads [default].
     */
    private class Pref<T>(private val default: T? = null) : ReadWriteProperty<PreferencesManager, T?> {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: PreferencesManager, property: KProperty<*>): T? =
            (thisRef.prefs.all[property.name] as T?) ?: default

        override fun setValue(thisRef: PreferencesManager, property: KProperty<*>, value: T?) {
            val editor = thisRef.prefs.edit()
            // Any other type, null included, removes the key instead of storing a value.
            when (value) {
                is Int -> editor.putInt(property.name, value)
                is String -> editor.putString(property.name, value)
                is Boolean -> editor.putBoolean(property.name, value)
                else -> editor.remove(property.name)
            }
            // apply writes to disk in the background, while the in-memory values change at once.
            editor.apply()
        }
    }

    companion object {
        @Volatile
        private var instance: PreferencesManager? = null

        fun getInstance(context: Context): PreferencesManager = instance ?: synchronized(this) {
            // The second check inside the lock means two racing first calls still build only one
            // instance.
            instance ?: PreferencesManager(context.applicationContext).also { instance = it }
        }
    }
}
