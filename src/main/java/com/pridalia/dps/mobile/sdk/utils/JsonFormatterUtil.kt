package com.pridalia.dps.mobile.sdk.utils

import org.json.JSONException
import org.json.JSONObject

object JsonFormatterUtil {

    @Throws(JSONException::class, IllegalAccessException::class)
    fun toJson(o: Any): JSONObject {
        val c = o.javaClass
        val jsonObject = JSONObject()
        for (f in c.declaredFields) {
            val name = f.name
            f.isAccessible = true
            val value = "${f.get(o)}"
            // Values equal to the encoded marker string are left out
            val endsWith = ConstantsDecoder.endsWith()
            if (value != ConstantsDecoder.endsWith(
                    if (endsWith * 5 % endsWith == 0) "" else ConstantsDecoder.endsWith("", 76),
                    287
                )
            ) {
                jsonObject.put(name, value)
            }
        }
        return jsonObject
    }

    class Exception : RuntimeException()
}
