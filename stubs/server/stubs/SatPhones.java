/*
 * Starts the satellite-phone stand-ins (Thuraya, SideKick, Iridium GO) on 127.0.0.1 and points the
 * app's device address settings at them.
 */
package stubs;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import aldevo.android.wicisandroid.local.satphones.SatPhoneAddresses;

public class SatPhones {
    public static void start() throws IOException {
        ThurayaDevice.start();
        SideKickDevice.start();
        IridiumGoDevice.start();
        Application app = RuntimeEnvironment.getApplication();
        // The app names itself to the Thuraya by the phone's MAC, or by ANDROID_ID when no Wi-Fi
        // hardware address is readable (as in a run without network interfaces); a phone has one.
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a7e11e0c0ffee42");
        }
        app.getSharedPreferences(SatPhoneAddresses.PREFS, Context.MODE_PRIVATE).edit()
                .putString(SatPhoneAddresses.THURAYA, "127.0.0.1:" + ThurayaDevice.port())
                .putString(SatPhoneAddresses.SIDEKICK, "127.0.0.1:" + SideKickDevice.port())
                .putString(SatPhoneAddresses.IRIDIUM_GO_URL, IridiumGoDevice.url())
                .commit();
    }
}
