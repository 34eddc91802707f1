/*
 * Turns any object into a flat JSONObject by reflecting over its fields and storing each value as
 * its string form.
 */
package com.pridalia.dps.mobile.sdk.utils

import com.pridalia.dps.mobile.sdk.activity.ActivityStrings
import org.json.JSONException
import org.json.JSONObject

object JsonFormatterUtil {

    @Throws(JSONException::class, IllegalAccessException::class)
    fun toJson(o: Any): JSONObject {
        val c = o.javaClass
        val jsonObject = JSONObject()
        // Covers only fields declared by the object's own class, static ones included; inherited
        // fields are skipped.
        for (f in c.declaredFields) {
            val name = f.name
            f.isAccessible = true
            // The template turns null into "null" and a field count = 5 into "5".
            val value = "${f.get(o)}"
            // Values equal to the encoded marker string are left out
            val endsWith = ActivityStrings.replace()
            if (value != ActivityStrings.replace(287, if (endsWith * 5 % endsWith == 0) "" else ActivityStrings.replace(76, ""))
            ) {
                jsonObject.put(name, value)
            }
        }
        return jsonObject
    }

    class Exception : RuntimeException()
}
