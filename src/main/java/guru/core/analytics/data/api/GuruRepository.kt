/*
 * Sends one batch of events to the collector over a shared OkHttp client. Each call builds a
 * Single that makes the blocking request only when it is subscribed, so the subscriber chooses the
 * thread.
 */
package guru.core.analytics.data.api

import io.reactivex.Single
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

class GuruRepository(private val client: OkHttpClient, private val uploadUrl: HttpUrl?) {

    /**
     * Posts the body to the collector and answers its response body; a failed or refused request
     * is an error.
     */
    fun uploadEvents(body: String): Single<String> = Single.fromCallable {
        // uploadUrl is null when no base URL was stored or the stored one didn't parse. The Single
        // then fails without touching the network.
        val url = uploadUrl ?: throw IOException("No upload base url")
        val request = Request.Builder().url(url).post(body.toRequestBody(JSON)).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Upload refused: ${response.code}")
            // use closes the response on both paths, and a missing body answers an empty string.
            response.body?.string().orEmpty()
        }
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
