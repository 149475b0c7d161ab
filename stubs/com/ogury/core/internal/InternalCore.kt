// Stand-in for the ad SDK's internals: the core library's stored tokens.
package com.ogury.core.internal

import android.content.Context

object InternalCore {

    /** Reads the token stored under [key] in the app's own preferences, null when none is stored. */
    @JvmStatic
    fun getToken(context: Context, key: String): String? =
        context.getSharedPreferences("ad_sdk_core", Context.MODE_PRIVATE).getString(key, null)
}
