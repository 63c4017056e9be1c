// Stand-in for Google Play services' ConnectionResult (not served): the codes callers compare against.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getErrorCode() {
        return statusCode;
    }

    public String getErrorMessage() {
        // A fixed message for any failure; the real one is usually null.
        return statusCode == SUCCESS ? null : "Google Play services are not available";
    }
}
