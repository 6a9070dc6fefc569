/*
 * Stand-in for the phone's own state that Robolectric's shadows leave out by default: a battery,
 * i.e. the sticky ACTION_BATTERY_CHANGED broadcast that every phone has (80 % unless a run has set
 * another level). Location, sensors and Wi-Fi come from Robolectric's shadows as they are.
 */
package stubs;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import org.robolectric.RuntimeEnvironment;

public class Phone {

    public static void start() {
        if (RuntimeEnvironment.getApplication().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)) == null) {
            setBatteryLevel(80);
        }
    }

    public static void setBatteryLevel(int percent) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, percent);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
    }
}
