// Stand-in for Google Play services' LocationRequest: holds the interval settings and priority
// that FusedLocationProviderClient hands on to LocationManager.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long intervalMillis = 3600000;
    long fastestIntervalMillis = 600000;
    int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        intervalMillis = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestIntervalMillis = millis;
        return this;
    }

    public LocationRequest setPriority(int value) {
        priority = value;
        return this;
    }
}
