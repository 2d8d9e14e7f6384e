// A stand-in for Google Play services' Status, written for this app: the result code and message
// of an API call.
package com.google.android.gms.common.api;

public final class Status {

    public static final int SUCCESS = 0;
    public static final int ERROR = 13;

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    /** The status code; 0 is success. */
    public int b() {
        return statusCode;
    }

    /** The message, or null when there is none. */
    public String c() {
        return statusMessage;
    }

    /** Whether the call succeeded. */
    public boolean d() {
        return statusCode == SUCCESS;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}";
    }
}
