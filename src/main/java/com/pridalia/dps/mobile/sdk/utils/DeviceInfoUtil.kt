/*
 * Collects device facts into bridge models: the SIM carrier with its MCC and MNC, the manufacturer
 * and product with screen size, the OS release with its version-code name, and the connected Wi-Fi
 * SSID. Each getter builds a fresh model and fills only the fields it can read, so missing data
 * leaves fields unset. getPhoneInfo builds on getScreenResolution, and two of the service lookups
 * take their names from ActivityStrings.replace.
 */
package com.pridalia.dps.mobile.sdk.utils

import android.content.Context
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.pridalia.dps.mobile.sdk.activity.ActivityStrings
import com.pridalia.dps.mobile.sdk.bridge.model.DeviceInfoModel
import com.pridalia.dps.mobile.sdk.bridge.model.DeviceResolution

object DeviceInfoUtil {

    /**
     * Throws NullPointerException if the telephony service is unavailable; with no SIM operator
     * the model comes back with no fields set.
     */
    fun getCarrier(context: Context): DeviceInfoModel {
        val deviceInfoModel = DeviceInfoModel()

        val telephonyManager =
            ContextCompat.getSystemService(context, TelephonyManager::class.java)!!
        val carrierId = telephonyManager.simOperator

        if (!TextUtils.isEmpty(carrierId)) {
            deviceInfoModel.name = telephonyManager.simOperatorName
            // The operator string is MCC followed by MNC, so "310260" gives mcc "310" and mnc
            // "260"; MNC has two or three digits, so it takes the rest.
            deviceInfoModel.mcc = carrierId.substring(0, 3)
            deviceInfoModel.mnc = carrierId.substring(3)
        }

        return deviceInfoModel
    }
    fun getPhoneInfo(context: Context): DeviceInfoModel {
        val phoneInfoModel = DeviceInfoModel()
        phoneInfoModel.name = Build.MANUFACTURER
        phoneInfoModel.model = Build.PRODUCT
        // Each getScreenResolution call queries the display again.
        phoneInfoModel.resolution = getScreenResolution(context).width.toString() + "" +
                getScreenResolution(context).height.toString()
        return phoneInfoModel
    }

    fun getScreenResolution(context: Context): DeviceResolution {
        val deviceResolutionModel = DeviceResolution()

        // From API 30 the display comes from the context itself, which must be tied to a display
        // such as an Activity; older versions use the window manager's default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val display = context.display!!
            val displayMetrics = DisplayMetrics()
            display.getRealMetrics(displayMetrics)

            // in pixels, as on older versions
            deviceResolutionModel.width = displayMetrics.widthPixels.toFloat()
            deviceResolutionModel.height = displayMetrics.heightPixels.toFloat()


        } else {
            // The service name is kept in encoded form
            val endsWith = ActivityStrings.replace()
            val windowManager =
                context.getSystemService(
                    ActivityStrings.replace(40, if (endsWith * 5 % endsWith == 0) "" else ActivityStrings.replace(117, ""))
                ) as WindowManager
            val display = windowManager.getDefaultDisplay()
            val displayMetrics = DisplayMetrics()
            display.getMetrics(displayMetrics)
            deviceResolutionModel.height = displayMetrics.heightPixels.toFloat()
            deviceResolutionModel.width = displayMetrics.widthPixels.toFloat()
        }

        return deviceResolutionModel
    }

    @Throws(IllegalAccessException::class)
    fun getOs(): DeviceInfoModel {
        val deviceInfoModel = DeviceInfoModel()
        // These are the public static fields of VERSION_CODES; getInt ignores its receiver
        // argument for static fields.
        val versionCodes = Build.VERSION_CODES::class.java.fields

        // only the int constants: an instrumented host (Robolectric) adds fields of its own
        val matchingCodes = versionCodes.filter { it.type == Int::class.javaPrimitiveType && it.getInt(Build.VERSION_CODES::class.java) ==
                Build.VERSION.SDK_INT }
        // With SDK_INT 33 the name becomes "TIRAMISU"; with several matches the last in field
        // order wins, and with none the name stays unset.
        matchingCodes.forEach { deviceInfoModel.name = it.name }

        deviceInfoModel.version = Build.VERSION.RELEASE
        return deviceInfoModel
    }

    fun getSSID(context: Context): String? {
        return try {
            val hasPermission = PermissionUtil.checkPermissionForLocation(context)
            var isLocationEnabled: Boolean
            // Location permission is required; above API 28 location services must also be on,
            // below that permission alone is enough. Otherwise the result is an empty string.
            if (hasPermission) {
                if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    isLocationEnabled = PermissionUtil.isLocationEnabled(context)
                } else {
                    isLocationEnabled = true
                }
            } else {
                isLocationEnabled = false
            }

            if (isLocationEnabled) {
                // The service name is kept in encoded form
                val replace = ActivityStrings.replace()
                val wifiManager = context.getSystemService(
                    ActivityStrings.replace(
                        2067,
                        if (replace * 4 % replace != 0) ActivityStrings.replace(89, "") else ""
                    )
                ) as WifiManager
                val connectionInfo = wifiManager.connectionInfo
                // Only a completed association yields an SSID; any other supplicant state gives an
                // empty string.
                if (connectionInfo.supplicantState == SupplicantState.COMPLETED) {
                    connectionInfo.ssid.replace("", "")
                } else {
                    ""
                }
            } else {
                ""
            }
        } catch (e: ArrayOutOfBoundsException) {
            null
        }
    }

    /**
     * Nested unchecked exception type that getSSID turns into a null result.
     */
    class ArrayOutOfBoundsException : RuntimeException()
}
