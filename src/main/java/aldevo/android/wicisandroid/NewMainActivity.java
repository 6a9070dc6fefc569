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
import aldevo.android.wicisandroid.lrf.LoginFragment;
import aldevo.android.wicisandroid.webapi.SendUserTierApi;
import trikita.log.Log;
import roboguice.inject.InjectView;

import aldevo.android.wicisandroid.config.SideKickOnEvent;
import aldevo.android.wicisandroid.config.ThurayaOnEvent;
import aldevo.android.wicisandroid.local.LocalDataService;
import aldevo.android.wicisandroid.local.satphones.SatPhoneAddresses;
import aldevo.android.wicisandroid.util.MyPreferences;

import android.os.AsyncTask;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.mt.mtframework.MtThread;
import com.mt.mtframework.VoidFunction;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import aldevo.android.wicisandroid.remote.ConnectionStatusProvider;
import aldevo.android.wicisandroid.response.DashboardPublicURLResponse;
import aldevo.android.wicisandroid.util.CommonMethods;
import aldevo.android.wicisandroid.webapi.DashboardPublicURL;
import aldevo.android.wicisandroid.webapi.DashboardShare;
import aldevo.android.wicisandroid.webapi.SendMailApi;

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
    @Inject
    private SendUserTierApi sendUserTierApi;
    @Inject
    ConnectionStatusProvider connectionStatus;
    @Inject
    SendMailApi sendMailApi;
    @Inject
    DashboardShare dashboardShare;
    @Inject
    DashboardPublicURL dashboardPublicURL;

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
    // The log-in form offers Facebook log-in, so sharing to Facebook is offered too.
    public boolean facebookEnabled = true;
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
    private int lastBackStackCount;

    // Footer tabs, in order: home tiles, Batt/Sig, Settings.
    private static final int[] TAB_TITLES = {R.string.tab_home, R.string.tab_batt_sig, R.string.tab_settings};
    private static final int[] TAB_ICONS = {R.drawable.tab_home, R.drawable.tab_batt_sig, R.drawable.tab_settings};
    private final Fragment[] tabFragments = new Fragment[TAB_TITLES.length];
    private int currentTab = -1;
    private boolean ignoreTabSelection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_main);
        restoreSensorFlags();
        CommonMethods.setMyActivity(this);
        CommonMethods.initializeHyperLog();
        setupFooterTabs();
        startLocalData();
        probeSatPhones();

        if (savedInstanceState == null) {
            // The home screen, loaded under the login, takes the live link's token and guid,
            // which sign-up registers with.
            showCurrentTab(0);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_splash_container, new LoginFragment(), LoginFragment.class.getName())
                    .commit();
        }

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager manager = getSupportFragmentManager();
                int count = manager.getBackStackEntryCount();
                FragmentManager.BackStackEntry top = count > 0 ? manager.getBackStackEntryAt(count - 1) : null;
                // A popped entry is the one that was on top before; the new top is the previous one.
                // A popped entry's id is already cleared, so the shrinking count tells the pop.
                if (lastBackStackEntry != null && count < lastBackStackCount) {
                    eventBus.post(new FragmentPoppedEvent(lastBackStackEntry, top));
                }
                lastBackStackEntry = top;
                lastBackStackCount = count;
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
        // Likewise the wearables: switches the saved Bluetooth devices back on and scans once.
        startActivity(new Intent(this, ConnectDevicesActivity.class).putExtra("initialiseOnly", true));
    }

    /**
     * Probes the three satellite devices in the background, as Settings does, so that the login's
     * "Try satellite" chooses the one that answers.
     */
    private void probeSatPhones() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ThurayaIsAvailable = CommonMethods.pingHost(SatPhoneAddresses.host(SatPhoneAddresses.THURAYA, "192.168.29.1"), SatPhoneAddresses.port(SatPhoneAddresses.THURAYA, 1500), 1000);
                IGoIsAvailable = CommonMethods.pingURL(SatPhoneAddresses.get(SatPhoneAddresses.IRIDIUM_GO_URL, "http://192.168.0.1/sdk/sdk.php"), 4000);
                SidekickIsAvailable = CommonMethods.pingHost(SatPhoneAddresses.host(SatPhoneAddresses.SIDEKICK, "192.168.8.1"), SatPhoneAddresses.port(SatPhoneAddresses.SIDEKICK, 6236), 2000);
            }
        }).start();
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
     * Tells the server, in the background, the user's tier and whether the subscription is paid
     * ("true" or "false").
     */
    public void callSendUserTierAPI(final String username, final String tier, final String subscribed) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendUserTierApi.sendUserTier(username, tier, subscribed);
                } catch (SendUserTierApi.SendUserTierApiException e) {
                    Log.e(TAG, "Sending the user tier failed: " + e.getMessage());
                }
            }
        }).start();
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
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(R.anim.alpha_in, R.anim.alpha_out, R.anim.alpha_in, R.anim.alpha_out);
        }
        // The screens underneath are hidden, not removed, so the tabs keep their state and their
        // bus subscriptions; Back shows them again.
        for (Fragment shown : getSupportFragmentManager().getFragments()) {
            if (shown != null && shown.isAdded() && !shown.isHidden() && shown.getId() == R.id.fl_main_container)
                transaction.hide(shown);
        }
        transaction.add(R.id.fl_main_container, fragment, fragment.getClass().getName());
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
        ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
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
        // Posted before the write, as in Settings: the Thuraya binding stores the latest choice posted.
        eventBus.post(new ThurayaOnEvent(thuraya));
        getSharedPreferences("THURAYA_MODE", MODE_PRIVATE).edit().putBoolean("thuraya_activated", thuraya).commit();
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
        ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi == null || network == null || !network.isConnected() || wifi.getConnectionInfo() == null) {
            return null;
        }
        return wifi.getConnectionInfo().getSSID().replace("\"", "");
    }

    private void setupFooterTabs() {
        for (int i = 0; i < TAB_TITLES.length; i++) {
            TabLayout.Tab tab = tl_footer.newTab().setCustomView(R.layout.tab_footer_item);
            ((ImageView) tab.getCustomView().findViewById(R.id.iv_tab_icon)).setImageResource(TAB_ICONS[i]);
            ((TextView) tab.getCustomView().findViewById(R.id.tv_tab_title)).setText(TAB_TITLES[i]);
            tl_footer.addTab(tab, false);
        }
        tl_footer.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (ignoreTabSelection)
                    return;
                selectedTabView(tab.getCustomView());
                showCurrentTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                showCurrentTab(tab.getPosition());
            }
        });
    }

    /**
     * Marks the given tab view as the selected one and the other tabs as not selected.
     */
    public void selectedTabView(View view) {
        for (int i = 0; i < tl_footer.getTabCount(); i++) {
            View tabView = tl_footer.getTabAt(i).getCustomView();
            boolean selected = tabView == view;
            tabView.setSelected(selected);
            ((TextView) tabView.findViewById(R.id.tv_tab_title)).setTextColor(
                    ContextCompat.getColor(this, selected ? R.color.tab_selected : R.color.tab_unselected));
            tabView.findViewById(R.id.iv_tab_icon).setAlpha(selected ? 1f : 0.5f);
        }
    }

    /**
     * Selects the footer tab at position without switching the screen; showCurrentTab does that.
     */
    public void checkFirst(int position) {
        ignoreTabSelection = true;
        tl_footer.getTabAt(position).select();
        ignoreTabSelection = false;
    }

    /**
     * Shows the tab's screen in the main container and hides the other tabs' screens, which keep
     * their state. Screens opened over a tab with addFragment, or still being added, are closed
     * first.
     */
    public void showCurrentTab(int position) {
        FragmentManager manager = getSupportFragmentManager();
        manager.executePendingTransactions();
        if (manager.getBackStackEntryCount() > 0)
            manager.popBackStack(manager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = manager.beginTransaction();
        for (int i = 0; i < tabFragments.length; i++) {
            if (i != position && tabFragments[i] != null)
                transaction.hide(tabFragments[i]);
        }
        if (tabFragments[position] == null) {
            tabFragments[position] = newTabFragment(position);
            transaction.add(R.id.fl_main_container, tabFragments[position], tabFragments[position].getClass().getName());
        } else {
            transaction.show(tabFragments[position]);
        }
        transaction.commitAllowingStateLoss();
        currentTab = position;
        fl_main_container.post(new Runnable() {
            @Override
            public void run() {
                // After the tab's screen (and any screen it opened) set up, so its title stays.
                toolbar_header.setTitleTextColor(ContextCompat.getColor(NewMainActivity.this, android.R.color.white));
                if (currentTab == 0 && guid != null)
                    setTitle("User: " + guid);
                else
                    setTitle(getString(TAB_TITLES[currentTab]));
                // "Pair" on the welcome screen opens the wearables over the home tiles.
                if (startWithWearables) {
                    startWithWearables = false;
                    addFragment(new WearablesFragment(), true, true);
                }
            }
        });
    }

    private Fragment newTabFragment(int position) {
        switch (position) {
            case 1:
                return new BattSigFragment();
            case 2:
                return new SettingsFragment();
            default:
                return new MeFragment();
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (toolbar_header != null)
            toolbar_header.setTitle(title);
    }

    /**
     * The server can be reached: the phone has a network and, on a satellite phone, its link is up.
     */
    public boolean aldevoIsAvailable() {
        return connectionStatus.isConnectedToNetwork();
    }

    /**
     * Reachable and data went out recently.
     */
    public boolean isAldevoConnected() {
        return connectionStatus.isConnectedToNetwork() && connectionStatus.isDataSentRecently();
    }

    public void showThatItsStripped() {
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setMessage(R.string.stripped_feature)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Sends a queued mail (the SOS) and tells the user how it went; the queue then moves on.
     */
    public void callSendMailAPI(final List<String> to, final String from, final String subject, final String text,
                                final String successMessage, final String failureMessage) {
        final AtomicReference<String> error = new AtomicReference<String>();
        VoidFunction threadFunction = new VoidFunction() {
            @Override
            public void Function() {
                try {
                    sendMailApi.newRequest().setTo(to).setFrom(from).setSubject(subject).setText(text).send();
                } catch (SendMailApi.SendMailApiException e) {
                    error.set(e.getMessage());
                }
            }
        };
        VoidFunction uiFunction = new VoidFunction() {
            @Override
            public void Function() {
                if (error.get() == null) {
                    Toast.makeText(NewMainActivity.this, successMessage, Toast.LENGTH_LONG).show();
                    CommonMethods.logTransaction("Mail sent: " + subject);
                } else {
                    Toast.makeText(NewMainActivity.this, failureMessage, Toast.LENGTH_LONG).show();
                    Log.w(TAG, "Mail send failed: " + error.get());
                    CommonMethods.logTransaction("Mail send failed: " + error.get());
                }
                CommonMethods.markCommandCompleted();
                if (CommonMethods.commandQueueIsEmpty())
                    connectionStatus.getPowerModeManager().getPowerMode().setInReachPaused(false);
            }
        };
        new MtThread().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, threadFunction, uiFunction);
    }

    public void callshareDashboardApi(boolean share, Command command) {
        callshareDashboardApi(share, command, false);
    }

    /**
     * Makes the dashboard public (share) or private at the server, then reads its public URL
     * again. lastError holds the reason of a failure; silent keeps it from being toasted.
     * command gets the result on the UI thread.
     */
    public void callshareDashboardApi(final boolean share, final Command command, final boolean silent) {
        final AtomicBoolean result = new AtomicBoolean();
        VoidFunction threadFunction = new VoidFunction() {
            @Override
            public void Function() {
                try {
                    if (dashboardId == null)
                        readDashboardInfo();
                    if (dashboardId == null) {
                        lastError = "The dashboard is not available";
                        return;
                    }
                    dashboardShare.shareDashboard(guid, dashboardId, share);
                    dashboardIsShared = share;
                    readDashboardInfo();
                    result.set(true);
                } catch (DashboardShare.DashboardShareException e) {
                    lastError = e.getMessage();
                } catch (DashboardPublicURL.DashboardPublicURLException e) {
                    lastError = e.getMessage();
                }
            }
        };
        VoidFunction uiFunction = new VoidFunction() {
            @Override
            public void Function() {
                if (!result.get() && !silent)
                    Toast.makeText(NewMainActivity.this, lastError, Toast.LENGTH_LONG).show();
                if (result.get())
                    updateSocial(dashboardIsShared);
                if (command != null)
                    command.execute(result.get());
            }
        };
        new MtThread().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, threadFunction, uiFunction);
    }

    private void readDashboardInfo() throws DashboardPublicURL.DashboardPublicURLException {
        // The dashboards are found by the live link's token.
        if (token == null)
            return;
        DashboardPublicURLResponse response = dashboardPublicURL.getPublicURL(token);
        if (response != null) {
            publicURL = response.getPublicDashboardUrl();
            dashboardId = response.getId();
            dashboardIsShared = response.isPublic();
        }
    }

    /**
     * Keeps the public dashboard state where the social screens read it.
     */
    public void updateSocial(boolean shared) {
        dashboardIsShared = shared;
        MyPreferences.setPref(this, "public_url_enabled", shared);
        if (publicURL != null)
            MyPreferences.setPref(this, "public_url", publicURL);
    }

    /**
     * Results of requests the activity itself started (billing, social sign-in) go on to the
     * fragments; the ones a fragment started reach it through super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode & 0xffff0000) != 0)
            return;
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.isAdded())
                fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
