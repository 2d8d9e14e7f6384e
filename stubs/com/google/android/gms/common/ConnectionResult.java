// A stand-in for Google Play services' ConnectionResult, written for this app: the outcome of a
// connection attempt, handed to a GoogleApiClient's failure listener.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + statusCode + "}";
    }
}
