// Stand-in for the ad SDK's internals: the bundled open measurement library.
package com.iab.omid.library.ogury

object Omid {
    /** The library is present on the class path. */
    val a = true
}
