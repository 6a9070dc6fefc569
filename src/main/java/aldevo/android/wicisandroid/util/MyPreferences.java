package aldevo.android.wicisandroid.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings, kept in the private preferences file "aldevo".
 */
public class MyPreferences {
    public static final String PREFS_NAME = "aldevo";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored text, or "" when the key is unset.
     */
    public static String getPref(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    /**
     * The stored text, or "0" when the key is unset or empty, so that it always parses as a number.
     */
    public static String getNZPref(Context context, String key) {
        String value = getPref(context, key);
        return value.isEmpty() ? "0" : value;
    }

    public static boolean getBooleanPref(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static long getLongPref(Context context, String key) {
        return prefs(context).getLong(key, 0);
    }

    public static SharedPreferences.Editor setPref(Context context, String key, String value) {
        SharedPreferences.Editor editor = prefs(context).edit().putString(key, value);
        editor.apply();
        return editor;
    }

    public static SharedPreferences.Editor setPref(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = prefs(context).edit().putBoolean(key, value);
        editor.apply();
        return editor;
    }

    public static SharedPreferences.Editor setPref(Context context, String key, long value) {
        SharedPreferences.Editor editor = prefs(context).edit().putLong(key, value);
        editor.apply();
        return editor;
    }

    public static void removePref(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    public static void removePref(Context context) {
        prefs(context).edit().clear().apply();
    }
}
