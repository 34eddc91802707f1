/*
 * Settings a bridge is built from; preCacheContacts is the only non-nullable property.
 */
package com.pridalia.dps.mobile.sdk.bridge.model

interface BridgeConfig {
    var appData: Map<String, Map<String, String>>?
    var appName: String?
    var bgColor: String?
    var icon: String?
    var preCacheContacts: Boolean
    var text: String?
    var textColor: String?
    var url: String?
}
