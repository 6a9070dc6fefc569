/*
 * Starts the satellite-phone stand-ins (Thuraya, SideKick, Iridium GO) on 127.0.0.1 and points the
 * app's device address settings at them.
 */
package stubs;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import aldevo.android.wicisandroid.local.satphones.SatPhoneAddresses;

public class SatPhones {
    public static void start() throws IOException {
        ThurayaDevice.start();
        SideKickDevice.start();
        IridiumGoDevice.start();
        RuntimeEnvironment.getApplication().getSharedPreferences(SatPhoneAddresses.PREFS, Context.MODE_PRIVATE).edit()
                .putString(SatPhoneAddresses.THURAYA, "127.0.0.1:" + ThurayaDevice.port())
                .putString(SatPhoneAddresses.SIDEKICK, "127.0.0.1:" + SideKickDevice.port())
                .putString(SatPhoneAddresses.IRIDIUM_GO_URL, IridiumGoDevice.url())
                .putString(SatPhoneAddresses.IRIDIUM_GO, "127.0.0.1:" + IridiumGoDevice.atPort())
                .commit();
    }
}
