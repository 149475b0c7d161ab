/*
 * Answers calls on the "country_codes" channel with facts about the device's default locale.
 * "getLocale" returns a list holding the language, the country, and a map from every ISO country
 * code to that country's name. The names are localized in the locale tag passed in, or in the
 * default locale's tag when none is given. Both registration paths install a new plugin instance
 * as the handler.
 */
package com.galnelin.flutter.plugin.countrycodes.country_codes

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar
import java.util.HashMap
import java.util.Locale

/** CountryCodesPlugin */
class CountryCodesPlugin : FlutterPlugin, MethodCallHandler {

  private fun getLocalizedCountryNames(localeIdentifier: String?): HashMap<String, String> {
    val countryNames = HashMap<String, String>()
    val lang: String = Locale.getDefault().toLanguageTag()
    val countries = Locale.getISOCountries()
    for (countryCode in countries) {
      // With "fr", country "DE" displays as "Allemagne", because display uses
      // Locale.forLanguageTag of the same identifier.
      val name = Locale(
        localeIdentifier ?: lang,
        countryCode
      ).getDisplayCountry(Locale.forLanguageTag(localeIdentifier ?: lang))
      // Keys are uppercased with the default locale, and a null name is stored as an empty string.
      countryNames[countryCode.uppercase(Locale.getDefault())] = name ?: ""
    }

    return countryNames
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    val channel =
      MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, "country_codes")
    channel.setMethodCallHandler(CountryCodesPlugin())
  }

  companion object {
    @JvmStatic
    fun registerWith(registrar: Registrar) {
      val channel = MethodChannel(registrar.messenger(), "country_codes")
      channel.setMethodCallHandler(CountryCodesPlugin())
    }
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getRegion" -> result.success(java.util.Locale.getDefault().country)
      "getLocale" -> {
        val locale: MutableList<Any> = ArrayList()
        // A missing argument arrives as null, so names fall back to the default locale's tag.
        val arg: String? = call.arguments as String?
        locale.add(java.util.Locale.getDefault().language)
        locale.add(java.util.Locale.getDefault().country)
        locale.add(getLocalizedCountryNames(arg))
        result.success(locale)
      }
      "getLanguage" -> result.success(java.util.Locale.getDefault().language)
      else -> result.notImplemented()
    }
  }

  /**
   * Nothing is cleaned up here, so the handler set on attach is left in place.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
  }
}
