/*
 * Fills a screen of battery and signal labels from two sources. The first is the device's own
 * battery and its Wi-Fi or cell reading, painted by installAndroidPhoneListener. The second is the
 * cached Thuraya levels from ConnectionStatusProvider, painted by setData through
 * setThurayaBattery and setThurayaSignal. onViewCreated registers on the Guava EventBus and
 * installs the Thuraya and SideKick listeners, and onDestroyView undoes the bus registration and
 * the Thuraya listener, so those steps must stay paired. Live Thuraya updates reach the same two
 * setters, always through runOnUiThread, and errors from either satellite connection become long
 * toasts. Each refresh decides again whether the Thuraya block shows by reading a
 * shared-preferences flag in isThurayaActivated.
 */
package aldevo.android.wicisandroid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

import trikita.log.Log;

import aldevo.android.wicisandroid.local.mobile.BatteryDataProvider;
import aldevo.android.wicisandroid.local.mobile.WifiDataProvider;
import aldevo.android.wicisandroid.local.satphones.sidekick.SideKickBinding;
import aldevo.android.wicisandroid.local.satphones.sidekick.SideKickConnection;
import aldevo.android.wicisandroid.local.satphones.sidekick.SideKickConnectionListener;
import aldevo.android.wicisandroid.local.satphones.thuraya.ThurayaConnection;
import aldevo.android.wicisandroid.local.satphones.thuraya.ThurayaConnectionListener;
import aldevo.android.wicisandroid.remote.ConnectedEvent;
import aldevo.android.wicisandroid.remote.ConnectionStatusProvider;
import aldevo.android.wicisandroid.remote.DisconnectedEvent;
import aldevo.android.wicisandroid.remote.AldevoConnection;
import aldevo.android.wicisandroid.remote.AldevoConnectionListener;
import aldevo.android.wicisandroid.remote.model.TokenResult;

/**
 * Shows battery and signal for the Android device and, when Thuraya mode is on, for a Thuraya
 * satellite phone. It refreshes on Aldevo connect and disconnect events and when the fragment is
 * shown again.
 */
public class BattSigFragment extends BaseFragment implements AldevoConnectionListener {

    /**
     * Supplies the last known Thuraya battery and signal levels that setData reads; a null level
     * is shown as "No Battery" or "No Signal" by the setters.
     */
    @Inject
    private ConnectionStatusProvider connectionStatus;
    @Inject
    EventBus eventBus;
    /**
     * Read for its token result when a connect event arrives, and given this fragment as its
     * transmitting listener.
     */
    @Inject
    private AldevoConnection connection;
    @Inject
    private SideKickBinding sideKickBinding;
    /**
     * Takes the single listener built in installSatPhoneListeners.
     */
    @Inject
    private ThurayaConnection thurayaConnection;
    private SideKickConnection sideKickConnection;
    /**
     * Holds the exact listener instance passed to setListener, so onDestroyView can hand the same
     * object to removeListener.
     */
    private ThurayaConnectionListener thurayaListener;

    /**
     * Source of the device battery percentage; together with wifiDataProvider it is read only
     * inside installAndroidPhoneListener.
     */
    @Inject
    private BatteryDataProvider batteryDataProvider;
    @Inject
    private WifiDataProvider wifiDataProvider;

    @InjectView(R.id.tv_thuraya_battery)
    TextView tv_thuraya_battery;
    @InjectView(R.id.tv_thuraya_signal)
    TextView tv_thuraya_signal;
    @InjectView(R.id.tv_android_battery)
    TextView tv_android_battery;
    @InjectView(R.id.tv_android_signal)
    TextView tv_android_signal;
    /**
     * Container of the two Thuraya labels; setData switches it between VISIBLE and GONE.
     */
    @InjectView(R.id.rl_thuraya)
    RelativeLayout rl_thuraya;

    int android_battery = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.batt_sig_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters here: the bus registration made next is what lets connect and disconnect
        // events refresh the screen later.
        initComponents(view);
        eventBus.register(this);

        // This paints only if isVisible() is already true at this point; otherwise the Android
        // labels wait for the next connect or disconnect event, since onHiddenChanged does not
        // call this method.
        installAndroidPhoneListener();
        installSatPhoneListeners();

        // Shows or hides the Thuraya block and fills it from the cached levels, before any live
        // listener callback arrives.
        setData(isThurayaActivated());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Ends the bus registration and the Thuraya listener made in onViewCreated, which makes both
     * again if the view is made anew.
     */
    @Override
    public void onDestroyView() {
        eventBus.unregister(this);
        thurayaConnection.removeListener(thurayaListener);
        super.onDestroyView();
    }

