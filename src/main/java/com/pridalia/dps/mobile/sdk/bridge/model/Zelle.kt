/*
 * Builds a BridgeConfig whose url is assembled once, at construction: baseURL, institutionId,
 * product and ssoKey are joined by text fetched from ActivityStrings, and any parameters are
 * appended. A non-empty appData is kept and anything else becomes an empty map. Icon, text and
 * colour fields start as empty strings for callers to set.
 */
package com.pridalia.dps.mobile.sdk.bridge.model

import com.pridalia.dps.mobile.sdk.activity.ActivityStrings

class Zelle (
    applicationName: String? = "",
    baseURL: String,
    institutionId: String,
    product:String,
    ssoKey: String,
    appData: Map<String, Map<String, String>>? = null,
    parameters: Map<String, String>? = null
): BridgeConfig {

    override var appName: String? = ""

    override var url: String? = ""
        set(value) {
            try {
                field = value
            } catch (e: Exception) {

            }
        }
    override var icon: String? = ""

    override var text: String? = ""

    override var textColor: String? = ""

    override var bgColor: String? = ""

    override var appData: Map<String, Map<String, String>>? = HashMap()

    override var preCacheContacts: Boolean = false
        set(value) {
            try {
                field = value
            } catch (e: Exception) {

            }
        }

    init {
        appName = applicationName
        // A null or an empty map both become a fresh empty HashMap, so appData is not null after
        // construction.
        if (appData != null && appData.size > 0) {
            this.appData = appData
        } else {
            this.appData = HashMap()
        }
        // The url starts from baseURL, and each later step appends to the previous value, so the
        // segment order is fixed by the order of these statements.
        url = baseURL
        // The path segments come from encoded strings; the fallback branch is only taken for a zero key.
        val key = ActivityStrings.replace()
        val beforeInstitution = ActivityStrings.replace(139, if (key * 3 % key == 0) "" else ActivityStrings.replace(11, ""))
        val key1 = ActivityStrings.replace()
        val beforeProduct = ActivityStrings.replace(23, if (key1 * 5 % key1 != 0) ActivityStrings.replace(77, "") else "")
        url = "$url$beforeInstitution$institutionId$beforeProduct$product"
        val key2 = ActivityStrings.replace()
        val beforeSsoKey = ActivityStrings.replace(3, if (key2 * 4 % key2 == 0) "" else ActivityStrings.replace(78, ""))
        url = "$url$beforeSsoKey$ssoKey"
        if (parameters != null) {
            // Each entry becomes its key followed directly by its value, and entries are joined
            // with no separator in the map's iteration order, so {"a":"1","b":"2"} appends "a1b2".
            this.url += parameters.map { it.key + "" + it.value }.joinToString("", "")
        }
    }
}
