package aldevo.android.wicisandroid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.util.List;
import java.util.regex.Pattern;

import aldevo.android.wicisandroid.inapp.IabHelper;
import roboguice.inject.InjectView;

import aldevo.android.wicisandroid.config.SideKickOnEvent;
import aldevo.android.wicisandroid.config.ThurayaOnEvent;
import aldevo.android.wicisandroid.local.LocalDataService;
import aldevo.android.wicisandroid.util.MyPreferences;

/**
 * The app's main screen: a toolbar, the login and welcome area fl_splash_container, the content
 * area fl_main_container and a footer of tabs.
 */
public class NewMainActivity extends BaseActivity {
    private static final String TAG = "NewMainActivity";

    public static final int NO_SUBS = 0;
    public static final int LITE_SUBS = 1;
    public static final int FULL_SUBS = 2;

    public static final String ITEM_SKU_OLD = "wicis_subscription";
    public static final String ITEM_SKU_LITE = "wicis_subscription_lite";
    public static final String ITEM_SKU_FULL = "wicis_subscription_full";

    /**
     * Called on the UI thread with the result of a server call.
     */
    public interface Command {
        void execute(boolean result);
    }

    @Inject
    public EventBus eventBus;
    @Inject
    private LocalDataService localDataService;

    @InjectView(R.id.toolbar_header)
    public Toolbar toolbar_header;
    @InjectView(R.id.tl_footer)
    public TabLayout tl_footer;
    @InjectView(R.id.fl_splash_container)
    public FrameLayout fl_splash_container;
    @InjectView(R.id.fl_main_container)
    public FrameLayout fl_main_container;

    public String token;
    public String guid;
    public String sessionId;
    public String publicURL;
    public String lastError;
    public String dashboardId;
    public String firstName;
    public String lastName;
    public String userEmail;
    public String current_image_name;
    public String currentTier;
    public Uri imageUri;

    // Seconds to wait for the link before a queued command gives up.
    public int connectionWaitTimeout = 70;

    public boolean loggedIn;
    public boolean loginAttemptComplete;
    public boolean simulateSatConnections;
    public boolean debugSatNetwork;
    public boolean dashboardIsShared;
    public boolean facebookEnabled;
    public boolean startWithWearables;
    public boolean enableAppsFlyer;

    public boolean isStripped;
    public boolean isSubscribed;
    public boolean checkForGoogleSubscription;
    public int subscriptionStatus = NO_SUBS;
    public long subscriptionStartDate = -1;
    private IabHelper iabHelper;

    public boolean ThurayaIsAvailable;
    public boolean IGoIsAvailable;
    public boolean SidekickIsAvailable;

    public boolean isUSAUnits;
    public boolean isGPSOn;
    public boolean isAccelOn;
    public boolean isActivOn;
    public boolean isStepTrackOn;
    public boolean isGpsLatest;