    /**
     * Registers nothing. Each call takes one reading of battery and connectivity and paints the
     * two Android labels on the UI thread. Nothing happens while the fragment is not visible.
     */
    private void installAndroidPhoneListener() {
        if (isVisible()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The percentage is banded in steps of 25. For example, 60 shows "60%" with
                    // battry_3. A value of 0, a negative value or one above 100 falls to the else
                    // branch, which replaces the text with "Not Available" and shows battry_0.
                    int android_battery = (int) batteryDataProvider.getBatteryPercent();
                    tv_android_battery.setText(android_battery + "%");

                    if (android_battery > 0 && android_battery <= 25) {
                        tv_android_battery.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.battry_1), null, null, null);
                    } else if (android_battery > 25 && android_battery <= 50) {
                        tv_android_battery.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.battry_2), null, null, null);
                    } else if (android_battery > 50 && android_battery <= 75) {
                        tv_android_battery.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.battry_3), null, null, null);
                    } else if (android_battery > 75 && android_battery <= 100) {
                        tv_android_battery.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.battry_4), null, null, null);
                    } else {
                        tv_android_battery.setText("Not Available");
                        tv_android_battery.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.battry_0), null, null, null);
                    }

                    // Stays 0 unless the Wi-Fi or mobile branch below reads a value.
                    int signalStrength = 0;
                    ConnectivityManager connManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

                    if (connManager != null) {
                        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                        // Wi-Fi is checked before mobile data, so when both report connected, the
                        // Wi-Fi percentage is the one shown.
                        // A phone without Wi-Fi or a mobile radio (a Wi-Fi-only tablet) has no
                        // NetworkInfo for it.
                        if (wifiInfo != null && wifiInfo.isConnected()) {

                            // Text and icon use separate bands. The text goes by thirds and the
                            // icon by fifths, with the icon numbers reversed. So 70 gives "Full
                            // Signal" with network_2, and 90 gives network_1.
                            signalStrength = wifiDataProvider.getWifiPercent();

                            // A value of 0 sets no text here; the icon chain's else branch then
                            // writes "No Signal" with network_6.
                            if (signalStrength > 66) {
                                tv_android_signal.setText("Full Signal");
                            } else if (signalStrength > 33) {
                                tv_android_signal.setText("Medium Signal");
                            } else if (signalStrength > 0) {
                                tv_android_signal.setText("Low Signal");
                            }

                            if (signalStrength > 0 && signalStrength <= 20) {
                                tv_android_signal.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.network_5), null, null, null);
                            } else if (signalStrength > 20 && signalStrength <= 40) {
                                tv_android_signal.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.network_4), null, null, null);
                            } else if (signalStrength > 40 && signalStrength <= 60) {
                                tv_android_signal.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.network_3), null, null, null);
                            } else if (signalStrength > 60 && signalStrength <= 80) {
                                tv_android_signal.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.network_2), null, null, null);
                            } else if (signalStrength > 80 && signalStrength <= 100) {
                                tv_android_signal.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.network_1), null, null, null);
                            } else {
                                tv_android_signal.setText("No Signal");
                                tv_android_signal.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.network_6), null, null, null);
                            }

                        } else if (mobileInfo != null && mobileInfo.isConnected()) {

                            // Cell readings come from the telephony service, in dBm, which are
                            // negative numbers.
                            final TelephonyManager telephonyManager = ((TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE));

                            try {
                                // Each cell in the list overwrites signalStrength, so the last
                                // cell decides the value. An unknown cell type throws to the catch
                                // below, which logs the error and keeps whatever the previous cell
                                // gave. A null list from getAllCellInfo also throws when iterated
                                // and lands in the same catch.
                                for (CellInfo info : telephonyManager.getAllCellInfo()) {
                                    if (info instanceof CellInfoGsm) {
                                        final CellSignalStrengthGsm gsm = ((CellInfoGsm) info).getCellSignalStrength();
                                        signalStrength = gsm.getDbm();
                                    } else if (info instanceof CellInfoCdma) {
                                        final CellSignalStrengthCdma cdma = ((CellInfoCdma) info).getCellSignalStrength();
                                        signalStrength  = cdma.getDbm();
                                    } else if (info instanceof CellInfoLte) {
                                        final CellSignalStrengthLte lte = ((CellInfoLte) info).getCellSignalStrength();
                                        signalStrength  = lte.getDbm();
                                    } else {
                                        throw new Exception("Unknown type of cell signal!");
                                    }
                                }
                            } catch (Exception ex) {
                                Log.e("Unable to obtain cell signal information", ex);
                            }

                            // The text thresholds are in dBm. For example, -70 gives "Medium
                            // Signal" and -60 gives "Full Signal". Values below -90 set no text in
                            // this chain.
                            if (signalStrength >= -65) {
                                tv_android_signal.setText("Full Signal");
                            } else if (signalStrength >= -75) {
                                tv_android_signal.setText("Medium Signal");
                            } else if (signalStrength >= -90) {
                                tv_android_signal.setText("Low Signal");
                            }

                            // The icon bands are 10 dBm wide from -105 upward, again with reversed
                            // numbers. So -70 gives network_2 and -100 gives network_5. Anything
                            // below -105 falls to "No Signal" with network_6.
                            if (signalStrength >= -105 && signalStrength < -95) {
                                tv_android_signal.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.network_5), null, null, null);
                            } else if (signalStrength >= -95 && signalStrength < -85) {
                                tv_android_signal.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.network_4), null, null, null);
                            } else if (signalStrength >= -85 && signalStrength < -75) {
                                tv_android_signal.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.network_3), null, null, null);
                            } else if (signalStrength >= -75 && signalStrength < -65) {
                                tv_android_signal.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.network_2), null, null, null);
                            } else if (signalStrength >= -65) {
                                tv_android_signal.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.network_1), null, null, null);
                            } else {
                                tv_android_signal.setText("No Signal");
                                tv_android_signal.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.network_6), null, null, null);
                            }

                        } else {
                            // Reached when neither Wi-Fi nor mobile data reports connected,
                            // including when both NetworkInfo objects are null.
                            tv_android_signal.setText("No Signal");
                            tv_android_signal.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.network_6), null, null, null);
                        }

                    }
                }
            });
        }
    }

    private void initComponents(View view) {

        // Styles the host activity's shared toolbar, so the title changes whenever this view is
        // created.
        mActivity.toolbar_header.setTitleTextColor(getResources().getColor(android.R.color.white));
        mActivity.toolbar_header.setTitle("Batt/Sig");
    }

    /**
     * Refreshes only while visible, and only once the connection holds a token result. It also
     * makes this fragment the transmitting listener, whose two callbacks below are empty.
     */
    @Subscribe
    public void onAldevoConnected(ConnectedEvent event) {
        if (isVisible()) {
            TokenResult result = connection.getTokenResult();
            if (result != null) {
                setData(isThurayaActivated());
                installAndroidPhoneListener();
                connection.setTransmittingListener(this);
            }
        }
    }

    /**
     * Unlike the connect handler, this one needs no token before it refreshes both blocks.
     */
    @Subscribe
    public void onAldevoDisconnected(DisconnectedEvent event) {
        if (isVisible()) {
            setData(isThurayaActivated());
            installAndroidPhoneListener();
        }
    }

    private void installSatPhoneListeners() {
        // The assignment inside the call keeps this instance for removeListener. Each callback
        // hands its work to runOnUiThread, which runs it at once on the UI thread or posts it
        // there from any other thread.
        thurayaConnection.setListener(thurayaListener = new ThurayaConnectionListener() {
            @Override
            public void onConnectionLevel(ConnectionStatus connectionLevel) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onBatteryLevel(final Level level) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setThurayaBattery(level);
                    }
                });
            }

            @Override
            public void onSignalLevel(final Level level) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setThurayaSignal(level);
                    }
                });
            }

            // Errors go straight to a long toast with the connection's own message text.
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

        // The SideKick connection is fetched from the binding on each view creation. Its listener
        // surfaces only errors; onOk does nothing.
        sideKickConnection = sideKickBinding.getConnection();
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
    }

    /**
     * Maps the level's display name to a text and an icon. Null and "0" give "No Signal" with
     * network_6. "1" and "2" give "Low Signal" with network_5 and network_4. "3" and "4" give
     * "Medium Signal" with network_3 and network_2. "5" gives "Full Signal" with network_1. Any
     * other name leaves the label unchanged. It must run on the UI thread, as both of its callers
     * ensure.
     */
    private void setThurayaSignal(ThurayaConnectionListener.Level level) {
        if (level == null) {
            tv_thuraya_signal.setText("No Signal");
            tv_thuraya_signal.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.network_6), null, null, null);
        } else if (level.getDisplayName().equalsIgnoreCase("0")) {
            tv_thuraya_signal.setText("No Signal");
            tv_thuraya_signal.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.network_6), null, null, null);
        } else if (level.getDisplayName().equalsIgnoreCase("1") || level.getDisplayName().equalsIgnoreCase("2")) {
            tv_thuraya_signal.setText("Low Signal");
            if (level.getDisplayName().equalsIgnoreCase("1")) {
                tv_thuraya_signal.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.network_5), null, null, null);
            } else {
                tv_thuraya_signal.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.network_4), null, null, null);
            }
        } else if (level.getDisplayName().equalsIgnoreCase("3") || level.getDisplayName().equalsIgnoreCase("4")) {
            tv_thuraya_signal.setText("Medium Signal");
            if (level.getDisplayName().equalsIgnoreCase("3")) {
                tv_thuraya_signal.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.network_3), null, null, null);
            } else {
                tv_thuraya_signal.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.network_2), null, null, null);
            }
        } else if (level.getDisplayName().equalsIgnoreCase("5")) {
            tv_thuraya_signal.setText("Full Signal");
            tv_thuraya_signal.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.network_1), null, null, null);
        }
    }

    /**
     * Null and "0" give "No Battery" with battry_0. "1" to "3" step through 25%, 50% and 75% with
     * battry_1 to battry_3. Both "4" and "5" show "100% Battery" with battry_4. Any other name
     * leaves the label unchanged.
     */
    private void setThurayaBattery(ThurayaConnectionListener.Level level) {
        if (level == null) {
            tv_thuraya_battery.setText("No Battery");
            tv_thuraya_battery.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.battry_0), null, null, null);
        } else if (level.getDisplayName().equalsIgnoreCase("0")) {
            tv_thuraya_battery.setText("No Battery");
            tv_thuraya_battery.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.battry_0), null, null, null);
        } else if (level.getDisplayName().equalsIgnoreCase("1")) {
            tv_thuraya_battery.setText("25% Battery");
            tv_thuraya_battery.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.battry_1), null, null, null);
        } else if (level.getDisplayName().equalsIgnoreCase("2")) {
            tv_thuraya_battery.setText("50% Battery");
            tv_thuraya_battery.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.battry_2), null, null, null);
        } else if (level.getDisplayName().equalsIgnoreCase("3")) {
            tv_thuraya_battery.setText("75% Battery");
            tv_thuraya_battery.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.battry_3), null, null, null);
        } else if (level.getDisplayName().equalsIgnoreCase("4")) {
            tv_thuraya_battery.setText("100% Battery");
            tv_thuraya_battery.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.battry_4), null, null, null);
        } else if (level.getDisplayName().equalsIgnoreCase("5")) {
            tv_thuraya_battery.setText("100% Battery");
            tv_thuraya_battery.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.battry_4), null, null, null);
        }
    }

    /**
     * The transmission callbacks come from the listener set in onAldevoConnected; this screen
     * ignores them.
     */
    @Override
    public void onTransmissionStarted() {
    }

    @Override
    public void onTransmissionEnded() {

    }

    /**
     * Only the Thuraya block is refreshed when the fragment is shown again. The Android labels
     * keep the values from their last reading.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Writes a marker to standard output on every hide or show change.
        System.out.println("@ I am here");

        if (!hidden) {
            setData(isThurayaActivated());
        }
    }

    /**
     * thurayaActivated is the Thuraya mode flag. When it is false, the Thuraya block is removed
     * from layout with GONE and its values are not read.
     */
    private void setData(final boolean thurayaActivated) {
        // The connection events arrive on the poster's thread; views change on the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is the value captured when setData was called, not one read again when
                // the runnable runs.
                if (thurayaActivated) {
                    rl_thuraya.setVisibility(View.VISIBLE);
                    setThurayaBattery(connectionStatus.getBatteryLevel());
                    setThurayaSignal(connectionStatus.getSignalLevel());
                } else {
                    rl_thuraya.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public boolean isThurayaActivated() {
        // Reads the key "thuraya_activated" from the private preferences file "THURAYA_MODE" on
        // every call. It defaults to false, so the Thuraya block stays hidden until something
        // writes the flag, and a change takes effect at the next refresh.
        return AldevoApplication.getContext().getSharedPreferences("THURAYA_MODE", Context.MODE_PRIVATE).getBoolean("thuraya_activated", false);
    }
}
