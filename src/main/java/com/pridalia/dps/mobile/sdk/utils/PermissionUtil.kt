/*
 * Small stateless helpers around location: a one-button alert on a given activity, a check that
 * either location permission is granted, and a query of whether location services are on. The two
 * checks are independent, so a caller that needs location must pass both.
 */
package com.pridalia.dps.mobile.sdk.utils

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

object PermissionUtil {

    /**
     * The button has no listener, so clicking it only dismisses the dialog.
     */
    fun alertDialogue(activity: Activity, title: String, message: String, button: String) {
        AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(button, null).show()
    }

    fun checkPermissionForLocation(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun isLocationEnabled(context: Context): Boolean =
        LocationManagerCompat.isLocationEnabled(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
}
