/*
 * Sends warnings to Android's log under the caller's tag.
 */
package flutter.guru.guru_applovin_flutter.log

import android.util.Log

object Logger {
    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }
}
