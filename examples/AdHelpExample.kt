/*
 * Runs AdHelp's helpers against a real MainActivity and prints what each one returns. sampleAd
 * builds a MaxAd from a dynamic proxy that answers from a fixed map of getter names, so no ad SDK
 * call or network is needed. The activity is attached first, because the payload calls read app
 * data through it.
 */
package examples

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import flutter.guru.block.MainActivity
import flutter.guru.guru_applovin_flutter.AdHelp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

/** A MaxAd as the ad SDK would hand it over after a rewarded ad paid. */
fun sampleAd(): MaxAd {
    // Keys are MaxAd getter names. The proxy answers any method not listed with null, and
    // getAdReviewCreativeId answers null on purpose.
    val values = mapOf(
        "getFormat" to MaxAdFormat.REWARDED, "getAdUnitId" to "unit-1", "getNetworkName" to "AppLovin",
        "getNetworkPlacement" to "np-1", "getPlacement" to "level_end", "getCreativeId" to "cr-1",
        "getRevenue" to 0.0125, "getAdReviewCreativeId" to null,
    )
    return Proxy.newProxyInstance(MaxAd::class.java.classLoader, arrayOf(MaxAd::class.java)) { _, method, _ ->
        values[method.name]
    } as MaxAd
}

/** Run with: mvn -q test -Dtest=AdHelpExample */
@RunWith(RobolectricTestRunner::class)
class AdHelpExample {
    @Test
    fun run() {
        // attach comes before the other calls, since AdHelpTest shows that toAdPayload answers an
        // empty string when no activity is attached.
        AdHelp.attach(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        println("argumentsMap: " + AdHelp.argumentsMap("level", 3, "mode", "classic"))
        println("argumentsMap(id): " + AdHelp.argumentsMap(7, "ready", true))
        println("argumentsMapEx: " + AdHelp.argumentsMapEx(7, mapOf("placement" to "level_end")))
        println("setUid2Token: " + AdHelp.setUid2Token("uid2-token") + " -> " + AdHelp.uid2Token)
        println("toAdInfo: " + AdHelp.toAdInfo(sampleAd()))
        println("toAdPayload: " + AdHelp.toAdPayload(sampleAd()))
    }
}
