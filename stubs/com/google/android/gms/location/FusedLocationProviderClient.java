// Stand-in for Google Play services' FusedLocationProviderClient. The Play services app is not on
// this host: updates are requested from android.location.LocationManager (GPS for high accuracy,
// and the network provider), and each fix is handed to the callback as a LocationResult.
// Answers with real play-services-tasks Tasks.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final Map<LocationCallback, LocationListener> LISTENERS = new HashMap<>();
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };
        synchronized (LISTENERS) {
            LISTENERS.put(callback, listener);
        }
        try {
            if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                    && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                // Unlike the Play services client, which treats the interval as the wanted rate,
                // this stub ignores the interval and asks for fixes as often as the fastest
                // interval allows. GPS and network fixes reach the callback separately instead of
                // being fused into one stream.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.fastestIntervalMillis, 0f, listener, looper);
            }
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.fastestIntervalMillis, 0f, listener, looper);
            }
        } catch (SecurityException e) {
            removeLocationUpdates(callback);
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (LISTENERS) {
            listener = LISTENERS.remove(callback);
        }
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
