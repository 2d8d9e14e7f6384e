// A stand-in for Google Play services' LocationServices (d_2 in this app's code), written for
// this app.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class d_2 {

    /** The location API, to add to a GoogleApiClient. */
    public static final Api c = new Api("LocationServices.API");

    /** The fused location provider. */
    public static final FusedLocationProviderApi d = new FusedLocationProviderApi();

    private d_2() {
    }
}
