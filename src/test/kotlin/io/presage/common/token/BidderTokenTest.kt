/*
 * Robolectric tests of the bidder token: it is expected to be Base64 of a JSON body naming the
 * app's package and version and the SDK version, and to be null while the switch k9.b.d.a is off.
 */
package io.presage.common.token

import android.util.Base64
import com.ogury.ed.internal.k9
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BidderTokenTest {

    @Test
    fun tokenOfTheAppCarriesItsPackageVersionAndSdkVersion() {
        val token = OguryTokenProvider.getBidderToken(RuntimeEnvironment.getApplication())!!
        // A token without line breaks fits the NO_WRAP decoding below.
        assertFalse(token.contains('\n'))
        val body = JSONObject(String(Base64.decode(token, Base64.NO_WRAP), Charsets.UTF_8))
        assertEquals("flutter.guru.block", body.getJSONObject("app").getString("package"))
        assertEquals("1.0.0", body.getJSONObject("app").getString("version"))
        assertEquals("4.7.0", body.getJSONObject("sdk").getString("version"))
    }

    @Test
    fun noTokenWhenTheProfigTurnsItOff() {
        // k9 is a process-wide object, so the switch is restored in finally for the tests that
        // follow.
        k9.b.d.a = false
        try {
            assertNull(OguryTokenProvider.getBidderToken(RuntimeEnvironment.getApplication()))
        } finally {
            k9.b.d.a = true
        }
    }
}
