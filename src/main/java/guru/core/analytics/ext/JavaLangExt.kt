/*
 * Null-tolerant helpers for Java types: closing a Closeable without throwing, URL-encoding a
 * possibly null string, and a case-insensitive substring test.
 */
package guru.core.analytics.ext

import java.io.Closeable
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.Locale

import timber.log.Timber

fun Closeable?.closeQuietly() {
    if (this != null) {
        try {
            this.close()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }
}

@Throws(UnsupportedEncodingException::class)
fun String?.getUrlEncoded(): String {
    // A null receiver is encoded as an empty string; UTF-8 is used when the runtime supports it,
    // otherwise the platform default encoding.
    return if (Charset.isSupported("UTF-8")) {
        URLEncoder.encode(this ?: "", "UTF-8")
    } else {
        URLEncoder.encode(this ?: "")
    }
}

fun containsCaseInsensitive(str: String?, subString: String?): Boolean {
    // Two nulls count as a match and one null as no match; both sides are lowercased with the
    // default locale, so "Hello" with "ELL" gives true.
    return str == null && subString == null || str != null && subString != null && str.lowercase(
        Locale.getDefault()
    ).contains(
        subString.lowercase(Locale.getDefault())
    )
}
