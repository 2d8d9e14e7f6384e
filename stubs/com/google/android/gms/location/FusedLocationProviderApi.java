// A stand-in for Google Play services' fused location provider, written for this app: it asks the
// platform LocationManager for updates and hands each fix to the app's listener.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.e_2;
import com.google.android.gms.common.api.f_2;

public final class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /**
     * requestLocationUpdates: high accuracy asks GPS, anything else the network provider, at the
     * request's interval; a null looper means the main looper. The updates stop when the client
     * disconnects.
     */
    public f_2<Status> a(e_2 client, LocationRequest request, final c_2 listener, Looper looper) {
        final LocationManager locationManager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        final LocationListener platformListener = listener::c;
        try {
            locationManager.requestLocationUpdates(provider, request.intervalMillis, 0f,
                    platformListener, looper != null ? looper : Looper.getMainLooper());
        } catch (RuntimeException e) {
            return new f_2<>(new Status(Status.ERROR, e.getMessage()));
        }
        client.addDisconnectAction(() -> locationManager.removeUpdates(platformListener));
        return new f_2<>(new Status(Status.SUCCESS, null));
    }
}
