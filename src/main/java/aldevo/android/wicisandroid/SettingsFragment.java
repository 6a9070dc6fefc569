/*
 * Builds the settings screen and keeps its widgets, the default shared preferences, a separate
 * THURAYA_MODE preference file and the power-mode manager in step. onViewCreated wires click
 * handlers, fills every widget from stored state through setData and setStreamingData, and only
 * then attaches the change listeners; later user changes write preferences and post events on the
 * injected Guava event bus. A satellite-phone choice runs through performTask, which leaves at
 * most one device mode flag set, and three reachability checks enable the matching radio buttons.
 * Dialogs edit periods, geoid correction, personal data, the SOS address, hotspots and the
 * activity log, while logout, unsubscribe and exit end by finishing the activity or killing the
 * process. The fragment stays on the bus from view creation until onDestroy, and a stripped,
 * unsubscribed account has several controls locked behind a touch listener.
 */
package aldevo.android.wicisandroid;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.hypertrack.hyperlog.HyperLog;
import com.mt.mtframework.MtThread;
import com.mt.mtframework.VoidFunction;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;

import roboguice.RoboGuice;
import roboguice.inject.InjectView;

import trikita.log.Log;

import aldevo.android.wicisandroid.config.SideKickOnEvent;
import aldevo.android.wicisandroid.config.ThurayaOnEvent;
import aldevo.android.wicisandroid.inapp.IabHelper;
import aldevo.android.wicisandroid.inapp.IabResult;
import aldevo.android.wicisandroid.inapp.Inventory;
import aldevo.android.wicisandroid.inapp.Purchase;
import aldevo.android.wicisandroid.local.PersonalDataChangeEvent;
import aldevo.android.wicisandroid.local.UnitsStatusChangeEvent;
import aldevo.android.wicisandroid.local.manual.ManualDataProvider;
import aldevo.android.wicisandroid.local.satphones.SatPhoneAddresses;
import aldevo.android.wicisandroid.local.satphones.sidekick.SideKickBinding;
import aldevo.android.wicisandroid.local.satphones.sidekick.SideKickConnection;
import aldevo.android.wicisandroid.local.satphones.sidekick.SideKickConnectionListener;
import aldevo.android.wicisandroid.local.satphones.thuraya.ThurayaConnection;
import aldevo.android.wicisandroid.remote.ConnectedEvent;
import aldevo.android.wicisandroid.remote.ConnectionStatusProvider;
import aldevo.android.wicisandroid.remote.DisconnectedEvent;
import aldevo.android.wicisandroid.remote.FacebookEvent;
import aldevo.android.wicisandroid.remote.InstagramEvent;
import aldevo.android.wicisandroid.remote.StrippedChangeEvent;
import aldevo.android.wicisandroid.remote.TwitterEvent;
import aldevo.android.wicisandroid.remote.AldevoConnection;
import aldevo.android.wicisandroid.response.LogoutResponse;
import aldevo.android.wicisandroid.response.PatientDataHolder;
import aldevo.android.wicisandroid.response.SimpleResponse;
import aldevo.android.wicisandroid.util.CommonMethods;
import aldevo.android.wicisandroid.util.ExitAppEvent;
import aldevo.android.wicisandroid.util.MyPreferences;
import aldevo.android.wicisandroid.webapi.DashboardShare;
import aldevo.android.wicisandroid.webapi.LogoutApi;
import aldevo.android.wicisandroid.webapi.PatientData;

/**
 * mActivity, commonMethods, the streaming flags and the social connect and disconnect calls are
 * inherited. The fragment is its own click listener for the rows and text links wired in
 * initComponents and onStrippedChangeEvent.
 */
public class SettingsFragment extends SocialBaseFragment implements View.OnClickListener {
    @Inject
    AldevoConnection connection;
    /**
     * Working value of the period dialog. showPeriodDialog seeds it from the field being edited,
     * the text watcher and the plus and minus buttons change it, and OK stores it.
     */
    int periodValue = 0;

    @Inject
    private DashboardShare dashboardShare;

    @Inject
    EventBus eventBus;

    @Inject
    private LogoutApi logoutApi;

    @Inject
    @Named("MONITOR_URL")
    String monitorUrl;

    @Inject
    PatientData patientData;

    @InjectView(R.id.rl_facebook)
    RelativeLayout rl_facebook;
    @InjectView(R.id.rl_instagram)
    RelativeLayout rl_instagram;
    @InjectView(R.id.rl_twitter)
    RelativeLayout rl_twitter;
    @InjectView(R.id.rl_oceans_spotcast)
    RelativeLayout rl_oceans_spotcast;
    @InjectView(R.id.rl_online_priod)
    RelativeLayout rl_online_period;
    @InjectView(R.id.rl_offline_priod)
    RelativeLayout rl_offline_period;
    @InjectView(R.id.rl_geoid_corr)
    RelativeLayout rl_geoid_corr;

    @InjectView(R.id.tv_dashboard_url)
    TextView tv_dashboard_url;
    @InjectView(R.id.tv_configure_private_dashboard)
    TextView tv_configure_private_dashboard;
    @InjectView(R.id.tv_offline_value)
    TextView tv_offline_value;
    @InjectView(R.id.tv_online_value)
    TextView tv_online_value;
    @InjectView(R.id.tv_geoid_corr_value)
    TextView tv_geoid_corr_value;
    @InjectView(R.id.tv_logout)
    TextView tv_logout;
    @InjectView(R.id.tv_exit)
    TextView tv_exit;
    @InjectView(R.id.tv_sos_email)
    TextView tv_sos_email;
    @InjectView(R.id.tv_hotspots)
    TextView tv_hotspots;
    @InjectView(R.id.tv_guid)
    TextView tv_guid;
    @InjectView(R.id.tv_token)
    TextView tv_token;
    @InjectView(R.id.tv_version)
    TextView tv_version;
    @InjectView(R.id.tv_perinfo)
    TextView tv_perinfo;
    @InjectView(R.id.tv_activity_log)
    TextView tv_activity_log;
    @InjectView(R.id.tv_subscription_status)
    TextView tv_subscription_status;

    @InjectView(R.id.tv_offline_period)
    TextView tv_offline_period;

    @InjectView(R.id.tv_online_period)
    TextView tv_online_period;

    @InjectView(R.id.s_inReachMode)
    SwitchCompat s_inReachMode;

    @InjectView(R.id.s_smartMode)
    SwitchCompat s_smartMode;

    @InjectView(R.id.s_sharing)
    SwitchCompat s_sharing;

    @InjectView(R.id.s_units)
    SwitchCompat s_units;

    @InjectView(R.id.s_show_notification)
    SwitchCompat s_show_notification;
    @InjectView(R.id.tv_facebok_status)
    TextView tv_facebok_status;
    @InjectView(R.id.tv_twitter_status)
    TextView tv_twitter_status;
    @InjectView(R.id.tv_instagram_status)
    TextView tv_instagram_status;

    @InjectView(R.id.rb_iridium)
    RadioButton rb_iridium;

    @InjectView(R.id.rb_i_sat_phone)
    RadioButton rb_i_sat_phone;

    @InjectView(R.id.rb_global_star)
    RadioButton rb_global_star;

    @InjectView(R.id.rb_msat)
    RadioButton rb_msat;

    @InjectView(R.id.rb_iridium_go)
    RadioButton rb_iridium_go;

    @InjectView(R.id.rb_thuraya)
    RadioButton rb_thuraya;

    @InjectView(R.id.rb_none)
    RadioButton rb_none;

    @InjectView(R.id.rg_satellite)
    RadioGroup rg_satellite;

    /**
     * Reachability flags for the three device groups. Each is written by a background check
     * function and read by its UI function. They start false, so the first setData disables the
     * matching radio buttons until a check reports, unless the stripped guard skips the update.
     */
    private boolean IGoIsAvailable = false;

    private boolean SidekickIsAvailable = false;

    private boolean ThurayaIsAvailable = false;

    @Inject
    private SideKickBinding sideKickBinding;
    /**
     * Taken from sideKickBinding in onViewCreated. Only its listener is set here.
     */
    private SideKickConnection sideKickConnection;

    @Inject
    private ThurayaConnection thurayaConnection;

    @Inject
    private ConnectionStatusProvider connectionStatus;

    @Inject
    ManualDataProvider manualDataProvider;


