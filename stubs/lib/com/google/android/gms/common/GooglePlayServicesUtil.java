/*
 * Stand-in for Google Play services (com.google.android.gms), a host service that these machines
 * lack: reports Play services as available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
