/*
 * Replacement for the HyperLog library (com.hypertrack.hyperlog), which no registry serves. It
 * keeps the app's log records in memory, formatted by the set LogFormat, writes them to the
 * Android log too, and hands them back as a list of strings. As the library does, records are
 * kept only after initialize() and at or above the set level.
 */
package com.hypertrack.hyperlog;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class HyperLog {
    private static final List<String> logs = new ArrayList<String>();
    private static Context context;
    private static LogFormat logFormat;
    private static int logLevel = Log.WARN;

    public static synchronized void initialize(Context ctx) {
        context = ctx;
        if (logFormat == null) {
            logFormat = new LogFormat(ctx);
        }
    }

    public static synchronized void setLogLevel(int level) {
        logLevel = level;
    }

    public static synchronized void setLogFormat(LogFormat format) {
        logFormat = format;
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
        keep(Log.DEBUG, "DEBUG", tag, message);
    }

    private static synchronized void keep(int level, String levelName, String tag, String message) {
        if (context == null || level < logLevel) {
            return;
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        logs.add(logFormat.formatLogMessage(levelName, tag, message, iso.format(new Date())));
    }

    /** The kept records, oldest first; deleteLogs also clears them. */
    public static synchronized List<String> getDeviceLogsAsStringList(boolean deleteLogs) {
        List<String> copy = new ArrayList<String>(logs);
        if (deleteLogs) {
            logs.clear();
        }
        return copy;
    }

    public static synchronized void deleteLogs() {
        logs.clear();
    }
}
