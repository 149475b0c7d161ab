/*
 * A Timber tree that appends timestamped lines to a file in the app's files dir. Whether a line is
 * kept is decided on each call, so turning debug on through initialize affects every later line.
 */
package guru.core.analytics.log

import android.content.Context
import guru.core.analytics.GuruAnalytics
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Appends each log line to guru_analytics.log in the app's files dir; without [forceLog] only in
 * debug.
 */
class PersistentTree(context: Context, private val forceLog: Boolean = false) : Timber.Tree() {

    private val file = File(context.filesDir, "guru_analytics.log")

    /**
     * SimpleDateFormat isn't thread-safe, and the synchronized log is its only user.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    override fun isLoggable(tag: String?, priority: Int): Boolean =
        forceLog || GuruAnalytics.INSTANCE.isDebug()

    /**
     * A line that can't be written is dropped; logging never fails its caller.
     */
    @Synchronized
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        try {
            // Each line holds the timestamp, the numeric priority, the tag and the message; for
            // example, info is priority 4.
            file.appendText("${dateFormat.format(Date())} $priority ${tag.orEmpty()}: $message\n")
        } catch (e: IOException) {
            // NOP
        }
    }
}
