/*
 * Stand-in for com.appsflyer.AppsFlyerLib, an install and event analytics service that is not on
 * this machine. It only logs what the app would report.
 */
package com.appsflyer;

import android.content.Context;

import java.util.Map;

import trikita.log.Log;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String customerUserId;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d(TAG, "event " + eventName + " for " + customerUserId + ": " + eventValues);
    }
}
