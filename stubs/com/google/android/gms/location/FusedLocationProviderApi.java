// A stand-in for Google Play services' fused location provider, written for this app: it asks the
// platform LocationManager for updates and hands each fix to the app's listener.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /**
     * High accuracy asks GPS, anything else the network provider, at the
     * request's interval; a null looper means the main looper. The updates stop when the client
     * disconnects.
     */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener, Looper looper) {
        final LocationManager locationManager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        final android.location.LocationListener platformListener = listener::onLocationChanged;
        try {
            // Play services instead calls back on the calling thread's looper when none is given,
            // and also honors the request's fastest interval, which goes unused here.
            locationManager.requestLocationUpdates(provider, request.intervalMillis, 0f,
                    platformListener, looper != null ? looper : Looper.getMainLooper());
        } catch (RuntimeException e) {
            return new PendingResult<>(new Status(Status.ERROR, e.getMessage()));
        }
        client.addDisconnectAction(() -> locationManager.removeUpdates(platformListener));
        return new PendingResult<>(new Status(Status.SUCCESS, null));
    }
}
