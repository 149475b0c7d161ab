/*
 * Pairs an incoming channel call with the result that must answer it.
 */
package app.guru.system

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MethodRequest(val call: MethodCall, val result: MethodChannel.Result)
