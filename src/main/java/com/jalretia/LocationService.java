/*
 * Holds the device's last known coordinates for a WebView page. The constructor requests location
 * permissions when fine and coarse are not both granted. Otherwise it reads the last known
 * location once into latitude and longitude. Page scripts call getLocation, which pushes the
 * current values to the page's setLocation function. getLastLocation is private and runs only from
 * the constructor, so a fix is read only when permission was held at construction.
 */
package com.jalretia;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class LocationService {
    private static final String TAG = "LocationService";
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    private Activity _activity;
    private WebView _webView;
    protected Location mLastLocation;
    private FusedLocationProviderClient mFusedLocationClient;
    private Location mLocation;
    /**
     * These stay 0 until a location arrives, so an early getLocation sends "setLocation(0.0,
     * 0.0);".
     */
    public double latitude = 0;
    public double longitude = 0;

    public LocationService(Activity activity, WebView webView) {
        _activity = activity;
        _webView = webView;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);

        if (!checkPermissions()) {
            startLocationPermissionRequest();
        }
        else {
            getLastLocation();
        }
    }

    private boolean checkPermissions() {
        // Both permissions must be granted; either one alone counts as missing.
        return (ActivityCompat.checkSelfPermission(_activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(_activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    private void startLocationPermissionRequest() {
        // The request uses code 1, and the user's answer goes to the activity's
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(
            _activity,
            new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION },
            1);
    }

    @JavascriptInterface
    public void getLocation() {
        Log.v(TAG, "getLocation() called via javascript interface");

        _webView.post(new Runnable() {
            @Override
            public void run() {
                // Double concatenation gives text such as "setLocation(51.5, -0.12);".
                final String js = "setLocation(" + latitude + ", " + longitude + ");";
                Log.d(TAG, js);
                // evaluateJavascript exists from API 19; older versions run the script through a
                // javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    _webView.evaluateJavascript(js, null);
                }
                else {
                    _webView.loadUrl("javascript:" + js);
                }
            }
        });
    }

    private void getLastLocation() {
        mFusedLocationClient
            .getLastLocation()
            .addOnCompleteListener(_activity, new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task) {
                    try {
                        // A successful task can still give a null result when the device has no
                        // known location, and that is logged as a warning.
                        if (task.isSuccessful() && task.getResult() != null) {
                            mLastLocation = task.getResult();
                            latitude = mLastLocation.getLatitude();
                            longitude = mLastLocation.getLongitude();
                            Log.d(TAG, "getLastLocation() longitude: " + longitude + ", latitude: " + latitude);
                        }
                        else {
                            Log.w(TAG, "getLastLocation() exception", task.getException());
                        }
                    }
                    catch (Exception ex) {
                        Log.e(TAG, "", ex);
                    }
                }
            });
    }
}
