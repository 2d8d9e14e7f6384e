// A stand-in for Google Play services' fused location provider, written for this app: it asks the
// platform LocationManager for updates and hands each fix to the app's listener.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.e_2;
import com.google.android.gms.common.api.f_2;

import java.util.IdentityHashMap;
import java.util.Map;

public final class FusedLocationProviderApi {

    /** The platform listener registered for each app listener, so a new request replaces the old. */
    private final Map<c_2, LocationListener> registrations = new IdentityHashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * Requests location updates for the listener. High accuracy uses GPS, everything else the
     * network provider; the request's interval is the minimum time between updates. A null looper
     * means the main looper. The updates stop when the client disconnects.
     */
    public f_2<Status> a(e_2 client, LocationRequest request, final c_2 listener, Looper looper) {
        if (client == null || request == null || listener == null) {
            throw new NullPointerException("client, request and listener are required");
        }
        if (!client.g()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        final LocationManager locationManager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return new f_2<>(new Status(Status.ERROR, "No LocationManager"));
        }
        String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER
                : LocationManager.NETWORK_PROVIDER;

        final LocationListener platformListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.c(location);
            }
        };

        synchronized (registrations) {
            LocationListener previous = registrations.remove(listener);
            if (previous != null) {
                locationManager.removeUpdates(previous);
            }
        }
        try {
            locationManager.requestLocationUpdates(provider, request.getInterval(), 0f,
                    platformListener, looper != null ? looper : Looper.getMainLooper());
        } catch (RuntimeException e) {
            return new f_2<>(new Status(Status.ERROR, e.getMessage()));
        }
        synchronized (registrations) {
            registrations.put(listener, platformListener);
        }
        client.addDisconnectAction(new Runnable() {
            @Override
            public void run() {
                synchronized (registrations) {
                    if (registrations.get(listener) == platformListener) {
                        registrations.remove(listener);
                    }
                }
                locationManager.removeUpdates(platformListener);
            }
        });
        return new f_2<>(new Status(Status.SUCCESS));
    }
}
