// Stand-in for the ad SDK's internals: the profig response, the app's settings and the
// collaborators that the bidder token is built from.
package com.ogury.ed.internal

import android.content.Context

/** A switch in the profig response. */
class Switch(var a: Boolean = true)

/** Profig response: d turns the bidder token on, f the open measurement request. */
class q9 {
    val d = Switch()
    val f = Switch()
}

/** Holds the current profig response; everything is on until a test turns it off. */
object k9 {
    var b = q9()
}

/** The values the app sets by key (privacy flags); a() gives them all for targeting. */
object a3 {
    val b = HashMap<String, Any?>()
    fun a(): Map<String, Any?> = b
    fun a(key: String): Any? = b[key]
}

/** The app's id, as stored when the app set it. */
class j9(val a: Context) {
    fun b(): String? = a.getSharedPreferences("ad_sdk", Context.MODE_PRIVATE).getString("asset_key", null)

    companion object a_2 {
        fun a(context: Context) = j9(context)
    }
}

class e2(val a: Context)
class m0(val a: Context, val b: j9)
class pb
class k0(val a: Context, val b: pb)
class i1(val a: e2, val b: m0, val c: k0, val d: na)
