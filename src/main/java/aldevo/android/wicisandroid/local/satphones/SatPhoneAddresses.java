package aldevo.android.wicisandroid.local.satphones;

import android.content.Context;
import android.content.SharedPreferences;

import aldevo.android.wicisandroid.AldevoApplication;

/**
 * The address of each satellite phone, as a setting in the "SAT_PHONE_ADDRESSES" preferences.
 * A missing setting gives the device's own address that the caller passes in.
 */
public class SatPhoneAddresses {

    public static final String PREFS = "SAT_PHONE_ADDRESSES";
    /** "host:port" of the Thuraya sleeve. */
    public static final String THURAYA = "thuraya_address";
    /** "host:port" of the SideKick box. */
    public static final String SIDEKICK = "sidekick_address";
    /** "host:port" of the Iridium GO's AT command socket. */
    public static final String IRIDIUM_GO = "iridium_go_address";
    /** URL of the Iridium GO's SOAP web service. */
    public static final String IRIDIUM_GO_URL = "iridium_go_url";

    public static String get(String key, String defaultValue) {
        Context context = AldevoApplication.getContext();
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return preferences.getString(key, defaultValue);
    }

    public static String host(String key, String defaultHost) {
        String address = get(key, null);
        return address == null ? defaultHost : address.substring(0, address.lastIndexOf(':'));
    }

    public static int port(String key, int defaultPort) {
        String address = get(key, null);
        return address == null ? defaultPort : Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
    }
}
