// Stand-in for the Flutter embedding's BinaryMessenger: channels by name, without byte codecs.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
    fun send(channel: String, call: MethodCall)
}
