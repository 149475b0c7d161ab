/*
 * Reads the bidder token for the test application and prints it together with its body, which is
 * UTF-8 JSON encoded as Base64 without line wrapping, shown with a two-space indent.
 */
package io.presage.common.token

import android.util.Base64
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Prints the app's bidder token and its decoded body: mvn -q test -Dtest=BidderTokenExample */
@RunWith(RobolectricTestRunner::class)
class BidderTokenExample {

    @Test
    fun printToken() {
        val token = OguryTokenProvider.getBidderToken(RuntimeEnvironment.getApplication())
        println("token: $token")
        println("body: " + JSONObject(String(Base64.decode(token, Base64.NO_WRAP), Charsets.UTF_8)).toString(2))
    }
}
