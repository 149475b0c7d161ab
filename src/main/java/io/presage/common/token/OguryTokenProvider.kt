/*
 * Builds a Base64 bidder token string, or null when the flag read through profigResponse.d.a is
 * off. The public getBidderToken(Context) creates its collaborators from the context and delegates
 * to the internal overload with empty campaign, creative and DSP fields. The overload reads app
 * identity, screen, settings, system and device values through permissionsHandler, then adds
 * ad-request, Omid and privacy values. It nests these into one object, turns that object into text
 * with a().toString() and encodes the UTF-8 bytes.
 */
package io.presage.common.token

import android.content.Context
import android.util.Base64
import com.iab.omid.library.ogury.Omid
import com.ogury.core.internal.InternalCore
import com.ogury.ed.internal.a3
import com.ogury.ed.internal.aa
import com.ogury.ed.internal.ba
import com.ogury.ed.internal.ca
import com.ogury.ed.internal.da
import com.ogury.ed.internal.e2
import com.ogury.ed.internal.g7
import com.ogury.ed.internal.h9
import com.ogury.ed.internal.i1
import com.ogury.ed.internal.i2
import com.ogury.ed.internal.j9
import com.ogury.ed.internal.k0
import com.ogury.ed.internal.k9
import com.ogury.ed.internal.ka
import com.ogury.ed.internal.la
import com.ogury.ed.internal.m
import com.ogury.ed.internal.m0
import com.ogury.ed.internal.mb
import com.ogury.ed.internal.n8
import com.ogury.ed.internal.na
import com.ogury.ed.internal.nb
import com.ogury.ed.internal.o0
import com.ogury.ed.internal.o2
import com.ogury.ed.internal.p
import com.ogury.ed.internal.pb
import com.ogury.ed.internal.q9
import com.ogury.ed.internal.sa
import com.ogury.ed.internal.t9
import com.ogury.ed.internal.v9
import com.ogury.ed.internal.va
import com.ogury.ed.internal.x9
import com.ogury.ed.internal.xa
import com.ogury.ed.internal.y9
import com.ogury.ed.internal.z9
import kotlin.jvm.JvmStatic
import kotlin.text.Charsets

object OguryTokenProvider {

    /**
     * Lets Java callers invoke the method statically instead of going through the object's
     * INSTANCE field.
     */
    @JvmStatic
    fun getBidderToken(context: Context): String? {
        // The public path passes k9.b as profigResponse. The Omid check below reads k9.b directly
        // whatever profigResponse holds, so only this path takes both flags from one object.
        val profigResponse = k9.b
        val coreWrapper = e2(context)
        val appInfo = m0(context, j9.a_2.a(context))
        val androidDevice = k0(context, pb())
        val permissionsHandler = na(context, n8.AD_SYNC)
        // The four empty strings match the overload's defaults, so token requests from here never
        // carry campaign, creative or DSP values.
        return getBidderToken(
            profigResponse,
            i1(coreWrapper, appInfo, androidDevice, permissionsHandler),
            "",
            "",
            "",
            ""
        )
    }

    internal fun getBidderToken(
        profigResponse: q9,
        bidderTokenBodyBuilder: i1,
        campaignId: String = "",
        creativeId: String = "",
        dspCreativeId: String = "",
        dspAwsRegion: String = ""
    ): String? {

        // When the flag is false, nothing is gathered and no exception is thrown; null is the only
        // result.
        return if (profigResponse.d.a) {
            val appInfo = bidderTokenBodyBuilder.b
            val permissionsHandler = bidderTokenBodyBuilder.d

            val appId = appInfo.b.b()
            val packageName: String = appInfo.a.packageName
            // If the package lookup throws or versionName is null, the version becomes an empty
            // string, so the rest of the token is still built.
            val versionName: String = try {
                appInfo.a.packageManager.getPackageInfo(appInfo.a.packageName, 0).versionName ?: ""
            } catch (e: Exception) {
                ""
            }
            // Each value comes from permissionsHandler.a with a number and an object built around
            // the handler, and is then cast. A null result passes through as null, while a
            // non-null result of another type would throw ClassCastException.
            val app = o0(
                appId,
                "android",
                packageName,
                versionName,
                permissionsHandler.a(3, ca(permissionsHandler)) as String?
            )

            val sdk = va("4.7.0")

            val screen = sa(
                null,
                null,
                null,
                permissionsHandler.a(6, aa(permissionsHandler)) as String?,
                permissionsHandler.a(7, da(permissionsHandler)) as String?,
                permissionsHandler.a(8, la(permissionsHandler)) as String?
            )

            val settings = xa(
                permissionsHandler.a(9, ka(permissionsHandler)) as String?,
                null,
                permissionsHandler.a(1, x9(permissionsHandler)) as String?,
                null
            )

            val system = mb(
                permissionsHandler.a(15, v9(permissionsHandler)) as String?,
                permissionsHandler.a(16, ba(permissionsHandler)) as Boolean?
            )

            val device = i2(
                null,
                null,
                permissionsHandler.a(4, y9(permissionsHandler)) as String?,
                permissionsHandler.a(4, z9(permissionsHandler)) as String?,
                screen,
                settings,
                null,
                null,
                system
            )

            val targeting = nb(a3.a())

            val adRequest = m(
                null,
                campaignId,
                creativeId,
                null,
                o2(dspCreativeId, dspAwsRegion)
            )

            // Omid counts as available only when enabled in the profig and its class can be read.
            val omidEnabled: Boolean = if (k9.b.f.a) {
                // Anything thrown while reading Omid.a, a class that can't be loaded too, counts as
                // Omid being unavailable.
                try {
                    Omid.a
                    true
                } catch (e: Throwable) {
                    false
                }
            } else {
                false
            }
            val omidRequest = g7(omidEnabled, 3)

            // Only field c is set on the builder. Its other three fields go into p as the builder
            // left them, with omidRequest appended as the last argument.
            val adSyncBuilder = p.a_2()
            adSyncBuilder.c = adRequest
            val adSync = p(adSyncBuilder.a, adSyncBuilder.b, adSyncBuilder.c, adSyncBuilder.d, omidRequest)

            // These values are read at call time, just before encoding, so each token holds the
            // consent token and age flags current at that moment.
            val privacyCompliance = h9(
                InternalCore.getToken(bidderTokenBodyBuilder.a.a, "consent_token"),
                a3.a("IS_CHILD_UNDER_COPPA"),
                a3.a("IS_UNDER_AGE_OF_GDPR_CONSENT")
            )

            // NO_WRAP leaves out all line terminators, so the token is a single line. The null
            // arguments to t9 leave those slots unset.
            Base64.encodeToString(
                t9(
                    null,
                    null,
                    app,
                    sdk,
                    device,
                    privacyCompliance,
                    targeting,
                    adSync,
                    null
                ).a().toString()
                    .toByteArray(Charsets.UTF_8), Base64.NO_WRAP
            )
        } else {
            // Returned when the flag is off, before any context, package or permissions values are
            // read.
            null
        }
    }
}
