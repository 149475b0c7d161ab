/*
 * Wall-clock time in epoch ms, which deriveEvent uses to stamp events.
 */
package guru.core.analytics.utils

object DateTimeUtils {
    fun eventAt(): Long = System.currentTimeMillis()
}
