/*
 * Lists nearby Bluetooth wearables as on/off switches, each followed by a row showing recent
 * connection-log text. Switch states persist in the "connected_devices" preferences; they are
 * loaded into the static addressToSwitchOn in onViewCreated and written back after user changes,
 * and each toggle posts a ProviderActivationEvent on the event bus. Rows are created from
 * BluetoothDevicesAvailableEvent, relabelled from DeviceDriverLoadedEvent and filled by logManager
 * callbacks, and most view updates go through runOnUiThread. When the activity is stripped and not
 * subscribed, turning one switch on disables every unchecked switch, and turning one off
 * re-enables them.
 */
package aldevo.android.wicisandroid;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import roboguice.inject.InjectView;

import aldevo.android.wicisandroid.local.LocalDataService;
import aldevo.android.wicisandroid.local.ProviderActivationEvent;
import aldevo.android.wicisandroid.local.Providers;
import aldevo.android.wicisandroid.local.bluetooth.BluetoothDevicesAvailableEvent;
import aldevo.android.wicisandroid.local.bluetooth.DeviceDriverLoadedEvent;
import aldevo.android.wicisandroid.local.bluetooth.support.BluetoothConnectionLog;
import aldevo.android.wicisandroid.local.bluetooth.support.BluetoothConnectionLogManager;
import aldevo.android.wicisandroid.local.bluetooth.support.BluetoothConnectionLogRecord;
import aldevo.android.wicisandroid.local.bluetooth.support.BluetoothScanCoordinator;
import aldevo.android.wicisandroid.remote.ConnectedEvent;
import aldevo.android.wicisandroid.remote.DisconnectedEvent;
import aldevo.android.wicisandroid.remote.AldevoConnection;

public class WearablesFragment extends BaseFragment implements BluetoothConnectionLogManager.BluetoothConnectionManagerListener, BluetoothScanCoordinator.ScanListener, View.OnClickListener {

    @Inject
    private EventBus eventBus;

    @Inject
    BluetoothConnectionLogManager logManager;

    @Inject
    private BluetoothScanCoordinator scanCoordinator;

    @InjectView(R.id.clearCache)
    private TextView clearCache;

    @InjectView(R.id.scanButton)
    private Button scanButton;

    @InjectView(R.id.viewMonitor)
    private Button viewMonitor;

    @InjectView(R.id.dataProviderTable)
    private TableLayout dataProviderTable;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Addresses that already have a row; it stops later scan events from adding duplicate rows and
     * is touched only on the UI thread.
     */
    private Set<String> connectedAddresses = new HashSet<String>();

    private AldevoApplication application;

    /**
     * Log text view for each device address, filled by onLogChanged.
     */
    private Map<String, TextView> logViews = new HashMap<String, TextView>();

    /**
     * Switch for each device address; onDriverLoaded uses it to relabel a row with the driver's
     * device id.
     */
    private Map<String, Switch> switches = new HashMap<String, Switch>();

    @Inject
    LocalDataService localDataService;

    /**
     * Static, so it outlives this fragment: only the first view creation in the process starts a
     * scan automatically, and later scans need the scan button.
     */
    private static boolean alreadyScanned = false;

    @Inject
    AldevoConnection connection;

    /**
     * True until onScanningComplete; while it is true, onCheckChanged writes the preferences even
     * when the switch value did not change.
     */
    private volatile boolean firstScan = true;

    /**
     * Static and concurrent because the UI thread writes it and the AsyncTask runnable reads it
     * while persisting.
     */
    private static Map<String, Boolean> addressToSwitchOn = new ConcurrentHashMap<String,Boolean>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wearables_fragment, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initComponents();
        SharedPreferences preferences = mActivity
                .getSharedPreferences("connected_devices",
                        Context.MODE_PRIVATE);
        // Only Boolean entries are copied; preference entries of any other type are ignored.
        for (Map.Entry<String,?> entry: preferences.getAll().entrySet()) {
            if (entry.getValue() instanceof Boolean) {
                addressToSwitchOn.put(entry.getKey(), (Boolean) entry.getValue());
            }
        }
        // Registering on the bus and with the log manager before the publish call lets this
        // fragment receive whatever that call posts.
        eventBus.register(this);
        logManager.setListener(this);
        localDataService.publishConnectedBluetoothDevices();
        BluetoothManager bluetoothManager = (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // The flag is set before the scan starts, so a repeated onViewCreated never starts a
        // second automatic scan.
        if (!alreadyScanned) {
            alreadyScanned = true;
            startScan();
        }

        application = (AldevoApplication) AldevoApplication.getContext();
        // With this extra the view is still set up, with preferences loaded and a scan possibly
        // started, and then the screen backs out at once.
        if (mActivity.getIntent().hasExtra("initialiseOnly")) {
            mActivity.onBackPressed();
        }
    }

    private void initComponents() {
        mActivity.toolbar_header.setTitleTextColor(getResources().getColor(android.R.color.white)); //text color
        mActivity.toolbar_header.setTitle("Wearables");
        clearCache.setEnabled(mActivity.isAldevoConnected());
        clearCache.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        viewMonitor.setOnClickListener(this);
    }