    private FragmentManager.BackStackEntry lastBackStackEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_main);
        restoreSensorFlags();
        startLocalData();

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager manager = getSupportFragmentManager();
                int count = manager.getBackStackEntryCount();
                FragmentManager.BackStackEntry top = count > 0 ? manager.getBackStackEntryAt(count - 1) : null;
                // A popped entry is the one that was on top before; the new top is the previous one.
                if (lastBackStackEntry != null && (top == null || top.getId() < lastBackStackEntry.getId())) {
                    eventBus.post(new FragmentPoppedEvent(lastBackStackEntry, top));
                }
                lastBackStackEntry = top;
            }
        });
    }

    /**
     * The GPS screen's switches and the units setting, as they were last saved.
     */
    private void restoreSensorFlags() {
        SharedPreferences prefs = getSharedPreferences("gps_accell", MODE_PRIVATE);
        isGPSOn = prefs.getBoolean("gps_on", false);
        isAccelOn = prefs.getBoolean("accel_on", false);
        isActivOn = prefs.getBoolean("activity_on", false);
        isStepTrackOn = prefs.getBoolean("step_on", false);
        isUSAUnits = MyPreferences.getBooleanPref(this, "UNITS_STATUS");
    }

    /**
     * Starts the phone's data providers, driven once a second, then switches the sensors of the
     * GPS screen back on as they were saved (GpsAccelActivity does that and closes at once).
     */
    private void startLocalData() {
        localDataService.initialiseDataServices();
        startActivity(new Intent(this, GpsAccelActivity.class).putExtra("initialiseOnly", true));
    }

    /**
     * Shows in the toolbar whether GPS readings are coming in; may be called from any thread.
     */
    public void updateGpsLight(final boolean on) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toolbar_header.setLogo(on ? R.drawable.gps_light_on : R.drawable.gps_light_off);
            }
        });
    }

    /**
     * The in-app billing helper, created on first use; its setup is started by the caller.
     */
    public IabHelper getIABHelper() {
        if (iabHelper == null) {
            iabHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        }
        return iabHelper;
    }

    /**
     * Hides the soft keyboard from the focused view.
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows fragment in the main container. With addToBackStack, the entry is named after the
     * fragment's class, so Back returns to the screen before it.
     */
    public void addFragment(Fragment fragment, boolean addToBackStack, boolean animate) {
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(R.anim.alpha_in, R.anim.alpha_out, R.anim.alpha_in, R.anim.alpha_out);
        }
        transaction.replace(R.id.fl_main_container, fragment, fragment.getClass().getName());
        if (addToBackStack) {
            transaction.addToBackStack(fragment.getClass().getName());
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * True when the phone's Wi-Fi is a satellite device's: a device answered on its address, or the
     * Wi-Fi is the remembered satellite connection or is named like one ("SAT12", "Iridium-...").
     */
    public boolean networksIsConnectedToSatEquipment() {
        if (ThurayaIsAvailable || IGoIsAvailable || SidekickIsAvailable) {
            return true;
        }
        String ssid = wifiSsid();
        return ssid != null && (ssid.equals(MyPreferences.getPref(this, "current_sat_connection"))
                || Pattern.compile("^(sat\\d*|iridium.*)$").matcher(ssid.toLowerCase()).find());
    }

    /**
     * Remembers the Wi-Fi of the satellite device the phone is on as "current_sat_connection".
     * True when a satellite connection is remembered.
     */
    public boolean rememberSatelliteConnection() {
        String ssid = wifiSsid();
        if (ssid != null && networksIsConnectedToSatEquipment()) {
            MyPreferences.setPref(this, "current_sat_connection", ssid);
        }
        return MyPreferences.getPref(this, "current_sat_connection").length() > 0;
    }

    /**
     * Smart mode turned off: leaves the phone's own network ("network_switch" off) and joins the
     * remembered satellite Wi-Fi again when the phone knows it.
     */
    public void reconnectToSatelliteWifi() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("network_switch", false).commit();
        String ssid = MyPreferences.getPref(this, "current_sat_connection");
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> networks = wifi == null || ssid.length() == 0 ? null : wifi.getConfiguredNetworks();
        if (networks != null) {
            for (WifiConfiguration network : networks) {
                if (network.SSID != null && network.SSID.replace("\"", "").equals(ssid)) {
                    wifi.enableNetwork(network.networkId, true);
                    wifi.reconnect();
                    return;
                }
            }
        }
    }

    /**
     * Smart mode turned on: remembers the satellite Wi-Fi, then sends over the phone's own network
     * ("network_switch" on) when it is up and is not the satellite device's Wi-Fi, else over the
     * satellite link.
     */
    public void smartNetworkMonit() {
        rememberSatelliteConnection();
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        boolean ownNetwork = network != null && network.isConnected()
                && !(network.getType() == ConnectivityManager.TYPE_WIFI && networksIsConnectedToSatEquipment());
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("network_switch", ownNetwork).commit();
    }

    /**
     * Chooses the link as the Settings radio buttons do: R.id.rb_thuraya, rb_iridium_go, rb_iridium
     * (SideKick with an Iridium phone) or rb_none (the phone's own network); every other satellite
     * mode is turned off.
     */
    public void selectNetwork(int radioButtonId) {
        boolean thuraya = radioButtonId == R.id.rb_thuraya;
        String phoneType = radioButtonId == R.id.rb_iridium_go ? "iGo" : radioButtonId == R.id.rb_iridium ? "iridium" : "none";
        boolean satellite = thuraya || !phoneType.equals("none");
        getSharedPreferences("THURAYA_MODE", MODE_PRIVATE).edit().putBoolean("thuraya_activated", thuraya).commit();
        eventBus.post(new ThurayaOnEvent(thuraya));
        eventBus.post(new SideKickOnEvent(!phoneType.equals("none"), phoneType));
        connectionWaitTimeout = thuraya ? 180 : 70;

        SharedPreferences.Editor modes = PreferenceManager.getDefaultSharedPreferences(this).edit();
        modes.putBoolean("iridium_mode", phoneType.equals("iridium"));
        modes.putBoolean("iridium_go_mode", phoneType.equals("iGo"));
        modes.putBoolean("isatphone_mode", false);
        modes.putBoolean("globalstar_mode", false);
        modes.putBoolean("msat_mode", false);
        // As in Settings: a satellite link sends in in-reach mode, online 10 and offline 15.
        modes.putBoolean("inreach_mode", satellite);
        modes.putInt("online_period", satellite ? 10 : 60);
        modes.putInt("offline_period", satellite ? 15 : 0);
        modes.commit();
    }

    private String wifiSsid() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi == null || network == null || !network.isConnected() || wifi.getConnectionInfo() == null) {
            return null;
        }
        return wifi.getConnectionInfo().getSSID().replace("\"", "");
    }
}
