/*
 * Replacement for HyperLog's LogFormat (see HyperLog.java): turns one record into its text line.
 * Apps subclass it and override getFormattedLogMessage.
 */
package com.hypertrack.hyperlog;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Builds one log line from a record plus the package name, SDK level and Android ID captured at
 * construction.
 */
public class LogFormat {
    private final String deviceUUID;
    private final String senderName;

    public LogFormat(Context context) {
        deviceUUID = context == null ? null
                : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        senderName = context == null ? null : context.getPackageName();
    }

    String formatLogMessage(String logLevelName, String tag, String message, String timeStamp) {
        return getFormattedLogMessage(logLevelName, tag, message, timeStamp, senderName,
                String.valueOf(Build.VERSION.SDK_INT), deviceUUID);
    }

    public String getFormattedLogMessage(String logLevelName, String tag, String message, String timeStamp,
                                         String senderName, String osVersion, String deviceUUID) {
        return timeStamp + " | " + senderName + " : " + osVersion + " | " + deviceUUID
                + " | [" + logLevelName + "/" + tag + "]: " + message;
    }
}
