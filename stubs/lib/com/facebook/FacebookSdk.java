/*
 * Stand-in for the Facebook SDK (com.facebook), a sign-in service that is not on this machine.
 * It keeps the application context and names the one Facebook account the stand-in signs in.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    // The account a stand-in login hands back; tests may change it.
    public static String userId = "1000001";
    public static String firstName = "Fay";
    public static String lastName = "Book";
    public static String token = "fb-token-1000001";

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
