/*
 * Builds the upload repository and the single HTTP client behind it. The client's DNS falls back
 * to configured addresses in the composite mode. A network interceptor records which server
 * address each request actually reached. GuruAnalyticsImpl.initialize sets dnsMode and
 * uploadIpAddress, and lookups read them on OkHttp's threads.
 */
package guru.core.analytics.data.api

import android.content.Context
import android.net.Uri
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.GuruAnalyticsAudit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import java.net.InetAddress
import java.net.UnknownHostException

object ServiceLocator {

    const val DNS_MODE_COMPOSITE = 1

    private const val UPLOAD_PATH = "event"

    @Volatile
    var dnsMode = 0

    @Volatile
    var uploadIpAddress: List<String> = emptyList()

    /**
     * In the composite mode a host that the system's DNS can't resolve goes to [uploadIpAddress].
     */
    private val dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> = try {
            Dns.SYSTEM.lookup(hostname)
        } catch (e: UnknownHostException) {
            val ips = uploadIpAddress.filter { it.isNotBlank() }
            // Any other mode, or a list holding only blank entries, rethrows the system's own
            // error. With mode 1 and one non-blank entry, that entry becomes the host's only
            // address.
            if (dnsMode != DNS_MODE_COMPOSITE || ips.isEmpty()) throw e
            ips.map { InetAddress.getByName(it) }
        }
    }

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().dns(dns).addNetworkInterceptor { chain ->
            chain.connection()?.route()?.socketAddress?.address?.hostAddress?.let {
                // A network interceptor sees the open connection, so this is the address that was
                // actually used.
                GuruAnalyticsAudit.serverIp = it
            }
            chain.proceed(chain.request())
        }.build()
    }

    /**
     * Without [baseUri], the base URL stored by GuruAnalytics.initialize.
     */
    fun provideGuruRepository(context: Context, baseUri: Uri? = null): GuruRepository {
        val baseUrl = baseUri?.toString() ?: PreferencesManager.getInstance(context).uploadEventBaseUrl
        // resolve works relative to the base path: "/v1/" gives "/v1/event", but "/v1" gives
        // "/event". A base that doesn't parse gives a null URL.
        return GuruRepository(client, baseUrl?.toHttpUrlOrNull()?.resolve(UPLOAD_PATH))
    }
}
