/*
 * Stand-in for Google Play services (com.google.android.gms), a host service that these machines
 * lack: the result of connecting a client; Play services here always connect.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
