/*
 * Lists nearby Bluetooth devices as switch rows, each followed by a text row that shows that
 * device's recent connection log, and turns each switch into a saved on/off state plus a
 * ProviderActivationEvent on the event bus. onCreate loads the saved states into the static map,
 * registers with the event bus and the log manager, asks the data service to publish connected
 * devices and starts a scan on the first creation while the static flag is unset. Device lists
 * arrive in onBluetoothDevicesAvailable, which adds a row for each named, not yet shown address
 * and restores its saved switch state. The scanning and firstScan flags tie onDestroy,
 * onScanningComplete and onCheckChanged together, so listeners are released only once no scan is
 * running.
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
import android.support.v7.widget.Toolbar;
import android.view.View;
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

public class ConnectDevicesActivity extends SharedActionBarActivity implements BluetoothConnectionLogManager.BluetoothConnectionManagerListener, BluetoothScanCoordinator.ScanListener {

    /**
     * Static, so switch states outlive a single activity instance; keyed by device address,
     * written on the UI thread and iterated by storeCurrentState on a background task, hence the
     * concurrent map.
     */
    private static Map<String, Boolean> addressToSwitchOn = new ConcurrentHashMap<>();
    /**
     * Static, so only the first onCreate in the process starts a scan by itself; later instances
     * rely on startScan being called again.
     */
    private static boolean alreadyScanned = false;
    @InjectView(R.id.tb_header)
    Toolbar tb_header;
    @InjectView(R.id.scanButton)
    private Button scanButton;
    @InjectView(R.id.dataProviderTable)
    private TableLayout dataProviderTable;
    @InjectView(R.id.clearCache)
    private TextView clearCache;
    private BluetoothAdapter bluetoothAdapter;
    @Inject
    private EventBus eventBus;
    @Inject
    LocalDataService localDataService;
    @Inject
    private BluetoothScanCoordinator scanCoordinator;
    @Inject
    BluetoothConnectionLogManager logManager;
    /**
     * Addresses that already have a row, so a device listed by several availability events gets
     * only one switch; used only on the UI thread.
     */
    private Set<String> connectedAddresses = new HashSet<>();
    private Map<String, TextView> logViews = new HashMap<>();
    private Map<String, Switch> switches = new HashMap<>();
    /**
     * Cleared in onScanningComplete; while true, onCheckChanged posts every change, even repeats
     * of the stored value.
     */
    private volatile boolean firstScan = true;
    /**
     * Set in startScan and cleared in onScanningComplete; onDestroy reads it to decide whether to
     * release now or leave it to the scan callback.
     */
    private volatile boolean scanning;
    /**
     * Guarded by the synchronized release, so unregistering happens once even when both onDestroy
     * and onScanningComplete call it.
     */
    private boolean released;
    private AldevoApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);
        // Only Boolean entries are loaded; any other value type in the file is ignored, and loaded
        // values overwrite what the static map held.
        SharedPreferences preferences = getSharedPreferences("connected_devices", MODE_PRIVATE);
        Map<String, ?> all = preferences.getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            if (entry.getValue() instanceof Boolean) {
                addressToSwitchOn.put(entry.getKey(), (Boolean) entry.getValue());
            }
        }
        tb_header.setTitleTextColor(getResources().getColor(android.R.color.white));
        tb_header.setTitle("Wearables");
        eventBus.register(this);
        logManager.setListener(this);
        // Called after registering on the bus, so any device event this call leads to can reach
        // onBluetoothDevicesAvailable.
        localDataService.publishConnectedBluetoothDevices();
        // Initializes Bluetooth adapter.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (!alreadyScanned) {
            alreadyScanned = true;
            startScan(null);
        }
        application = (AldevoApplication) AldevoApplication.getContext();
        // With this extra the screen closes right after setup, so it only loads states and starts
        // the first scan.
        if (getIntent().hasExtra("initialiseOnly")) {
            onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Subscribe
    public void onDriverLoaded(final DeviceDriverLoadedEvent event) {
        // Events without an address or driver are ignored; otherwise the matching switch label
        // changes from the Bluetooth name to the driver's device id.
        if (event.getAddress() == null || event.getDriver() == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read on the UI thread, the same thread that fills the switches map.
                Switch switchBox = switches.get(event.getAddress());
                if (switchBox != null) {
                    switchBox.setText(event.getDriver().getDeviceId());
                }
            }
        });
    }

    @Subscribe
    public void onBluetoothDevicesAvailable(final BluetoothDevicesAvailableEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<BluetoothDevice> blDeviceList = event.getDevices();
                for (final BluetoothDevice device : blDeviceList) {
                    if (connectedAddresses.contains(device.getAddress())) {
                        continue;
                    }
                    if (device.getName() == null || device.getName().trim().isEmpty()) {
                        continue;
                    }
                    Switch deviceSwitch = addDeviceRow(device.getName(), device, event.getProvider());
                    // Restores the saved state; for example, a saved true on a new unchecked
                    // switch calls setChecked(true), which fires onCheckChanged with the stored
                    // value also true, and during the first scan that still posts an activation.
                    Boolean on = addressToSwitchOn.get(device.getAddress());
                    if (on != null) {
                        if (deviceSwitch.isChecked() != on.booleanValue()) {
                            deviceSwitch.setChecked(on);
                        }
                    }
                    // Recorded only after the row exists, so a device skipped for having no name
                    // can still be added later if a later event gives it one.
                    connectedAddresses.add(device.getAddress());
                    switches.put(device.getAddress(), deviceSwitch);
                }
            }
        });
    }

    /**
     * Appends a switch row and then a log row to the table, registering the log view under the
     * device address so onLogChanged can find it; returns the switch so the caller can restore its
     * state and track it.
     */
    private Switch addDeviceRow(String deviceName, final BluetoothDevice device, final Providers provider) {
        // new Switch
        final Switch onOffSwitch = new Switch(ConnectDevicesActivity.this);
        onOffSwitch.setText(deviceName);
        onOffSwitch.setTextSize(20);
        onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onCheckChanged(device, provider, isChecked);
            }

        });
        TableRow switchRow = new TableRow(ConnectDevicesActivity.this);
        // One params object serves both rows, each stretched to full width with weight 1.
        TableRow.LayoutParams layout = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        layout.weight = 1;

        switchRow.setLayoutParams(layout);
        switchRow.addView(onOffSwitch);
        dataProviderTable.addView(switchRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        // new TextView
        TextView logView = new TextView(ConnectDevicesActivity.this);
        TableRow logRow = new TableRow(ConnectDevicesActivity.this);
        logRow.setLayoutParams(layout);
        logRow.addView(logView);
        logViews.put(device.getAddress(), logView);
        dataProviderTable.addView(logRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        dataProviderTable.requestLayout();
        return onOffSwitch;
    }

    /**
     * Runs on the UI thread from the switch listener; the map is updated before the repeat check,
     * so it always holds the latest state even for dropped changes.
     */
    private void onCheckChanged(final BluetoothDevice device, final Providers provider, final boolean isChecked) {
        Boolean wasChecked = addressToSwitchOn.get(device.getAddress());
        addressToSwitchOn.put(device.getAddress(), isChecked);
        // Until the first scan completes, every switch change posts an activation, so states
        // restored in onBluetoothDevicesAvailable activate their providers again. After that, a
        // change equal to the stored value is dropped. An address with no stored value always goes
        // through.
        if (!firstScan && wasChecked != null) {
            if (wasChecked.booleanValue() == isChecked) {
                return;
            }
        }
        // Off the UI thread, in order: request Bluetooth if needed, save all states, then post the
        // event, so listeners see a state already written to preferences.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (isChecked) {
                    ensureProviderActivated(provider);
                }
                storeCurrentState();
                eventBus.post(new ProviderActivationEvent(isChecked, provider, device, "User initiated request"));
            }
        });
    }

    /**
     * Writes every address in the static map, not only the one that changed; commit is
     * synchronous, which suits running inside the background task.
     */
    private void storeCurrentState() {
        SharedPreferences preferences = getSharedPreferences("connected_devices", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Set<Map.Entry<String, Boolean>> entrySet = addressToSwitchOn.entrySet();
        for (Map.Entry<String, Boolean> entry : entrySet) {
            editor.putBoolean(entry.getKey(), entry.getValue().booleanValue());
        }
        editor.commit();
    }

    /**
     * Only the three Bluetooth providers are checked; any other provider does nothing here. When
     * the adapter is off it opens the system enable request and returns without waiting for the
     * user's answer.
     */
    private void ensureProviderActivated(Providers dataProvider) {
        switch (dataProvider) {
            case SPP_BLUETOOTH:
            case HDP_BLUETOOTH:
            case LE_BLUETOOTH:
                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter adaptor = bluetoothManager.getAdapter();
                if (!adaptor.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivity(enableBtIntent);
                }
                break;
        }
    }

    @Override
    public void onLogChanged(final String address, BluetoothConnectionLog log) {
        StringBuilder logStr = new StringBuilder();
        List<BluetoothConnectionLogRecord> last = log.getLast(3);
        for (BluetoothConnectionLogRecord record : last) {
            logStr.append(record.getStartedAt().getHours());
            logStr.append(':');
            logStr.append(asTimeString(record.getStartedAt().getMinutes()));
            logStr.append(':');
            logStr.append(asTimeString(record.getStartedAt().getSeconds()));
            logStr.append("\n");
            logStr.append("   -> ");
            logStr.append(record.getPhase());
            logStr.append("\n");
            logStr.append("   -> ");
            logStr.append(record.getReason());
            logStr.append("\n");
        }
        final String logText = logStr.toString();
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Looked up on the UI thread; an address with no row is ignored.
                TextView view = logViews.get(address);
                if (view != null) {
                    view.setMaxWidth(300);
                    view.setText(logText);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A launch that closes at once still switches on the saved devices that its scan lists;
        // it is let go when that scan completes.
        if (!scanning) {
            release();
        }
        // Stops TemperatureService every time this screen is destroyed, whether or not a scan is
        // still running.
        Intent temperatureServiceIntent = new Intent(ConnectDevicesActivity.this, TemperatureService.class);
        stopService(temperatureServiceIntent);
    }

    /**
     * Registered in onCreate; a destroyed activity is no longer kept or handed events.
     */
    private synchronized void release() {
        if (!released) {
            released = true;
            eventBus.unregister(this);
            logManager.removeListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Pads to two digits for minutes and seconds: 7 gives "07", 42 gives "42".
     */
    private String asTimeString(int seconds) {
        return seconds < 10 ? "0" + seconds : String.valueOf(seconds);
    }

    /**
     * Also called with a null view from onCreate; the flag is set before the coordinator starts,
     * so onDestroy sees the scan as running.
     */
    public void startScan(View view) {
        scanning = true;
        scanCoordinator.startScan(this);
    }

    @Override
    public void onScanning(Providers provider) {
        super.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                scanButton.setText("In progress");
            }
        });
    }

    @Override
    public void onScanningComplete() {
        // From here on onCheckChanged drops changes equal to the stored value.
        firstScan = false;
        scanning = false;
        // If the screen was destroyed mid-scan, this is where its listeners are let go.
        if (isDestroyed()) {
            release();
        }
        super.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                scanButton.setText("Scan");
            }
        });
    }

    public void viewMonitor(View view) {
        // Opens the data screen on top of this one; this activity stays in the back stack.
        Intent intent = new Intent(this, DataActivity.class);
        startActivity(intent);
    }

    public void clearCache(View view) {
        // Confirmation dialog that cannot be dismissed by back or outside touch; only Yes clears
        // the application data, No just closes it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,
                R.style.AlertDialogTheme);
        alertDialogBuilder.setTitle("Confirm");
        alertDialogBuilder
                .setMessage("Do you want to clear the Cache?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        application.clearApplicationData();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
