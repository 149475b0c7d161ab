/*
 * Wraps a Flutter MethodChannel on a fixed channel name and sends URIs to Dart as an "openLink"
 * call whose argument map holds the string under "uri"; no reply is awaited.
 */
package flutter.guru.block.navigator

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class NavigatorChannel(val context: Context, messenger: BinaryMessenger) {
    companion object {
        const val channelName = "block.puzzle.free.games.channels.NAVIGATOR"

        object MethodNames {
            const val PUSH = "navigate"
        }
    }

    val channel: MethodChannel = MethodChannel(messenger, channelName)

    private fun navigate(uri: String) {
        val arguments = hashMapOf("uri" to uri)

        channel.invokeMethod("openLink", arguments)
    }

    /**
     * Sole public entry point.
     */
    fun openUri(uri: String) {
        navigate(uri)
    }
}
