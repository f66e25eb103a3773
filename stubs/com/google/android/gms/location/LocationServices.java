// Stand-in for Google Play services' location entry point (com.google.android.gms.location.LocationServices).
// The Play services app is not on this host: the client it gives hands on to android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
