/*
 * Checks AdHelp's argument maps, its UID2 token rule, and how a MaxAd becomes ad info and a JSON
 * payload. The ad comes from sampleAd. The payload checks need an attached MainActivity, which the
 * last test then detaches.
 */
package app

import com.applovin.sdk.AppLovinSdk
import examples.sampleAd
import flutter.guru.block.MainActivity
import flutter.guru.guru_applovin_flutter.AdHelp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdHelpTest {

    @Test
    fun argumentMapsPairKeysWithValues() {
        assertEquals(mapOf("a" to 1, "b" to "x"), AdHelp.argumentsMap("a", 1, "b", "x"))
        // With a leading id, the id goes in under "id" beside the pairs.
        assertEquals(mapOf("id" to 2, "a" to 1), AdHelp.argumentsMap(2, "a", 1))
        // The extra map is applied after the id, so its "id" of 3 replaces 2.
        assertEquals(mapOf("id" to 3, "a" to 1), AdHelp.argumentsMapEx(2, mapOf("a" to 1, "id" to 3)))
    }

    @Test
    fun uid2TokenKeepsTheLastNonEmptyOne() {
        assertTrue(AdHelp.setUid2Token("t1"))
        // Empty and null tokens answer false and leave the stored token unchanged.
        assertFalse(AdHelp.setUid2Token(""))
        assertFalse(AdHelp.setUid2Token(null))
        assertEquals("t1", AdHelp.uid2Token)
    }

    @Test
    fun adInfoAndPayloadCarryTheAdAndTheApp() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AdHelp.attach(activity)
        val info = AdHelp.toAdInfo(sampleAd())
        assertEquals("REWARDED", info["ad_format"])
        assertEquals("AppLovin", info["ad_network_name"])
        // sampleAd's review creative id is null, which comes out as "unknown".
        assertEquals("unknown", info["review_creative_id"])
        val payload = JSONObject(AdHelp.toAdPayload(sampleAd()))
        assertEquals("1.0.0", payload.getString("app_version"))
        // The country must match the SDK's configuration, whatever that is in this environment.
        assertEquals(AppLovinSdk.getInstance(activity).configuration.countryCode, payload.getString("country"))
        assertEquals("cr-1", payload.getString("id"))
        assertEquals(0.0125, payload.getDouble("publisher_revenue"), 0.0)
    }

    @Test
    fun payloadIsEmptyForNoAdOrAFailure() {
        assertEquals("", AdHelp.toAdPayload(null))
        AdHelp.detach()
        // Once the activity is detached, the payload can't be built, so it comes out empty and a
        // warning tagged AdHelp is logged.
        assertEquals("", AdHelp.toAdPayload(sampleAd()))
        assertEquals("AdHelp", ShadowLog.getLogs().last { it.type == android.util.Log.WARN }.tag)
    }
}