    /**
     * Returns true for every touch, so a locked control never toggles or clicks. The stripped
     * notice appears once per tap, on the finger-up event.
     */
    View.OnTouchListener disabledTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                mActivity.showThatItsStripped();
            }
            return true;
        }
    };
    /**
     * Kept in a field so the share callback can detach this same listener and then reattach it
     * when it flips the switch back.
     */
    CompoundButton.OnCheckedChangeListener togglePublicShareListener;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.settings_fragment, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

	@Override
    public void onDestroy() {
        super.onDestroy();
        // The fragment registers in onViewCreated but unregisters only here, so it keeps receiving
        // bus events while hidden.
        eventBus.unregister(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Click handlers and the stripped lock for the period rows are in place before any state
        // is loaded.
        initComponents();
        eventBus.register(this);

        // Both run before the change listeners below are attached, so the setChecked calls that
        // restore saved state trigger none of the switch or radio handlers. They write no
        // preferences and post no events.
        setData();
        setStreamingData();

        // Stores only the flag. setData reads it back with true as the default, so notifications
        // count as on until they are first turned off.
        s_show_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences myPrefs = android.preference.PreferenceManager
                        .getDefaultSharedPreferences(mActivity);
                SharedPreferences.Editor editor = myPrefs.edit();
                if (isChecked) {
                    editor.putBoolean("show_notifications", true);
                } else {
                    editor.putBoolean("show_notifications", false);
                }
                // commit writes synchronously before returning.
                editor.commit();
            }
        });

        // Messenger mode. Turning it on hides the online-period row, sets online 10 and a
        // transmission interval of 15. Turning it off shows the row and restores 60 and 0.
        // performTask also reaches this handler when its setChecked changes the switch.
        s_inReachMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences myPrefs = android.preference.PreferenceManager
                        .getDefaultSharedPreferences(mActivity);
                SharedPreferences.Editor editor = myPrefs.edit();
                if (isChecked) {
                    editor.putBoolean("inreach_mode", true);
                    if (mActivity.debugSatNetwork) {
                        tv_online_value.setText("10");                        
                        editor.putInt("online_period", 10);
                        rl_online_period.setVisibility(View.GONE);
                        tv_offline_value.setText("15");
                        tv_offline_period.setText("Transmission Interval");
                        editor.putInt("offline_period", 15);
                    } else {
                        tv_online_value.setText("10");
                        editor.putInt("online_period", 10);
                        rl_online_period.setVisibility(View.GONE);
                        tv_offline_value.setText("15");
                        tv_offline_period.setText("Transmission Interval");
                        editor.putInt("offline_period", 15);
                    }

                    // setData also pushes the stored flag into the power mode. This call applies
                    // it at once.
                    connectionStatus.getPowerModeManager().getPowerMode().setInReachMode(true);
                    connectionStatus.getPowerModeManager().setWaitForOnlineExpiration(true);

                    int strength = connectionStatus.getSignalStrength();
                    // A strength above 3 counts as enough for the temporary internet window. For
                    // example, 4 gives the connecting message, and 3 gives the too-low message
                    // quoting 3.
                    if (strength > 3) {
                        Toast.makeText(mActivity, "Temporarily Connecting to Internet for 10 minutes while in messenger mode", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(mActivity, "The current signal strength (" + strength + ") is too low to connect to the internet", Toast.LENGTH_LONG).show();
                    }

                } else {

                    tv_online_value.setText("60");
                    editor.putInt("online_period", 60);
                    rl_online_period.setVisibility(View.VISIBLE);
                    tv_offline_value.setText("0");
                    editor.putInt("offline_period", 0);
                    tv_offline_period.setText("Offline Period");
                    editor.putBoolean("inreach_mode", false);
                    connectionStatus.getPowerModeManager().getPowerMode().setInReachMode(false);
                    connectionStatus.getPowerModeManager().setWaitForOnlineExpiration(true);
                }

                // Runs for both on and off: the sent-packet count restarts and live mode is
                // switched on.
                connectionStatus.getPowerModeManager().getPowerMode().clearDataPacketsSentCount();
                connectionStatus.getPowerModeManager().setLiveMode(true);

                // Every put above is written here in one commit, after the power mode has already
                // changed.
                editor.commit();
            }
        });

        // Turning smart mode off reconnects the satellite Wi-Fi at once and turns live mode back
        // on 5000 ms later. Turning it on hands over to the activity's smart network monitoring.
        s_smartMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences myPrefs = android.preference.PreferenceManager
                        .getDefaultSharedPreferences(mActivity);

                SharedPreferences.Editor editor = myPrefs.edit();
                editor.putBoolean("smart_mode", isChecked);
                editor.commit();

                if (!isChecked) {
                    mActivity.reconnectToSatelliteWifi();
                    reenableSatConnections();
                } else {
                    mActivity.smartNetworkMonit();
                }
            }
        });

        // Saves the choice, then asks the activity to share or unshare the dashboard. The callback
        // refreshes the link text whatever the result.
        togglePublicShareListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                SharedPreferences myPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(mActivity);
                SharedPreferences.Editor editor = myPrefs.edit();
                editor.putBoolean("sharing", isChecked);
                editor.commit();

                // On the satellite network the cached public address is cleared before the
                // request, so the link shown afterwards is whatever publicURL holds when the
                // callback runs.
                if (connectionStatus.onSatNetwork()) {
                    mActivity.publicURL = "";
                }

                mActivity.callshareDashboardApi(isChecked, new NewMainActivity.Command() {
                    @Override
                    public void execute(boolean result) {
                        // Only a failed attempt to turn sharing on is undone. A failed attempt to
                        // turn it off leaves the switch off.
                        if (!result) {
                            if (isChecked) {
                                // if the attempt to send to share is not successful we need to flip the switch back to off but we must disable the listener to do so
                                s_sharing.setOnCheckedChangeListener(null); // remove listener
                                s_sharing.setChecked(false);
                                s_sharing.setOnCheckedChangeListener(togglePublicShareListener); // add it back
                            }
                        }
                        // setLink() passes goodResult true, so the field shows publicURL rather
                        // than lastError even after a failure.
                        setLink();
                    }


                });
            }
        };

        s_sharing.setOnCheckedChangeListener(togglePublicShareListener);

        // Stripped and unsubscribed: each satellite radio button and the messenger switch becomes
        // unclickable and is routed to disabledTouchListener. The group gets no change listener,
        // so performTask cannot run. onStrippedChangeEvent can later reapply or remove this lock.
        if (mActivity.isStripped && !mActivity.isSubscribed) {
            for (int i = 0; i < rg_satellite.getChildCount(); i++) {
                View childView = rg_satellite.getChildAt(i);
                childView.setClickable(false);
                childView.setActivated(false);
                childView.setOnTouchListener(disabledTouchListener);
            }

            s_inReachMode.setClickable(false);
            s_inReachMode.setActivated(false);
            s_inReachMode.setOnTouchListener(disabledTouchListener);

        } else {
            rg_satellite.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    performTask(checkedId);
                }
            });
        }

        sideKickConnection = sideKickBinding.getConnection();
        // onOk does nothing. onError posts its toast through runOnUiThread, so the listener may
        // call it from any thread.
        sideKickConnection.setListener(new SideKickConnectionListener() {
            @Override
            public void onOk() {

            }

            @Override
            public void onError(final String errorMessage) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });


        // Restored before its listener is attached, so loading the screen posts no
        // UnitsStatusChangeEvent.
        s_units.setChecked(mActivity.isUSAUnits);

        s_units.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isSet) {
                // Updates the bus, the activity flag and the stored UNITS_STATUS preference. The
                // personal-data dialog reads the switch itself to choose pounds or kilograms.
                eventBus.post(new UnitsStatusChangeEvent(isSet));
                mActivity.isUSAUnits = isSet;

                MyPreferences.setPref(mActivity, "UNITS_STATUS", isSet);
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Refreshes when the fragment is shown again. By now every listener is attached, so each
        // setChecked in setData that changes a switch or radio button fires its handler. For
        // example, a changed radio selection runs performTask again.
        if (!hidden) {
            setStreamingData();
            setData();
        }
    }

    private void reenableSatConnections() {
        // The Handler is bound to the calling thread's looper, which is the UI thread when the
        // smart-mode listener calls it. Live mode is switched on 5000 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectionStatus.getPowerModeManager().setLiveMode(true);
            }
        }, 5000);
    }

    /**
     * Posts the off events for both the SideKick and Thuraya paths. This is the same pair that the
     * default case of performTask sends.
     */
    private void disableSatMode() {
        eventBus.post(new SideKickOnEvent(false, "none"));
        eventBus.post(new ThurayaOnEvent(false));
    }

    /**
     * Applies a satellite-phone choice from the radio group. The matching case sets its mode flag,
     * clears the others and posts on and off events. The block after the switch then sets
     * messenger mode and the periods. The Thuraya flag lives in THURAYA_MODE, the rest in the
     * default preferences.
     */
    private void performTask(int checkedId) {
        SharedPreferences thuraya_sp = AldevoApplication.getContext().getSharedPreferences("THURAYA_MODE", Context.MODE_PRIVATE);
        SharedPreferences.Editor thuraya_editor = thuraya_sp.edit();

        SharedPreferences defaultSharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor sharedPreferencesEditor = defaultSharedPreferences.edit();

        // Every selection starts from 70. Only the Thuraya case raises it, to 180.
        mActivity.connectionWaitTimeout = 70; // reset wait timeout

        boolean isSatelliteActive;

        switch (checkedId) {
            case R.id.rb_iridium:
                isSatelliteActive = true;
                sharedPreferencesEditor.putBoolean("iridium_mode", true);
                // The SideKick event carries the device type string, and the Thuraya path is
                // posted off in the same step.
                eventBus.post(new SideKickOnEvent(true, "iridium"));
                eventBus.post(new ThurayaOnEvent(false));

                thuraya_editor.putBoolean("thuraya_activated", false);
                sharedPreferencesEditor.putBoolean("isatphone_mode", false);
                sharedPreferencesEditor.putBoolean("globalstar_mode", false);
                sharedPreferencesEditor.putBoolean("msat_mode", false);

                sharedPreferencesEditor.putBoolean("iridium_go_mode", false);
                // Both editors are committed here. The default-preferences editor is committed
                // again at the end with the period values. An editor stays usable after commit,
                // and the later commit writes what was put since.
                thuraya_editor.commit();
                sharedPreferencesEditor.commit();

                break;

            case R.id.rb_i_sat_phone:
                isSatelliteActive = true;
                sharedPreferencesEditor.putBoolean("isatphone_mode", true);
                eventBus.post(new SideKickOnEvent(true, "isatphone"));
                eventBus.post(new ThurayaOnEvent(false));

                thuraya_editor.putBoolean("thuraya_activated", false);
                sharedPreferencesEditor.putBoolean("iridium_mode", false);
                sharedPreferencesEditor.putBoolean("globalstar_mode", false);
                sharedPreferencesEditor.putBoolean("msat_mode", false);

                sharedPreferencesEditor.putBoolean("iridium_go_mode", false);
                thuraya_editor.commit();
                sharedPreferencesEditor.commit();

                break;

            case R.id.rb_global_star:
                isSatelliteActive = true;
                sharedPreferencesEditor.putBoolean("globalstar_mode", true);
                eventBus.post(new SideKickOnEvent(true, "globalstar"));
                eventBus.post(new ThurayaOnEvent(false));

                thuraya_editor.putBoolean("thuraya_activated", false);
                sharedPreferencesEditor.putBoolean("iridium_mode", false);
                sharedPreferencesEditor.putBoolean("isatphone_mode", false);
                sharedPreferencesEditor.putBoolean("msat_mode", false);

                sharedPreferencesEditor.putBoolean("iridium_go_mode", false);
                thuraya_editor.commit();
                sharedPreferencesEditor.commit();

                break;
            case R.id.rb_msat:
                isSatelliteActive = true;

                sharedPreferencesEditor.putBoolean("msat_mode", true);
                eventBus.post(new SideKickOnEvent(true, "msat"));
                eventBus.post(new ThurayaOnEvent(false));

                thuraya_editor.putBoolean("thuraya_activated", false);

                sharedPreferencesEditor.putBoolean("iridium_mode", false);
                sharedPreferencesEditor.putBoolean("isatphone_mode", false);
                sharedPreferencesEditor.putBoolean("globalstar_mode", false);

                sharedPreferencesEditor.putBoolean("iridium_go_mode", false);
                thuraya_editor.commit();
                sharedPreferencesEditor.commit();

                break;

            // The iGo case tags its SideKick event "iGo". showPeriodDialog also reads this button
            // to hold periods at 15 or more outside debug mode.
            case R.id.rb_iridium_go:
                isSatelliteActive = true;
                sharedPreferencesEditor.putBoolean("iridium_go_mode", true);
                eventBus.post(new SideKickOnEvent(true, "iGo"));
                eventBus.post(new ThurayaOnEvent(false));

                sharedPreferencesEditor.putBoolean("iridium_mode", false);
                thuraya_editor.putBoolean("thuraya_activated", false);
                sharedPreferencesEditor.putBoolean("isatphone_mode", false);
                sharedPreferencesEditor.putBoolean("globalstar_mode", false);
                sharedPreferencesEditor.putBoolean("msat_mode", false);

                thuraya_editor.commit();
                sharedPreferencesEditor.commit();

                break;

            // The only case that turns the Thuraya path on. The SideKick path is posted off with
            // type "none".
            case R.id.rb_thuraya:
                isSatelliteActive = true;
                thuraya_editor.putBoolean("thuraya_activated", true);
                eventBus.post(new ThurayaOnEvent(true));
                eventBus.post(new SideKickOnEvent(false, "none"));

                sharedPreferencesEditor.putBoolean("iridium_mode", false);
                sharedPreferencesEditor.putBoolean("isatphone_mode", false);
                sharedPreferencesEditor.putBoolean("globalstar_mode", false);
                sharedPreferencesEditor.putBoolean("msat_mode", false);

                sharedPreferencesEditor.putBoolean("iridium_go_mode", false);
                thuraya_editor.commit();
                sharedPreferencesEditor.commit();

                mActivity.connectionWaitTimeout = 180; // set longer timeout for Thuraya

                break;

            // rb_none or any other id means no device: every flag is false and both paths are
            // posted off.
            default:
                isSatelliteActive = false;
                thuraya_editor.putBoolean("thuraya_activated", false);
                eventBus.post(new SideKickOnEvent(false, "none"));
                eventBus.post(new ThurayaOnEvent(false));

                sharedPreferencesEditor.putBoolean("iridium_go_mode", false);
                sharedPreferencesEditor.putBoolean("iridium_mode", false);
                sharedPreferencesEditor.putBoolean("isatphone_mode", false);
                sharedPreferencesEditor.putBoolean("globalstar_mode", false);
                sharedPreferencesEditor.putBoolean("msat_mode", false);

                thuraya_editor.commit();
                sharedPreferencesEditor.commit();
        }

        // Any chosen device switches to messenger mode with online 10 and interval 15. Debug mode
        // writes the same values.
        if (isSatelliteActive) {
            sharedPreferencesEditor.putBoolean("inreach_mode", true);
            if (mActivity.debugSatNetwork) {
                tv_online_value.setText("10");
                sharedPreferencesEditor.putInt("online_period", 10);
                tv_offline_value.setText("15");
                sharedPreferencesEditor.putInt("offline_period", 15);
            } else {
                tv_online_value.setText("10");
                sharedPreferencesEditor.putInt("online_period", 10);
                tv_offline_value.setText("15");
                sharedPreferencesEditor.putInt("offline_period", 15);
            }

            connectionStatus.getPowerModeManager().getPowerMode().setInReachMode(true);
            connectionStatus.getPowerModeManager().setWaitForOnlineExpiration(true);

            // Same threshold as the messenger switch: only a strength above 3 announces the
            // temporary connection.
            int strength = connectionStatus.getSignalStrength();
            if (strength > 3) {
                Toast.makeText(mActivity, "Temporarily Connecting to Internet for 10 minutes while in messenger mode", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mActivity, "The current signal strength (" + strength + ") is too low to connect to the internet", Toast.LENGTH_LONG).show();
            }

        } else {
            // No device: online 60, offline 0 and messenger mode off. The online row's visibility
            // is not touched here; the switch handler changes it if the setChecked below flips the
            // switch.
            tv_online_value.setText("60");
            sharedPreferencesEditor.putInt("online_period", 60);
            tv_offline_value.setText("0");
            sharedPreferencesEditor.putInt("offline_period", 0);
            sharedPreferencesEditor.putBoolean("inreach_mode", false);
            connectionStatus.getPowerModeManager().getPowerMode().setInReachMode(false);
        }

        // The switch state comes from inreach_mode in the THURAYA_MODE file, falling back to
        // isSatelliteActive. If the state changes, the switch's own listener runs and commits its
        // periods and row visibility before the commit below.
        s_inReachMode.setChecked(thuraya_sp.getBoolean("inreach_mode", isSatelliteActive));
        connectionStatus.getPowerModeManager().getPowerMode().clearDataPacketsSentCount();
        connectionStatus.getPowerModeManager().setWaitForOnlineExpiration(true);
        // Commits the messenger-mode and period values put after the switch.
        sharedPreferencesEditor.commit();
    }

    /**
     * Shortcut for a successful result: shows publicURL when a guid exists.
     */
    public void setLink() {
        setLink(true);
    }

    /**
     * The guid is checked first, so a null or empty guid blanks the field whatever goodResult
     * says. Otherwise a good result shows publicURL and a failure shows the activity's lastError
     * text.
     */
    public void setLink(boolean goodResult) {
        connection.getTokenResult();
        if (mActivity.guid == null || mActivity.guid.length() == 0) {
            tv_dashboard_url.setText("");
        } else if (goodResult) {
            tv_dashboard_url.setText(mActivity.publicURL);
        } else {
            tv_dashboard_url.setText(mActivity.lastError);
        }
    }

    private void setData() {
        // "Not Subscribed" needs both isSubscribed false and status NO_SUBS. Any other combination
        // shows Lite or Subscribed and makes the label open the unsubscribe prompt. The listener
        // is set only in that branch, so it stays on the label if a later setData shows Not
        // Subscribed.
        if (!mActivity.isSubscribed && mActivity.subscriptionStatus == NewMainActivity.NO_SUBS) {
            tv_subscription_status.setText("Not Subscribed");
        } else {
            if (mActivity.subscriptionStatus == NewMainActivity.LITE_SUBS) {
                tv_subscription_status.setText("Lite Subscription");
            } else {
                tv_subscription_status.setText("Subscribed");
            }
            tv_subscription_status.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme)
                            .setMessage("Are you sure you want to unsubscribe?")
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // If billing setup has finished, unsubscribing starts at once.
                                    // Otherwise setup starts first, and its callback either
                                    // unsubscribes or shows a generic error when setup fails. An
                                    // operation already in progress makes unSubscribe throw, and
                                    // that exception is only printed.
                                    final IabHelper mHelper = mActivity.getIABHelper();
                                    if (mHelper.mSetupDone) {
                                        try {
                                            unSubscribe(mHelper);
                                        } catch (IabHelper.IabAsyncInProgressException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                                            @Override
                                            public void onIabSetupFinished(final IabResult result) {
                                                if (result.isFailure()) {
                                                    Toast.makeText(mActivity, R.string.iap_generic_error, Toast.LENGTH_SHORT).show();
                                                } else {
                                                    try {
                                                        unSubscribe(mHelper);
                                                    } catch (IabHelper.IabAsyncInProgressException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .show();


                }
            });
        }
        // Token, guid and the version as name.code come straight from the activity and the build
        // config.
        tv_token.setText(mActivity.token);
        tv_guid.setText(mActivity.guid);
        tv_version.setText(BuildConfig.VERSION_NAME + "." + BuildConfig.VERSION_CODE);

        SharedPreferences myPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(mActivity);
        // The defaults match the messenger-off values: offline 0, online 60 and geoid correction
        // 0.
        tv_offline_value.setText(Integer.toString(myPrefs.getInt("offline_period", 0)));
        tv_online_value.setText(Integer.toString(myPrefs.getInt("online_period", 60)));
        tv_geoid_corr_value.setText(Integer.toString(myPrefs.getInt("geoid_correction", 0)));
        s_smartMode.setChecked(myPrefs.getBoolean("smart_mode", false));
        s_inReachMode.setChecked(myPrefs.getBoolean("inreach_mode", false));
        // Messenger mode hides the online row and renames the offline label, matching the switch
        // handler.
        if (s_inReachMode.isChecked()) {
            rl_online_period.setVisibility(View.GONE);
            tv_offline_period.setText("Transmission Interval");
        } else {
            rl_online_period.setVisibility(View.VISIBLE);
            tv_offline_period.setText("Offline Period");
        }
        // Pushes the stored messenger flag into the power mode each time the screen loads.
        connectionStatus.getPowerModeManager().getPowerMode().setInReachMode(myPrefs.getBoolean("inreach_mode", false));
        s_show_notification.setChecked(myPrefs.getBoolean("show_notifications", true));

        s_sharing.setChecked(mActivity.dashboardIsShared);

        // Restores the radio choice from the flags in a fixed order, iridium first and none last,
        // so if two flags were both true the earlier one wins. The Thuraya flag comes from its own
        // file.
        boolean iridium = myPrefs.getBoolean("iridium_mode", false);
        boolean isatphone = myPrefs.getBoolean("isatphone_mode", false);
        boolean globalstar = myPrefs.getBoolean("globalstar_mode", false);
        boolean msat = myPrefs.getBoolean("msat_mode", false);
        boolean igo = myPrefs.getBoolean("iridium_go_mode", false);

        boolean thuraya = AldevoApplication.getContext().getSharedPreferences("THURAYA_MODE", Context.MODE_PRIVATE).getBoolean("thuraya_activated", false);

        if (iridium) {
            rb_iridium.setChecked(iridium);
        } else if (isatphone){
            rb_i_sat_phone.setChecked(isatphone);
        } else if (globalstar) {
            rb_global_star.setChecked(globalstar);
        } else if (msat) {
            rb_msat.setChecked(msat);
        } else if (igo) {
            rb_iridium_go.setChecked(igo);
        } else if (thuraya) {
            rb_thuraya.setChecked(thuraya);
        } else {
            rb_none.setChecked(true);
        }

        // Same clearing as in the share listener, done before contacting the dashboard API.
        if (connectionStatus.onSatNetwork()) {
            mActivity.publicURL = "";
        }
        // The switch and link stay disabled until the API reports success. On failure they stay
        // disabled and setLink(false) shows lastError in place of the link.
        s_sharing.setEnabled(false);
        tv_dashboard_url.setEnabled(false);
        mActivity.callshareDashboardApi(mActivity.dashboardIsShared, new NewMainActivity.Command() {
            @Override
            public void execute(boolean result) {
                if (result) {
                    s_sharing.setEnabled(true);
                    tv_dashboard_url.setEnabled(true);
                }
                setLink(result);
            }
        }, true);

        // Starts the three reachability checks. Each first applies its last known flag, then hands
        // a probe function and a button-update function to MtThread.
        checkIGoConnection();
        checkSidekickConnection();
        checkThurayaConnection();
    }

    /**
     * Queries the purchase inventory, consumes the first matching purchase and logs the user out
     * by restarting the main activity. If no purchase is found, the logout happens without
     * consuming anything. A failed query or consume shows only a generic error toast and changes
     * nothing.
     */
    public void unSubscribe(final IabHelper mHelper) throws IabHelper.IabAsyncInProgressException {
        mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
                if (result.isFailure()) {
                    // handle error here
                    Log.e("INA", "Failed to query inventory: " + result);
                    Toast.makeText(mActivity, R.string.iap_generic_error, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // An old-SKU purchase in state 0, meaning purchased, is consumed as found.
                        // Otherwise the lite-SKU purchase, then the full-SKU one, is looked up.
                        Purchase purchases = inventory.getPurchase(mActivity.ITEM_SKU_OLD);
                        // For example, with no old-SKU purchase and a lite purchase in state 0,
                        // the lite purchase is consumed. If the lite purchase is in another state,
                        // the full-SKU purchase is taken whatever its state.
                        if (purchases == null || purchases.getPurchaseState() != 0) {
                            purchases = inventory.getPurchase(mActivity.ITEM_SKU_LITE);
                            if (purchases == null || purchases.getPurchaseState() != 0)
                                purchases = inventory.getPurchase(mActivity.ITEM_SKU_FULL);
                        }
                        if (purchases == null) {
                            // Logout here is local: the logged-in preference becomes NO, the
                            // activity finishes, and a fresh NewMainActivity starts with the fade
                            // transition.
                            MyPreferences.setPref(mActivity, "is_user_logged_in", "NO");
                            Intent mainActivityIntent = new Intent(mActivity, NewMainActivity.class);
                            mActivity.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                            mActivity.finish();
                            startActivity(mainActivityIntent);
                        } else {
                            // Consumption is asynchronous. The logout runs only from this
                            // callback, and only when the result is not a failure.
                            mHelper.consumeAsync(purchases, new IabHelper.OnConsumeFinishedListener() {
                                @Override
                                public void onConsumeFinished(final Purchase purchase, final IabResult result) {
                                    if (result.isFailure())
                                        Toast.makeText(mActivity, R.string.iap_generic_error, Toast.LENGTH_SHORT).show();
                                    else {
                                        MyPreferences.setPref(mActivity, "is_user_logged_in", "NO");
                                        Intent mainActivityIntent = new Intent(mActivity, NewMainActivity.class);
                                        mActivity.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                                        mActivity.finish();
                                        startActivity(mainActivityIntent);
                                    }
                                }
                            });
                        }
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                        Toast.makeText(mActivity, R.string.iap_generic_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }

        });
    }

    /**
     * Sets up the toolbar and the click targets, applies the stripped lock to the period rows, and
     * fills the SOS and hotspot labels.
     */
    private void initComponents() {
        mActivity.toolbar_header.setTitleTextColor(getResources().getColor(android.R.color.white));
        mActivity.toolbar_header.setTitle("Settings");

        tv_dashboard_url.setOnClickListener(this);
        tv_configure_private_dashboard.setOnClickListener(this);

        // When locked, the period labels consume touches and the rows get no click listener, so
        // the online and offline period dialog cannot open. Geoid correction and the other rows
        // stay active.
        if (mActivity.isStripped && !mActivity.isSubscribed) {
            tv_online_period.setClickable(false);
            tv_offline_period.setClickable(false);
            tv_online_period.setActivated(false);
            tv_offline_period.setActivated(false);
            tv_online_period.setOnTouchListener(disabledTouchListener);
            tv_offline_period.setOnTouchListener(disabledTouchListener);
        } else {
            rl_online_period.setOnClickListener(this);
            rl_offline_period.setOnClickListener(this);
        }

        rl_geoid_corr.setOnClickListener(this);
        rl_oceans_spotcast.setOnClickListener(this);

        rl_facebook.setOnClickListener(this);
        // The Facebook row is both disabled and hidden when the activity reports Facebook off.
        rl_facebook.setEnabled(mActivity.facebookEnabled);
        rl_facebook.setVisibility(mActivity.facebookEnabled ? View.VISIBLE : View.GONE);

        rl_twitter.setOnClickListener(this);
        rl_instagram.setOnClickListener(this);

        tv_logout.setOnClickListener(this);
        tv_exit.setOnClickListener(this);
        tv_sos_email.setOnClickListener(this);
        tv_hotspots.setOnClickListener(this);
        tv_perinfo.setOnClickListener(this);
        tv_activity_log.setOnClickListener(this);
        updateSos();
        updateHotSpots();
    }

    public void updateSos() {
        SharedPreferences myPrefs = android.preference.PreferenceManager
                .getDefaultSharedPreferences(mActivity);
        // Shows an empty string when no SOS address is stored.
        tv_sos_email.setText(myPrefs.getString("sos", ""));
    }

    public void updateHotSpots() {
        // The hotspot dialog's dismiss listener calls this again to show the saved list.
        tv_hotspots.setText(MyPreferences.getPref(mActivity, "hotspot_list"));
    }

    /**
     * exitApp posts this from an AsyncTask worker, so when the bus delivers on the posting thread
     * the wait for shutdown happens off the UI thread. Killing the app's own process ends it, so the
     * exit progress dialog is never dismissed.
     */
    @Subscribe
    public void onExitAppEvent(ExitAppEvent event) {
        // Activities are finished only after awaitComponentShutdown returns.
        event.awaitComponentShutdown();
        // finishAffinity ends the task's activities and the task is moved back. The process kill
        // that follows ends everything, including the worker thread this runs on.
        mActivity.finishAffinity();
        mActivity.finish();
        Log.w("Main Activity", "Shut down activities");
        mActivity.moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Opens only while aldevo is connected. The fragment receives isFrom "settings" and the current
     * guid.
     */
    public void showWeather() {
        if (mActivity.isAldevoConnected()) {
            WeatherFragment weatherFragment = new WeatherFragment();
            Bundle b = new Bundle();
            b.putString("isFrom", "settings");
            b.putString("guid", mActivity.guid);
            weatherFragment.setArguments(b);
            mActivity.addFragment(weatherFragment, true, true);
        } else {
            Toast.makeText(mActivity, "No internet connection", Toast.LENGTH_LONG).show();
        }
    }

    public void sendToPrivateDashboard() {
        // Opens the fixed private-dashboard address with a VIEW intent.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://dashboard.example"));
        startActivity(browserIntent);
    }

    /**
     * Reformats a UTC timestamp into local wall-clock time in another pattern. The quoted Z in the
     * pattern is literal, so parsing reads the digits as local time, and the offset step shifts
     * them back. A ParseException propagates to the caller.
     */
    private static String convertTimeStamp(String inputFormat, String inputTimeStamp, String outputFormat) throws ParseException {

        //create SimpleDateFormat object with input format
        SimpleDateFormat sdf = new SimpleDateFormat(inputFormat);

        //parse the string into Date object
        Date date = sdf.parse(inputTimeStamp);

        // save the timezone offset and subtract it
        // because the timezone offset will be added to the parsed Date object

        int offset = date.getTimezoneOffset() * 60 * 1000;

        // For example, in a zone five hours behind UTC, 12:00 parses as 17:00 UTC. The offset is
        // 300 minutes, so subtracting five hours gives 12:00 UTC, which formats as 07:00 local.
        date = new Date(date.getTime() - offset);

        //create SimpleDateFormat object with desired output format
        SimpleDateFormat dateFormat = new SimpleDateFormat(outputFormat);

        //return the formatted date in string
        return dateFormat.format(date);
    }

    @Override
    public void onClick(View v) {
        // Handles every view wired with setOnClickListener(this): the rows and text links from
        // initComponents, and the period rows re-wired by onStrippedChangeEvent.
        switch (v.getId()) {

            case R.id.tv_logout:
                new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme)
                        .setTitle("Logout")
                        .setMessage("Are you sure you want to logout?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // When aldevoIsAvailable() is false, logout is local only and no
                                // server call is made.
                                if(mActivity.aldevoIsAvailable()) {
                                    callLogoutApi();
                                } else {
                                    // Same local steps as after a successful server logout in
                                    // callLogoutApi.
                                    MyPreferences.setPref(mActivity, "is_user_logged_in", "NO");
                                    mActivity.loggedIn = false;
                                    Intent mainActivityIntent = new Intent(mActivity, NewMainActivity.class);
                                    mActivity.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                                    mActivity.finish();
                                    startActivity(mainActivityIntent);
                                }

                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;


            case R.id.tv_exit:
                // Exit runs on the UI thread only up to posting ExitAppEvent. The rest happens in
                // onExitAppEvent.
                exitApp();
                break;

            case R.id.tv_perinfo:
                showPersonalDataDialog();
                break;

            case R.id.tv_activity_log:
                // Each HyperLog line is split on the pipe character. The first piece is parsed as
                // the UTC timestamp, and the second is appended after the reformatted time.
                List<String> items = HyperLog.getDeviceLogsAsStringList(false);
                final String[] array = items.toArray(new String[0]);

                for (int i = 0; i < array.length; i++) {

                    String[] logPart = new String[10];
                    int partIndex = 0;

                    // ... create a StringTokenizer   ...
                    StringTokenizer tokenizer = new StringTokenizer(array[i], "|");

                    // At most two tokens are read, so any text after a second pipe is dropped from
                    // the shown line.
                    if (tokenizer.hasMoreTokens()) {
                        logPart[partIndex] = tokenizer.nextToken();
                        partIndex++;
                    }
                    if (tokenizer.hasMoreTokens()) {
                        logPart[partIndex] = tokenizer.nextToken();
                        partIndex++;
                    }

                    // A timestamp in the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z' becomes MM-dd-yy
                    // HH:mm:ss in local time, with the message piece directly after it and no
                    // separator. On a ParseException the raw line stays in the array.
                    try {
                        array[i] = convertTimeStamp("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", logPart[0], "MM-dd-yy HH:mm:ss") + logPart[1];
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);
                builder.setTitle("Activity Log");
                // The dialog lists the converted array, so tapping a line toasts its converted
                // text in full.
                builder.setItems(array, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        Toast.makeText(FacebookSdk.getApplicationContext(), array[item], Toast.LENGTH_SHORT).show();
                    }
                });

                // Clear closes the dialog, then deletes every stored HyperLog entry.
                builder.setPositiveButton("Clear", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        HyperLog.deleteLogs();
                    }
                });
                builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
                // Scrolls the list to the newest line, which is the last in the array.
                alert.getListView().setSelection(array.length - 1);
                break;

            case R.id.rl_facebook:
                // The label text is the state: connected means disconnect, not connected means
                // start a connect, and any other text, such as streaming, makes the tap do
                // nothing. The comparison ignores case.
                if (tv_facebok_status.getText().toString().equalsIgnoreCase(
                        mActivity.getResources().getString(R.string.connected))) {
                    tv_facebok_status.setText(mActivity.getResources().getString(R.string.not_connected));
                    disConnectFacebook();
                } else if (tv_facebok_status.getText().toString().equalsIgnoreCase(
                        mActivity.getResources().getString(R.string.not_connected))) {
                    connectFacebook("settings");
                }
                break;

            case R.id.rl_twitter:
                // Same label-driven toggle as Facebook.
                if (tv_twitter_status.getText().toString().equalsIgnoreCase(
                        mActivity.getResources().getString(R.string.connected))) {
                    tv_twitter_status.setText(mActivity.getResources().getString(R.string.not_connected));
                    disConnectTwitter();
                } else if (tv_twitter_status.getText().toString().equalsIgnoreCase(
                        mActivity.getResources().getString(R.string.not_connected))) {
                    // A non-null result from connectTwitter is shown as a long toast.
                    String twitterMessage = connectTwitter("settings");
                    if (twitterMessage != null) {
                        Toast.makeText(AldevoApplication.getContext(), twitterMessage, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.rl_instagram:
                // Same label-driven toggle as Facebook.
                if (tv_instagram_status.getText().toString().equalsIgnoreCase(
                        mActivity.getResources().getString(R.string.connected))) {
                    tv_instagram_status.setText(mActivity.getResources().getString(R.string.not_connected));
                    disConnectInstagram();
                } else if (tv_instagram_status.getText().toString().equalsIgnoreCase(
                        mActivity.getResources().getString(R.string.not_connected))) {
                    connectInstagram("settings");
                }
                break;

            case R.id.tv_dashboard_url:
                // Only a non-empty link is opened.
                if (tv_dashboard_url.getText() != null && tv_dashboard_url.getText().length() > 0)
                    sendToLink();
                break;

            case R.id.tv_configure_private_dashboard:
                sendToPrivateDashboard();
                break;

            case R.id.tv_sos_email:
                // The dialog is skipped while the activity is finishing. Dismissing it refreshes
                // the label from preferences.
                if (!mActivity.isFinishing()) {
                    showSOSEmailDialog(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            updateSos();
                        }
                    });
                }
                break;
            case R.id.rl_geoid_corr:
                // Geoid correction shares the period dialog but gets no 0..240 bounds and no
                // number-only input.
                showPeriodDialog(tv_geoid_corr_value);
                break;

            case R.id.rl_oceans_spotcast:
                // The forecast screen is gated first by the stripped check, then by the connection
                // check in showWeather.
                if (mActivity.isStripped && !mActivity.isSubscribed) {
                    mActivity.showThatItsStripped();
                } else {
                    showWeather();
                }
                break;

            // The online and offline cases are reached only while the rows have a click listener,
            // that is, when not locked.
            case R.id.rl_online_priod:
                showPeriodDialog(tv_online_value);
                break;

            case R.id.rl_offline_priod:
                showPeriodDialog(tv_offline_value);
                break;

            case R.id.tv_hotspots:
                if (!mActivity.isFinishing()) {
                    showHotSpotDialog(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            updateHotSpots();
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * For each network, streaming outranks connected, which outranks not connected. onClick
     * compares the label text set here to decide between connect and disconnect.
     */
    private void setStreamingData() {
        if (facebookStreaming) {
            tv_facebok_status.setText(mActivity.getResources().getString(R.string.streaming));
        } else {
            if (isFbLogin()) {
                tv_facebok_status.setText(mActivity.getResources().getString(R.string.connected));
            } else {
                tv_facebok_status.setText(mActivity.getResources().getString(R.string.not_connected));
            }
        }

        if (twitterStreaming) {
            tv_twitter_status.setText(mActivity.getResources().getString(R.string.streaming));
        } else {
            if (isTwitterLogin()) {
                tv_twitter_status.setText(mActivity.getResources().getString(R.string.connected));
            } else {
                tv_twitter_status.setText(mActivity.getResources().getString(R.string.not_connected));
            }
        }

        if (instagramStreaming) {
            tv_instagram_status.setText(mActivity.getResources().getString(R.string.streaming));
        } else {
            if (isInstagramLogin()) {
                tv_instagram_status.setText(mActivity.getResources().getString(R.string.connected));
            } else {
                tv_instagram_status.setText(mActivity.getResources().getString(R.string.not_connected));
            }
        }
    }

    private void exitApp() {
        // Live mode is switched off before exit only when satelliteMode() and aldevoIsAvailable()
        // both hold.
        if (connectionStatus.satelliteMode() && mActivity.aldevoIsAvailable()) {
            connectionStatus.getPowerModeManager().setLiveMode(false);
        }
        // A non-cancelable spinner, shown only while the activity exists and is not finishing.
        ProgressDialog progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage("Exiting.  Please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        if (mActivity != null && !mActivity.isFinishing()) {
            progressDialog.show();
        }
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // The bus is looked up from the activity's RoboGuice injector inside the worker,
                // not taken from the injected field.
                EventBus eventBus = RoboGuice.getInjector(mActivity).getInstance(EventBus.class);
                eventBus.post(new ExitAppEvent());
            }
        });
    }

    /**
     * Edits one of three values through periodValue. Online and offline periods are limited to
     * 0..240 and take digits only. Geoid correction accepts any text, and its buttons step it
     * without bounds. OK stores periodValue, not the field text.
     */
    private void showPeriodDialog(final TextView tv_period) {
        // Inflated without a parent because the dialog supplies its own container.
        View v = mActivity.getLayoutInflater().inflate(R.layout.online_offline_period_dialog, null);
        final EditText et_period = (EditText) v.findViewById(R.id.et_period);

        // Fields are told apart by reference. Anything but the geoid value is limited to number
        // input.
        if (tv_period != tv_geoid_corr_value) {
            et_period.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        String text = tv_period.getText().toString().trim();
        et_period.setText(text);
        // The field must hold an integer. setData, the switch and radio handlers, and OK only
        // write integer text into the three fields.
        periodValue = Integer.parseInt(text);
        Button btn_minus = (Button) v.findViewById(R.id.btn_minus);
        Button btn_plus = (Button) v.findViewById(R.id.btn_plus);
        et_period.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty or blank text counts as 0.
                if (s.toString().trim().length() == 0) {
                    periodValue = 0;
                } else {
                    try {
                        periodValue = Integer.parseInt(s.toString());
                        // With Iridium Go selected outside debug mode the minimum is 15, for every
                        // field this dialog edits, geoid included. The text is not rewritten:
                        // typing 5 leaves 5 on screen, while periodValue, and so the stored value,
                        // becomes 15.
                        if (rb_iridium_go.isChecked() && periodValue < 15 && !mActivity.debugSatNetwork) {
                            periodValue = 15;
                        }
                    } catch (NumberFormatException e) {
                        // An unparseable entry leaves periodValue at its previous value.
                        return;
                    }
                    // The upper bound applies only to the period fields. For example, typing 300
                    // sets periodValue to 240 and rewrites the text. setText calls this watcher
                    // again; it parses 240, finds it in range and stops.
                    if (tv_period != tv_geoid_corr_value) {
                        if (periodValue > 240) {
                            periodValue = 240;
                            et_period.setText("240");
                        }
                    }
                }
            }
        });
        btn_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Minus stops at 0 for the periods but steps geoid below 0 without limit. With
                // Iridium Go outside debug mode, 15 minus one gives 14, which is raised back to
                // 15.
                if (tv_period == tv_geoid_corr_value || periodValue > 0) {
                    periodValue--;
                    if (rb_iridium_go.isChecked() && periodValue < 15 && !mActivity.debugSatNetwork) {
                        periodValue = 15;
                    }
                    et_period.setText(periodValue + "");
                }
            }
        });
        btn_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plus stops at 240 for the periods. With Iridium Go outside debug mode, starting
                // from 0 it shows 1, the watcher raises periodValue to 15 while the text stays 1,
                // and the next press shows 16.
                if (tv_period == tv_geoid_corr_value || periodValue < 240) {
                    periodValue++;
                    et_period.setText(periodValue + "");
                }
            }
        });
        new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme)
                .setView(v)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The field is set from periodValue, so after OK it matches what is
                        // stored. The key is chosen by reference: online, then offline, else geoid
                        // correction.
                        tv_period.setText(periodValue + "");
                        SharedPreferences myPrefs = android.preference.PreferenceManager
                                .getDefaultSharedPreferences(mActivity);
                        SharedPreferences.Editor editor = myPrefs.edit();
                        if (tv_period == tv_online_value) {
                            editor.putInt("online_period", periodValue);
                        } else if (tv_period == tv_offline_value) {
                            editor.putInt("offline_period", periodValue);
                        } else {
                            editor.putInt("geoid_correction", periodValue);
                        }
                        editor.commit();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel leaves the field and preferences unchanged. periodValue keeps its
                        // edited value until the next dialog reseeds it.
                        dialog.dismiss();
                    }
                })
                .show();

    }

    /**
     * Name, age and gender are filled from preferences at once, and again after a background fetch
     * from the server. Weight is read once, from the stored kilogram value.
     */
    protected void showPersonalDataDialog() {
        View v = mActivity.getLayoutInflater().inflate(R.layout.personal_dialog, null);

        final EditText edt_fn = (EditText) v.findViewById(R.id.edt_fn);
        final EditText edt_ln = (EditText) v.findViewById(R.id.edt_ln);
        final EditText edt_age = (EditText) v.findViewById(R.id.edt_age);
        final TextInputLayout til_weight = (TextInputLayout) v.findViewById(R.id.til_weight);
        final EditText edt_weight = (EditText) v.findViewById(R.id.edt_weight);
        final RadioButton rdo_male = (RadioButton) v.findViewById(R.id.male);
        final RadioButton rdo_female = (RadioButton) v.findViewById(R.id.female);

        // The hint follows the units switch, as do the conversion below and the one on save.
        if (s_units.isChecked()) {
            til_weight.setHint("Enter Weight in lbs");
        } else {
            til_weight.setHint("Enter Weight in kgs");
        }

        // Reads only preferences, so when re-run after the fetch it shows what the fetch stored.
        Runnable updateFields = new Runnable() {
            @Override
            public void run() {
                rdo_male.setChecked(MyPreferences.getBooleanPref(mActivity, "gender"));
                rdo_female.setChecked(!MyPreferences.getBooleanPref(mActivity, "gender"));
                edt_fn.setText(MyPreferences.getPref(mActivity, "first_name"));
                edt_ln.setText(MyPreferences.getPref(mActivity, "last_name"));
                edt_age.setText(MyPreferences.getPref(mActivity, "age"));
            }
        };

        // Fills the fields from local preferences first. The fetch later re-runs the same Runnable
        // on the UI thread.
        updateFields.run();
        doLoadPersonalDetailsFromServer(updateFields);

        // Weight comes from preferences only; the fetch does not set it.
        String weight = MyPreferences.getPref(mActivity, "weight");
        if (!weight.isEmpty() && weight.trim().length() > 0 && s_units.isChecked()) {
            // Stored weight is in kilograms and is multiplied by 2.20462 for pounds. For example,
            // 70 becomes 154.3234, shown as 154.32 by the .## pattern. In kilograms, 70 stays 70
            // because .## drops empty decimals.
            Double wt = Double.parseDouble(weight)*2.20462;
            // A dot whatever the phone's locale, as Save and the next opening parse it.
            DecimalFormat df = new DecimalFormat(".##", DecimalFormatSymbols.getInstance(Locale.US));
            weight = df.format(wt);
        } else if (!weight.isEmpty() && weight.trim().length() > 0 ){
            Double wt = Double.parseDouble(weight);
            DecimalFormat df = new DecimalFormat(".##", DecimalFormatSymbols.getInstance(Locale.US));
            weight = df.format(wt);
        }
        edt_weight.setText(weight);

        // The positive button gets a null listener here. setDialog shows the dialog and then sets
        // this listener on the button, so a failed check leaves the dialog open.
        PersonalDetailsClickListener listener = new PersonalDetailsClickListener(edt_fn, edt_ln, edt_age, edt_weight, rdo_male);
        AlertDialog.Builder personalDialog = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme).setView(v)
                .setPositiveButton(mActivity.getString(R.string.save), null);
        listener.setDialog(personalDialog);
    }

    /**
     * Fetches this guid's patient data on an AsyncTask worker and overwrites the name, age and
     * gender preferences before re-running updateFields on the UI thread. An API failure is
     * printed and leaves the preferences as they were.
     */
    private void doLoadPersonalDetailsFromServer(final Runnable updateFields) {
        try {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        PatientDataHolder patientDataHolder = patientData.getPatientData(mActivity.guid);
                        // Gender is stored as a boolean, true only for the exact string Male.
                        MyPreferences.setPref(mActivity, "gender", "Male".equals(patientDataHolder.getGender()));
                        MyPreferences.setPref(mActivity, "first_name", patientDataHolder.getFirstName());
                        MyPreferences.setPref(mActivity, "last_name", patientDataHolder.getLastName());
                        MyPreferences.setPref(mActivity, "age", "" + patientDataHolder.getAge()).commit();

                        mActivity.runOnUiThread(updateFields);
                    } catch (PatientData.GetPatientDataApiException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Throwable th) {
            // no biggie situation
            th.printStackTrace();
        }
    }

    /**
     * Save handler for the personal-data dialog. It holds the dialog's fields and the shown
     * dialog, checks them in a fixed order and saves only when every check passes.
     */
    private class PersonalDetailsClickListener implements View.OnClickListener {
        private final EditText edt_fn;
        private final EditText edt_ln;
        private final EditText edt_age;
        private final EditText edt_weight;
        private final RadioButton rdo_male;
        /**
         * Set by setDialog after show, and dismissed by handleClick on success.
         */
        private AlertDialog dialog;

        public PersonalDetailsClickListener(EditText edt_fn, EditText edt_ln, EditText edt_age, EditText edt_weight, RadioButton rdo_male) {
            this.edt_fn = edt_fn;
            this.edt_ln = edt_ln;
            this.edt_age = edt_age;
            this.edt_weight = edt_weight;
            this.rdo_male = rdo_male;
        }

        @Override
        public void onClick(View v) {
            try {
                // The first invalid field throws, and its message resource is toasted. Nothing is
                // saved in that case.
                handleClick();
            } catch (ValidationException ex) {
                Toast.makeText(mActivity, ex.resourceId, Toast.LENGTH_LONG).show();
            }
        }

        private void handleClick() {
            // Checks run in this order: first name, surname, age, weight. The first failure
            // decides which message is shown.
            String firstName = getFirstNameOrThrow();
            String surname = getSurNameOrThrow();
            String age = getAgeOrThrow();
            String weight = getConvertedWeightOrThrow();
            boolean male = rdo_male.isChecked();

            // Gender, age and weight are stored and broadcast before the names are stored and the
            // server save starts.
            MyPreferences.setPref(mActivity, "gender", male);
            MyPreferences.setPref(mActivity, "age", age);
            MyPreferences.setPref(mActivity, "weight", weight);

            sendChangeEvent(age, weight, male);

            MyPreferences.setPref(mActivity, "first_name", firstName);
            MyPreferences.setPref(mActivity, "last_name", surname);

            // The server response is ignored, and the dialog closes without waiting for it.
            doSave(firstName, surname, age, male);

            dialog.dismiss();
        }

        private String getSurNameOrThrow() {
            String ret = edt_ln.getText().toString().trim();
            if (StringUtils.isBlank(ret)) {
                throw new ValidationException(R.string.validation_lname);
            }
            return ret;
        }

        private String getFirstNameOrThrow() {
            String ret = edt_fn.getText().toString().trim();
            if (StringUtils.isBlank(ret)) {
                throw new ValidationException(R.string.validation_fname);
            }
            return ret;
        }

        /**
         * A blank weight fails. In pound mode the text must parse as a number and is divided by
         * 2.20462, so 154.32 is stored as about 69.998 in full double text. In kilogram mode the
         * trimmed text is returned as typed.
         */
        private String getConvertedWeightOrThrow() {
            String weightText = edt_weight.getText().toString().trim();
            if (StringUtils.isBlank(weightText)) {
                throw new ValidationException(R.string.validation_weight);
            } else {
                if(s_units.isChecked()) {
                    try {
                        double wt = Double.parseDouble(weightText)/2.20462;
                        weightText = ""+wt;
                    } catch (NumberFormatException ex) {
                        throw new ValidationException(R.string.validation_weight);
                    }
                }
            }

            return weightText;
        }

        /**
         * Only blankness is checked here. doSave later parses the text as an integer for the
         * server.
         */
        private String getAgeOrThrow() {
            String age = edt_age.getText().toString().trim();
            if (StringUtils.isBlank(age)) {
                throw new ValidationException(R.string.validation_age);
            }
            return age;
        }

        private void doSave(final String firstName, final String surname, final String age, final boolean gender) {
            new AsyncTask<Void, Void, SimpleResponse>() {
                @Override
                protected SimpleResponse doInBackground(Void... params) {
                    try {
                        // Gender is sent as Male or Female, derived from the boolean.
                        return patientData.setPatientData(new PatientDataHolder(firstName, surname, Integer.parseInt(age), gender ? "Male" : "Female"));
                    } catch (PatientData.GetPatientDataApiException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(SimpleResponse simpleResponse) {
                }
            }.execute();
        }

        private void sendChangeEvent(String age, String weight, boolean gender) {
            // Posts the new age, weight and gender on the bus and passes the weight, in kilograms
            // as saved, to the manual data provider.
            eventBus.post(new PersonalDataChangeEvent(age, weight, gender));
            manualDataProvider.addWeight(weight);
        }

        public void setDialog(AlertDialog.Builder personalDialog) {
            // show builds and displays the dialog, so the positive button exists only after this
            // call. Its listener is then replaced with this one.
            dialog = personalDialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
        }

        /**
         * An unchecked exception, so the getters can abort handleClick without declaring it. It
         * carries the string resource of the message to show.
         */
        private class ValidationException extends RuntimeException {
            public final int resourceId;

            public ValidationException(int resourceId) {
                this.resourceId = resourceId;
            }
        }
    }


    /**
     * Opens the shown link text in a viewer app. If no app can handle it, the failure is only
     * logged.
     */
    public void sendToLink() {
        try {
            String target = tv_dashboard_url.getText().toString().trim();
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
            startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            Log.e("Not sure why this happens", e);
        }
    }

    /**
     * Calls the logout API in the background behind a non-cancelable spinner. With an exception,
     * its message is toasted and the user stays logged in. Otherwise the local logout runs and the
     * main activity restarts.
     */
    public void callLogoutApi() {
        final ProgressDialog progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();


        // An AtomicReference, because the worker and the UI function run on different threads and
        // both reach it through final captures.
        final AtomicReference<LogoutApi.LogoutApiException> exception = new AtomicReference<>();
        VoidFunction threadFunction = new VoidFunction() {
            public LogoutResponse logoutResponse = null;

            @Override
            public void Function() {
                try {
                    logoutResponse = logoutApi.getLogout();
                } catch (LogoutApi.LogoutApiException ex) {
                    exception.set(ex);
                    if(logoutResponse != null) {
                        logoutResponse = null;
                    }
                }
            }
        };

        VoidFunction uiFunction = new VoidFunction() {
            @Override
            public void Function() {
                progressDialog.dismiss();
                if (exception.get() != null) {
                    handleError(exception.get());
                } else {
                    MyPreferences.setPref(mActivity, "is_user_logged_in", "NO");
                    mActivity.loggedIn = false;
                    Intent mainActivityIntent = new Intent(mActivity, NewMainActivity.class);
                    mActivity.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                    mActivity.finish();
                    startActivity(mainActivityIntent);
                }
            }

            private void handleError(LogoutApi.LogoutApiException e) {
                Toast.makeText(AldevoApplication.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        };

        // From Honeycomb on, the task uses AsyncTask's thread pool, so it is not queued behind
        // serial tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new MtThread().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, threadFunction, uiFunction);
        } else {
            new MtThread().execute(threadFunction, uiFunction);
        }
    }

    @Subscribe
    public void onAldevoConnected(final ConnectedEvent event) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Subscribe
    public void onAldevoDisconnected(final DisconnectedEvent event) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each social connection event re-reads the three status labels.
     */
    @Subscribe
    public void onFacebookConnectionEvent(FacebookEvent facebookEvent) {
        setStreamingData();
    }

    @Subscribe
    public void onTwitterConnectionEvent(TwitterEvent twitterEvent) {
        setStreamingData();
    }

    @Subscribe
    public void onInstagramConnectionEvent(InstagramEvent instagramEvent) {
        setStreamingData();
    }

    /**
     * Applies or removes the stripped lock as the activity's state changes. Locking also drops the
     * radio group listener and the period row click listeners, and unlocking restores all of them.
     */
    @Subscribe
    public void onStrippedChangeEvent(StrippedChangeEvent strippedChangeEvent) {
        if (strippedChangeEvent.isStripped) {
            for (int i = 0; i < rg_satellite.getChildCount(); i++) {
                View childView = rg_satellite.getChildAt(i);
                childView.setClickable(false);
                childView.setActivated(false);
                childView.setOnTouchListener(disabledTouchListener);
            }

            s_inReachMode.setClickable(false);
            s_inReachMode.setActivated(false);
            s_inReachMode.setOnTouchListener(disabledTouchListener);
            // With touches already blocked, this stops performTask from running when a button's
            // state changes from code.
            rg_satellite.setOnCheckedChangeListener(null);
            tv_online_period.setClickable(false);
            tv_offline_period.setClickable(false);
            tv_online_period.setActivated(false);
            tv_offline_period.setActivated(false);
            rl_online_period.setOnClickListener(null);
            rl_offline_period.setOnClickListener(null);
            tv_online_period.setOnTouchListener(disabledTouchListener);
            tv_offline_period.setOnTouchListener(disabledTouchListener);
        } else {
            for (int i = 0; i < rg_satellite.getChildCount(); i++) {
                View childView = rg_satellite.getChildAt(i);
                childView.setClickable(true);
                childView.setActivated(true);
                childView.setOnTouchListener(null);
            }

            s_inReachMode.setClickable(true);
            s_inReachMode.setActivated(true);
            s_inReachMode.setOnTouchListener(null);

            rg_satellite.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    performTask(checkedId);
                }
            });

            tv_online_period.setClickable(true);
            tv_offline_period.setClickable(true);
            tv_online_period.setActivated(true);
            tv_offline_period.setActivated(true);
            rl_online_period.setOnClickListener(this);
            rl_offline_period.setOnClickListener(this);
            tv_online_period.setOnTouchListener(null);
            tv_offline_period.setOnTouchListener(null);
        }
    }

    /**
     * Keeps the iridium, GlobalStar and MSAT buttons enabled only when the SideKick device
     * answers. If any of the three is already chosen, the probe is skipped and the device counts
     * as reachable.
     */
    public void checkSidekickConnection() {
        VoidFunction threadFunction = new VoidFunction() {
            @Override
            public void Function() {
                if (!rb_iridium.isChecked() && !rb_global_star.isChecked() && !rb_msat.isChecked()) {
                    // Probes the SideKick host and port from SatPhoneAddresses with a 2000 ms
                    // limit.
                    SidekickIsAvailable = commonMethods.pingHost(SatPhoneAddresses.host(SatPhoneAddresses.SIDEKICK, "192.168.8.1"), SatPhoneAddresses.port(SatPhoneAddresses.SIDEKICK, 6236), 2000);
                } else {
                    SidekickIsAvailable = true; // if sidekick mode already active assume still active
                }
            }
        };

        VoidFunction uiFunction = new VoidFunction() {
            @Override
            public void Function() {
                enableSidekick(SidekickIsAvailable);
            }
        };

        enableSidekick(SidekickIsAvailable); // apply the last known state until the check completes

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new MtThread().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, threadFunction, uiFunction);
        } else {
            new MtThread().execute(threadFunction, uiFunction);
        }
    }

    /**
     * Decides whether the Iridium Go button is enabled. Conditions are tried in order: already
     * chosen, debug mode, the activity's own flag, a remembered connection whose name contains
     * iridium, and finally a URL probe with a 4000 ms limit. The first that holds makes it
     * reachable.
     */
    public void checkIGoConnection() {
        VoidFunction threadFunction = new VoidFunction() {
            @Override
            public void Function() {
                if (!rb_iridium_go.isChecked()) {
                    if (!mActivity.debugSatNetwork) {
                        IGoIsAvailable = mActivity.IGoIsAvailable;
                        // The saved connection name is lower-cased first, so iridium matches in
                        // any letter case.
                        if (!IGoIsAvailable && mActivity.rememberSatelliteConnection() && MyPreferences.getPref(mActivity, "current_sat_connection").toLowerCase().contains("iridium")) {
                            IGoIsAvailable = true;
                        }

                        if (!IGoIsAvailable) {
                            IGoIsAvailable = CommonMethods.pingURL(SatPhoneAddresses.get(SatPhoneAddresses.IRIDIUM_GO_URL, "http://192.168.0.1/sdk/sdk.php"), 4000);
                        }
                    } else {
                        IGoIsAvailable = true;
                    }
                } else {
                    IGoIsAvailable = true; // if mode is already set assume still valid
                }
            }
        };

        VoidFunction uiFunction = new VoidFunction() {
            @Override
            public void Function() {
                enableIridium(IGoIsAvailable);

            }
        };

        enableIridium(IGoIsAvailable); // apply the last known state until the check completes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new MtThread().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, threadFunction, uiFunction);
        } else {
            new MtThread().execute(threadFunction, uiFunction);
        }
    }

    /**
     * Enables the Thuraya button when its host answers within 1000 ms, or keeps it enabled when
     * Thuraya is already chosen.
     */
    public void checkThurayaConnection() {
        VoidFunction threadFunction = new VoidFunction() {
            @Override
            public void Function() {
                if (!rb_thuraya.isChecked()) {
                    ThurayaIsAvailable = commonMethods.pingHost(SatPhoneAddresses.host(SatPhoneAddresses.THURAYA, "192.168.29.1"), SatPhoneAddresses.port(SatPhoneAddresses.THURAYA, 1500), 1000);
                } else {
                    ThurayaIsAvailable = true; // if mode is already set assume still valid
                }
            }
        };

        VoidFunction uiFunction = new VoidFunction() {
            @Override
            public void Function() {
                enableThuraya(ThurayaIsAvailable);
            }
        };

        enableThuraya(ThurayaIsAvailable); // apply the last known state until the check completes

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new MtThread().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, threadFunction, uiFunction);
        } else {
            new MtThread().execute(threadFunction, uiFunction);
        }
    }


    public void enableIridium(boolean enable) {
        // Skipped while stripped and unsubscribed, so the button keeps its enabled state and the
        // touch lock governs it.
        if (!mActivity.isStripped || mActivity.isSubscribed) {
            rb_iridium_go.setEnabled(enable);
        }
    }

    public void enableSidekick(boolean enable) {
        // Same guard as enableIridium. One flag drives all three SideKick buttons.
        if (!mActivity.isStripped || mActivity.isSubscribed) {
            rb_iridium.setEnabled(enable);
            rb_global_star.setEnabled(enable);
            rb_msat.setEnabled(enable);
        }
    }

    public void enableThuraya(boolean enable) {
        // Same guard as enableIridium.
        if (!mActivity.isStripped || mActivity.isSubscribed) {
            rb_thuraya.setEnabled(enable);
        }
    }
}