    @Subscribe
    public void onDriverLoaded(final DeviceDriverLoadedEvent event) {
        // Events without an address or driver are ignored, and so is an address that has no switch
        // yet.
        if (event.getAddress() != null && event.getDriver() != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Switch switchBox = switches.get(event.getAddress());
                    if (switchBox != null) {
                        switchBox.setText(event.getDriver().getDeviceId());
                    }
                }
            });
        }
    }

    // Adds a switch row for each newly detected, named device
    @Subscribe
    public void onBluetoothDevicesAvailable(final BluetoothDevicesAvailableEvent event) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<BluetoothDevice> blDeviceList = event.getDevices();
                for (final BluetoothDevice device : blDeviceList) {
                    // Skips devices that already have a row and devices whose name is null or
                    // blank.
                    if (!connectedAddresses.contains(device.getAddress()) && device.getName() != null && !device.getName().trim().isEmpty()) {
                        final Switch deviceSwitch = addDeviceRow(device.getName(), device, event.getProvider());
                        Boolean on = addressToSwitchOn.get(device.getAddress());
                        // A new Switch starts unchecked, so only a saved true changes it;
                        // setChecked then fires the listener, which runs onCheckChanged and posts
                        // an activation event just as a user tap would.
                        if (on != null && deviceSwitch.isChecked() != on) {
                            deviceSwitch.setChecked(on);
                        }
                        connectedAddresses.add(device.getAddress());
                        switches.put(device.getAddress(), deviceSwitch);
                        // The log view for this address was registered in addDeviceRow just above,
                        // so the refreshed log has a place to go.
                        logManager.refreshLog(device.getAddress());
                    }
                }
            }
        });

    }

    /**
     * Adds two table rows, the switch and then its log text view, both using the same row layout
     * parameters.
     */
    private Switch addDeviceRow(String deviceName, final BluetoothDevice device, final Providers provider) {

        Switch onOffSwitch = new Switch(mActivity);
        onOffSwitch.setText(deviceName);
        onOffSwitch.setTextSize(20);
        onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onCheckChanged(device, provider, isChecked);

            }
        });

        TableRow switchRow = new TableRow(mActivity);
        TableRow.LayoutParams layout = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        layout.weight = 1;
        switchRow.setLayoutParams(layout);
        switchRow.addView(onOffSwitch);
        dataProviderTable.addView(switchRow, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT));

        final TextView logView = new TextView(mActivity);
        TableRow logRow = new TableRow(mActivity);
        logRow.setLayoutParams(layout);
        logRow.addView(logView);
        logViews.put(device.getAddress(), logView);
        dataProviderTable.addView(logRow, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
        dataProviderTable.requestLayout();

        // In stripped, unsubscribed mode a new switch starts disabled if any existing switch is
        // checked; log rows hold a TextView, not a Switch, so the instanceof test skips them.
        if (mActivity.isStripped && !mActivity.isSubscribed) {

            for (int i = 0; i < dataProviderTable.getChildCount(); i++) {
                if (((TableRow) dataProviderTable.getChildAt(i)).getChildAt(0) instanceof Switch) {
                    if (((Switch) ((TableRow) dataProviderTable.getChildAt(i)).getChildAt(0)).isChecked()) {
                        onOffSwitch.setEnabled(false);
                    }
                }
            }
        }
        return onOffSwitch;
    }

    /**
     * Enforces the one-device limit in stripped mode, records the new value, persists it off the
     * UI thread and posts the activation event.
     */
    private void onCheckChanged(final BluetoothDevice device, final Providers provider, final boolean isChecked) {
        if (mActivity.isStripped && !mActivity.isSubscribed) {
            if (isChecked) {
                // Turning a switch on disables every other unchecked switch; the one just checked
                // stays enabled.
                for (int i = 0; i < dataProviderTable.getChildCount(); i++) {
                    if (((TableRow) dataProviderTable.getChildAt(i)).getChildAt(0) instanceof Switch) {
                        if (!((Switch) ((TableRow) dataProviderTable.getChildAt(i)).getChildAt(0)).isChecked()) {
                            ((Switch) ((TableRow) dataProviderTable.getChildAt(i)).getChildAt(0)).setEnabled(false);
                        }
                    }
                }

            } else {
                // Turning a switch off re-enables every disabled switch.
                for (int i = 0; i < dataProviderTable.getChildCount(); i++) {
                    if (((TableRow) dataProviderTable.getChildAt(i)).getChildAt(0) instanceof Switch) {
                        if (!((Switch) ((TableRow) dataProviderTable.getChildAt(i)).getChildAt(0)).isEnabled()) {
                            ((Switch) ((TableRow) dataProviderTable.getChildAt(i)).getChildAt(0)).setEnabled(true);
                        }
                    }
                }
            }
        }
        // The old value is read before the put so that the background task compares the old value
        // with the new one.
        final Boolean wasChecked = addressToSwitchOn.get(device.getAddress());
        addressToSwitchOn.put(device.getAddress(), isChecked);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Example: a switch restored from a saved true gives wasChecked true and isChecked
                // true, so after the first scan nothing is written; during the first scan, or for
                // an address never saved, the state is always persisted.
                if (firstScan || wasChecked == null || wasChecked != isChecked) {
                    if (isChecked) {
                        // Bluetooth is checked only when a switch is turned on.
                        ensureProviderActivated(provider);
                    }

                    storeCurrentState();
                }
            }
        });

        // Posted on the calling thread every time, whether or not the value actually changed.
        eventBus.post(new ProviderActivationEvent(isChecked, provider, device, "User initiated request"));

    }

    /**
     * Writes every entry in addressToSwitchOn. commit writes synchronously, and here it is reached
     * only from the AsyncTask runnable, off the UI thread.
     */
    private void storeCurrentState() {
        SharedPreferences preferences  = mActivity
                .getSharedPreferences("connected_devices",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, Boolean> entry: addressToSwitchOn.entrySet()) {
            editor.putBoolean(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    private void ensureProviderActivated(final Providers dataProvider) {
        // The task may run after the fragment is detached, so it does nothing unless the fragment
        // is still attached to an activity.
        if (getActivity() != null && isAdded()) {
            switch (dataProvider) {
                case HDP_BLUETOOTH:
                case SPP_BLUETOOTH:
                case LE_BLUETOOTH:
                    final BluetoothManager bluetoothManager =
                            (BluetoothManager) mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter adaptor = bluetoothManager.getAdapter();
                    // For the three Bluetooth providers, asks the user to enable Bluetooth when
                    // the adapter is off; other providers need no action.
                    if (!adaptor.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivity(enableBtIntent);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registered in onViewCreated, which registers again for a new view.
        eventBus.unregister(this);
        logManager.removeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving this screen for good also stops the temperature service.
        mActivity.stopService(new Intent(mActivity, TemperatureService.class));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /** create a String representation of a time value, prefixed by zero if it's single digit */
    private String asTimeString(int seconds) {
        // Example: 7 gives "07" and 42 gives "42".
        return seconds < 10 ? "0" + seconds : String.valueOf(seconds);
    }

    public void startScan() {
        scanCoordinator.startScan(this);
    }

    @Override
    public void onLogChanged(final String address, BluetoothConnectionLog log) {
        StringBuilder logStr = new StringBuilder();
        // Shows the last three records, each as hour:minute:second with the hour unpadded,
        // followed by the phase and the reason on indented lines, for example "9:05:03".
        for (BluetoothConnectionLogRecord record : log.getLast(3)) {
            logStr.append(record.getStartedAt().getHours());
            logStr.append(":");
            logStr.append(asTimeString(record.getStartedAt().getMinutes()));
            logStr.append(":");
            logStr.append(asTimeString(record.getStartedAt().getSeconds()));
            logStr.append("\n   -> ");
            logStr.append(record.getPhase());
            logStr.append("\n   -> ");
            logStr.append(record.getReason());
            logStr.append("\n");
        }
        // The text is built on the calling thread and only set on the UI thread; an address that
        // has no row is ignored.
        final String logText = logStr.toString();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView view = logViews.get(address);
                if (view != null) {
                    view.setMaxWidth(300);
                    view.setText(logText);
                }
            }
        });
    }

    @Override
    public void onScanning(Providers provider) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scanButton.setText("In progress");
            }
        });
    }

    @Override
    public void onScanningComplete() {
        // Cleared before the button text resets, ending the always-persist window in
        // onCheckChanged.
        firstScan = false;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scanButton.setText("Scan");
            }
        });
    }

    public void viewMonitor() {
        mActivity.addFragment(new MyVitalsFragment(), true, true);
    }

    public void clearCache() {
        // A dialog that can't be cancelled: Yes clears application data and No only closes the
        // dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);

        // set title
        alertDialogBuilder.setTitle("Confirm");

        // set dialog message
        alertDialogBuilder
                .setMessage("Do you want to clear the Cache?")
                .setCancelable(false)
                .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        application.clearApplicationData();
                    }
                })
                .setNegativeButton("No",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Dispatches the three buttons registered in initComponents; other view ids are ignored.
        switch (v.getId()) {
            case R.id.clearCache:
                clearCache();
                break;
            case R.id.scanButton:
                startScan();
                break;
            case R.id.viewMonitor:
                viewMonitor();
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onAldevoConnected(ConnectedEvent event) {
        // Enables clear cache only when the event has a non-empty mode explanation; an empty one
        // leaves the button unchanged.
        if (!event.getModeExplanation().isEmpty()) {
            clearCache.setEnabled(true);
        }
    }

    @Subscribe
    public void onAldevoDisconnected(DisconnectedEvent event) {
        // Disables clear cache only when the event has a non-empty mode explanation.
        if (!event.getModeExplanation().isEmpty()) {
            clearCache.setEnabled(false);
        }
    }
}
