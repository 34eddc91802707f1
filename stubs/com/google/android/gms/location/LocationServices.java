// Stand-in for Google Play services' location API (com.google.android.gms.location), which needs
// the Google Play services app that no host here has. Only the called member.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
