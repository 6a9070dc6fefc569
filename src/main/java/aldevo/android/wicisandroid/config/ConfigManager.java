/*
 * Turns shared preferences into four EventBus events: sync periods as a PowerMode, a notifications
 * flag, a Thuraya flag and a single satellite phone type. Each publication posts all four in the
 * fixed order set by sendConfigurationEvents. It publishes from a background thread two seconds
 * after construction, again on every change to the default preferences, and whenever publishConfig
 * is called. Subscribers therefore receive a full snapshot each time, never just the changed key.
 */
package aldevo.android.wicisandroid.config;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import javax.inject.Singleton;

import aldevo.android.wicisandroid.AldevoApplication;

@Singleton
public class ConfigManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final EventBus eventBus;
    private final SharedPreferences preferences;

    /**
     * Scales the stored period values into the seconds held by PowerMode; because it is public and
     * static, a change affects every later publication.
     */
    public static int multiplier = 60;

    @Inject
    public ConfigManager(Application application, EventBus eventBus) {
        this.eventBus = eventBus;
        preferences = PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());
        // The listener is registered only on the default preferences, so writing the THURAYA_MODE
        // file read below does not by itself trigger a publication.
        preferences.registerOnSharedPreferenceChangeListener(this);

        // Publish the initial configuration after a short delay
        new Thread() {
            @Override
            public void run() {
                try {
                    // The first snapshot is posted from this thread after the sleep, not inside
                    // the constructor; an interrupt only cuts the wait short.
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendConfigurationEvents();
            }
        }.start();
    }

    public void publishConfig() {
        sendConfigurationEvents();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Whatever the key, the whole configuration is republished.
        System.out.println("key: " + key);
        sendConfigurationEvents();
    }

    private void sendConfigurationEvents() {
        updateSyncRate();
        updateNotificationsOn();
        updateThuraya();
        updateSideKick();
    }

    private void updateSideKick() {
        boolean iridium = preferences.getBoolean("iridium_mode", false);
        boolean isatphone = preferences.getBoolean("isatphone_mode", false);
        boolean globalstar = preferences.getBoolean("globalstar_mode", false);
        boolean msat = preferences.getBoolean("msat_mode", false);
        boolean igo = preferences.getBoolean("iridium_go_mode", false);
        // Flags are checked in a fixed priority, so only the first true one is reported. With
        // iridium_mode and msat_mode both true, the event carries "iridium"; with none true, it
        // carries false and "none".
        if(iridium)
            eventBus.post(new SideKickOnEvent(true, "iridium"));
        else if(isatphone)
            eventBus.post(new SideKickOnEvent(true, "isatphone"));
        else if(globalstar)
            eventBus.post(new SideKickOnEvent(true, "globalstar"));
        else if(msat)
            eventBus.post(new SideKickOnEvent(true, "msat"));
        else if(igo)
            eventBus.post(new SideKickOnEvent(true, "iGo"));
        else
            eventBus.post(new SideKickOnEvent(false, "none"));
    }

    private void updateThuraya() {
        Boolean on = AldevoApplication.getContext().getSharedPreferences("THURAYA_MODE", Context.MODE_PRIVATE).getBoolean("thuraya_activated", false);
        eventBus.post(new ThurayaOnEvent(on));
    }

    private void updateNotificationsOn() {
        // Defaults to true when the key is absent, unlike the other flags.
        Boolean on = preferences.getBoolean("show_notifications", true);
        eventBus.post(new NotificationsOnEvent(on));
    }

    private void updateSyncRate() {
        int offlinePeriod = preferences.getInt("offline_period", 0);
        int onlinePeriod = preferences.getInt("online_period", 60);
        // With the defaults, offline_period 0 and online_period 60 give PowerMode.of(0, 3600).
        PowerMode rate = PowerMode.of(multiplier * offlinePeriod, multiplier * onlinePeriod);
        rate.setInReachMode(preferences.getBoolean("inreach_mode", false));
        // A new PowerMode already starts at zero; the reset keeps every posted rate at zero sent
        // packets.
        rate.clearDataPacketsSentCount();
        eventBus.post(new PowerModeConfigurationEvent(rate));
    }

}
