// Stand-in for the ad SDK's internals: the readers of the app and device fields of the bidder token.
package com.ogury.ed.internal

import android.content.Context
import android.os.Build
import android.os.PowerManager

enum class n8 { AD_SYNC }

/** Asks for the fields of a request of kind [c]; the index names the field, the provider reads it from [b]. */
class na(val b: Context, val c: n8) {
    fun a(index: Int, provider: () -> Any?): Any? = provider()
}

class ca(h: na) : () -> Any? by { h.b.applicationInfo.loadLabel(h.b.packageManager).toString() }
class aa(h: na) : () -> Any? by { h.b.resources.displayMetrics.density.toString() }
class da(h: na) : () -> Any? by { h.b.resources.displayMetrics.widthPixels.toString() }
class la(h: na) : () -> Any? by { h.b.resources.displayMetrics.heightPixels.toString() }
class ka(h: na) : () -> Any? by { h.b.resources.configuration.locales[0].language }
class x9(h: na) : () -> Any? by { h.b.resources.configuration.locales[0].country }
class v9(h: na) : () -> Any? by { Build.VERSION.RELEASE }
class ba(h: na) : () -> Any? by { (h.b.getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode }
class y9(h: na) : () -> Any? by { Build.MANUFACTURER }
class z9(h: na) : () -> Any? by { Build.MODEL }
