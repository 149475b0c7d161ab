// Stand-in for the ad SDK's internals: the parts of the bidder token body.
package com.ogury.ed.internal

import org.json.JSONObject

/** Keeps its values under the given keys (a letter where the use is unknown); a() gives them as JSON, nulls left out. */
open class Part(keys: String, vararg values: Any?) {
    val b = keys.split(' ').zip(values)
    fun a(): JSONObject = JSONObject().apply { b.forEach { (k, v) -> put(k, if (v is Part) v.a() else v?.let(JSONObject::wrap)) } }
}

class t9(a: Any?, b: Any?, c: o0, d: va, e: i2, f: h9, g: nb, h: p, i: Any?) :
    Part("a b app sdk device privacy_compliance targeting ad_sync i", a, b, c, d, e, f, g, h, i)
class o0(a: String?, b: String, c: String, d: String, e: String?) : Part("id platform package version name", a, b, c, d, e)
class va(a: String) : Part("version", a)
class i2(a: Any?, b: Any?, c: String?, d: String?, e: sa, f: xa, g: Any?, h: Any?, i: mb) :
    Part("a b manufacturer model screen settings g h system", a, b, c, d, e, f, g, h, i)
class sa(a: Any?, b: Any?, c: Any?, d: String?, e: String?, f: String?) : Part("a b c density width height", a, b, c, d, e, f)
class xa(a: String?, b: Any?, c: String?, d: Any?) : Part("language b country d", a, b, c, d)
class mb(a: String?, b: Boolean?) : Part("os_version power_save", a, b)
class nb(a: Map<String, Any?>) : Part("values", a)
class m(a: Any?, b: String, c: String, d: Any?, e: o2) : Part("a campaign_id creative_id d dsp", a, b, c, d, e)
class o2(a: String, b: String) : Part("creative_id aws_region", a, b)
class g7(a: Boolean, b: Int) : Part("enabled b", a, b)
class h9(a: String?, b: Any?, c: Any?) : Part("consent_token is_child_under_coppa is_under_age_of_gdpr_consent", a, b, c)

class p(a: Any?, b: Any?, c: m?, d: Any?, e: g7) : Part("a b ad_request d omid", a, b, c, d, e) {
    /** Builder: starts empty. */
    class Builder(var a: Any? = null, var b: Any? = null, var c: m? = null, var d: Any? = null)

    companion object {
        fun a_2() = Builder()
    }
}
