/*
 * Shared helpers for the AppLovin plugin: builders for argument maps passed across the platform
 * channel, conversion of a MaxAd into a revenue map or a JSON payload, and a stored UID2 token.
 * The current activity sits in an atomic reference that attach and detach set, and both appVersion
 * and the AppLovin configuration lookup read it.
 */
package flutter.guru.guru_applovin_flutter

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.sdk.AppLovinSdk
import flutter.guru.guru_applovin_flutter.log.Logger
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicReference

object AdHelp {

    /**
     * Computed once on first access; if no activity is attached then, the value stays empty for
     * the life of the object.
     */
    val appVersion:String by lazy {
        val act = activity
        act?.packageManager?.getPackageInfo(act.packageName, 0)?.versionName ?: ""
    }

    var uid2Token: String? = null
        private set
    /**
     * Atomic so attach, detach and reads need no extra locking across threads.
     */
    private val activityRef = AtomicReference<Activity?>(null)

    /**
     * Arguments must alternate key and value, so the count must be even; keys go through toString,
     * e.g. ("a", 1, "b", 2) gives {a=1, b=2}.
     */
    fun argumentsMap(vararg args: Any): Map<String, Any>? {
        val map = HashMap<String, Any>()
        var i = 0
        while (i < args.size) {
            val key = args[i].toString()
            map[key] = args[i + 1]
            i += 2
        }
        return map
    }


    /**
     * "id" is written first, so a pair whose key is "id" replaces it.
     */
    fun argumentsMap(id:Int, vararg args: Any): Map<String, Any>? {
        val map = HashMap<String, Any>()
        map["id"] = id
        var i = 0
        while (i < args.size) {
            val key = args[i].toString()
            map[key] = args[i + 1]
            i += 2
        }
        return map
    }

    fun argumentsMapEx(id:Int, parameters:Map<String, Any>): Map<String, Any>? {
        val map = HashMap<String, Any>()
        map["id"] = id
        // Entries from parameters are added after "id", so an "id" key there overrides the given
        // id.
        map.putAll(parameters)
        return map
    }

    fun setUid2Token(uid2Token: String?):Boolean {
        // A null or empty token is rejected with false and the previously stored token is kept.
        if(uid2Token.isNullOrEmpty()) {
            return false;
        }

        this.uid2Token = uid2Token
        return true;
    }

    fun toAdInfo(ad:MaxAd):Map<String, Any> {
        return mapOf(
            "ad_platform" to "MAX",
            "ad_revenue" to ad.revenue,
            "ad_format" to (ad.format?.label ?: "unknown"),
            "ad_source" to (ad.networkName ?: "unknown"),
            "ad_unit_name" to (ad.adUnitId?: "unknown"),
            "ad_creative_id" to (ad.creativeId ?: "unknown"),
            "ad_placement" to (ad.placement ?: "unknown"),
            "ad_network_name" to (ad.networkName ?: "unknown"),
            "ad_network_placement" to (ad.networkPlacement ?: "unknown"),
            "review_creative_id" to (ad.adReviewCreativeId ?: "unknown"),
        )
    }

    fun toAdPayload(ad:MaxAd?):String {
        // A null ad gives an empty string, as does any exception while building, which is logged.
        if(ad == null) return ""

        return try {
            val configuration = AppLovinSdk.getInstance(activity).configuration

            val map = mapOf(
                "ad_platform" to "MAX",
                "id" to (ad.creativeId ?: "unknown"),
                "adunit_id" to ad.adUnitId,
                "placement" to ad.placement,
                "adunit_format" to (ad.format?.label ?: "unknown"),
                "adgroup_id" to "",
                "adgroup_name" to "",
                "adgroup_type" to "",
                "currency" to "USD",
                "country" to configuration.countryCode,
                "app_version" to appVersion,
                "publisher_revenue" to ad.revenue,
                "review_creative_id" to (ad.adReviewCreativeId ?: "unknown"),
                "network_name" to (ad.networkName ?: "unknown"),
                "network_placement_id" to ad.networkPlacement,
                "precision" to "publisher_defined",
            )
            // JSONObject serialises the map, with revenue as a number and nullable fields such as
            // placement included as they come from the ad.
            JSONObject(map).toString()
        }
        catch (e:Throwable) {
            Logger.w("AdHelp", "toAdPayload[[${ad.adUnitId}]] error: ${e.message}")
            ""
        }
    }

    fun attach(activity: Activity) {
        activityRef.set(activity)
    }

    fun detach() {
        activityRef.set(null)
    }

    val activity: Activity? get() = activityRef.get()
}
