/*
 * Finds Bluetooth LE devices with a timed scan and remembers them in shared preferences. On a
 * ProviderActivationEvent it opens a GATT connection whose DeviceLink callback identifies the
 * device, loads a driver and sends the driver's reads and notification writes one at a time. A
 * device offering the T1 service is released on the GATT side and handed to TemperatureService, so
 * it is tracked in thermometers rather than in gatts and drivers. The address-keyed collections
 * are touched both by the caller's thread and by Bluetooth callbacks, and isCurrent uses them to
 * ignore callbacks from a connection that has been ended or replaced. update() polls the mapper of
 * each loaded driver and the thermometer service, and publishes each usable value through addData.
 */
package aldevo.android.wicisandroid.local.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import trikita.log.Log;

import aldevo.android.wicisandroid.TemperatureService;
import aldevo.android.wicisandroid.local.AbstractProvider;
import aldevo.android.wicisandroid.local.ProviderActivationEvent;
import aldevo.android.wicisandroid.local.Providers;
import aldevo.android.wicisandroid.local.bluetooth.support.BluetoothConnectionLogManager;
import aldevo.android.wicisandroid.local.bluetooth.support.BluetoothConnectionPhase;
import aldevo.android.wicisandroid.remote.AldevoConnection;
import aldevo.android.wicisandroid.remote.driver.DriverLoader;
import aldevo.android.wicisandroid.remote.driver.DriverRequest;
import aldevo.android.wicisandroid.temperature.blelibrary.gatt.T1GattCallback;
import aldevo.monitor.shared.bluetooth.BluetoothConnection;
import aldevo.monitor.shared.bluetooth.DataDriver;
import aldevo.monitor.shared.bluetooth.internal.mapper.lowenergy.LowEnergyCharacteristic;
import aldevo.monitor.shared.bluetooth.internal.mapper.lowenergy.LowEnergyDevice;

/**
 * Bluetooth low energy devices: scans for them, connects over GATT, loads each device's driver and
 * sends the values its LowEnergyMapper reads. A T1 thermometer (recognised by its GATT service) is
 * handed to TemperatureService. Devices found are kept in the "active_devices" preferences, which
 * SPPDataProvider reads to leave them out of its own list.
 */
@Singleton
public class LowPowerDataProvider extends AbstractProvider implements BluetoothProvider, BluetoothConnection {
    private static final String TAG = "LowPowerDataProvider";
    /**
     * Milliseconds the scan runs before startScan stops it and reports completion.
     */
    static final long SCAN_PERIOD = 5000;
    /**
     * Tag under which update() publishes thermometer readings.
     */
    static final String TEMPERATURE_TAG = "temp";

    /**
     * A device that offers this service after discovery is treated as a T1 thermometer.
     */
    private static final UUID T1_SERVICE = UUID.fromString(T1GattCallback.UUID_SERVICE);
    /**
     * During identification, this service's MANUFACTURER and MODEL_NUMBER characteristics are
     * read, when present, to fill the DriverRequest.
     */
    private static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID MANUFACTURER = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    private static final UUID MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    /**
     * Descriptor written with ENABLE_NOTIFICATION_VALUE to switch on notifications for a watched
     * characteristic.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    @Inject
    private static Provider<TemperatureService> temperatureServices;
    @Inject
    private static Provider<DriverLoader> driverLoaders;

    @Inject
    private BluetoothConnectionLogManager logManager;
    @Inject
    private Gson gson;

    private BluetoothAdapter adapter;
    /**
     * Known devices in the order they were found. That order gives the preference keys "0", "1", …
     * that storeDevices writes. Copy-on-write lets publishKnownDevices copy the list while a scan
     * callback adds to it.
     */
    private final List<BluetoothDevice> devices = new CopyOnWriteArrayList<BluetoothDevice>();
    /**
     * Open GATT connections by address. An address stays here from a successful connectGatt until
     * disconnectFrom or the thermometer handoff removes it.
     */
    private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<String, BluetoothGatt>();
    /** Addresses whose connectGatt has not returned yet; their first events may come before it does. */
    private final Set<String> connecting = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Drivers keyed by the GATT connection they read from. Entries are added only in driverLoaded,
     * and update() iterates this map.
     */
    private final Map<BluetoothGatt, DataDriver> drivers = new ConcurrentHashMap<BluetoothGatt, DataDriver>();
    /**
     * Thermometer drivers by address. Their values come from TemperatureService, not from a GATT
     * connection held here.
     */
    private final Map<String, DataDriver> thermometers = new ConcurrentHashMap<String, DataDriver>();

    /**
     * Single and batched scan results both go through onDeviceFound, which drops unnamed and
     * already known devices.
     */
    private final android.bluetooth.le.ScanCallback leScanCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onDeviceFound(result.getDevice());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onDeviceFound(result.getDevice());
            }
        }
    };

    @Inject
    public LowPowerDataProvider(EventBus eventBus) {
        super(eventBus);
    }

    @Override
    public void init(Context context, AldevoConnection connection) {
        super.init(context, connection);
        // getAdapter() can return null. The scanning, connecting and restoring methods all check
        // adapter before use.
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        devices.clear();
        // Runs after adapter is set, because retrieveDevices restores nothing while adapter is
        // null. The clear above makes a repeated init replace the list instead of appending
        // duplicates.
        devices.addAll(retrieveDevices());
    }

    @Override
    public void startScan(final ScanCallback cb) {
        // There is no scanner when the adapter is missing or switched off. In that case the
        // callback completes at once, so the caller is not left waiting.
        final BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            cb.onScanComplete();
            return;
        }
        scanner.startScan(leScanCallback);
        // Stops the scan after SCAN_PERIOD on the handler. Devices were already published as they
        // arrived, so completion carries no list.
        handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
                cb.onScanComplete();
            }
        }, SCAN_PERIOD);
    }

    @Override
    public void stopScan() {
        // Looks the scanner up again instead of keeping it. If Bluetooth was turned off meanwhile,
        // nothing is stopped.
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(leScanCallback);
        }
    }

    private void onDeviceFound(BluetoothDevice device) {
        // BluetoothDevice equality compares addresses, so a device seen again, in this scan or a
        // later one, is not added twice.
        if (device == null || device.getName() == null || devices.contains(device)) {
            return;
        }
        devices.add(device);
        // Each new device rewrites the whole stored list and posts a fresh copy of it.
        storeDevices();
        publishKnownDevices();
    }

    @Override
    public boolean hasDevice(BluetoothDevice device) {
        return devices.contains(device);
    }

    @Override
    public void publishKnownDevices() {
        getEventBus().post(new BluetoothDevicesAvailableEvent(new ArrayList<BluetoothDevice>(devices), Providers.LE_BLUETOOTH));
    }

    @Subscribe
    @Override
    public void onDeviceActivation(ProviderActivationEvent event) {
        // Handles only events for this provider that carry a device. Events for other providers on
        // the same bus are ignored.
        if (provider() == event.getProvider() && event.getDevice() != null) {
            if (event.isOn()) {
                connectTo(event.getDevice(), event.getReason());
            } else {
                disconnectFrom(event.getDevice(), event.getReason());
            }
        }
    }

    private void connectTo(BluetoothDevice device, String reason) {
        String address = device.getAddress();
        // Ignores a request for an address that already has an open connection or has been handed
        // to TemperatureService.
        if (adapter == null || gatts.containsKey(address) || thermometers.containsKey(address)) {
            return;
        }
        logManager.onDeviceStateChanged(address, BluetoothConnectionPhase.ATTEMPTING_BLUETOOTH_CONNECTION, reason);
        // The connection and its DeviceLink use a device object freshly obtained from the adapter
        // for the same address.
        BluetoothDevice remote = adapter.getRemoteDevice(address);
        DeviceLink link = new DeviceLink(remote);
        // Added before connectGatt. If disconnectFrom or the thermometer handoff removes the
        // address meanwhile, the remove below returns false and the new connection is closed.
        connecting.add(address);
        BluetoothGatt gatt = remote.connectGatt(context(), false, link);
        // A null gatt means the connection could not be started. lost passes to disconnectFrom,
        // which reports the device off.
        if (gatt == null) {
            connecting.remove(address);
            lost(remote, "Failed to connect to bluetooth device");
        } else if (connecting.remove(address)) {
            gatts.put(address, gatt);
        } else {
            // let go while connecting
            gatt.close();
        }
    }

    /**
     * Ends the link to the device (the thermometer's too) and reports it off.
     */
    public void disconnectFrom(BluetoothDevice device, String reason) {
        String address = device.getAddress();
        // Clearing connecting makes a connectTo still inside connectGatt close its new connection
        // instead of keeping it.
        connecting.remove(address);
        // A thermometer has no GATT connection held here, so it is ended through
        // TemperatureService.
        if (thermometers.remove(address) != null) {
            temperatureServices.get().disconnectDevice(address);
        }
        BluetoothGatt gatt = gatts.remove(address);
        if (gatt != null) {
            // The driver is removed before closing, so update() stops reading from this
            // connection.
            drivers.remove(gatt);
            // Once the gatt is out of gatts and connecting, isCurrent rejects its later disconnect
            // callback, so lost is not called a second time.
            gatt.disconnect();
            gatt.close();
        }
        // The device is reported off even when nothing was open, for example after a failed
        // connect.
        getEventBus().post(new DeviceStatusEvent(device, false));
        logManager.onDeviceStateChanged(address, BluetoothConnectionPhase.DISCONNECTED, reason);
    }

    private void lost(BluetoothDevice device, String reason) {
        Log.d(TAG, "Lost " + device.getAddress() + ": " + reason);
        disconnectFrom(device, reason);
    }

    /**
     * Returns the live map itself, not a copy.
     */
    public Map<BluetoothGatt, DataDriver> getDrivers() {
        return drivers;
    }

    @Override
    public void update() {
        for (Map.Entry<BluetoothGatt, DataDriver> entry : drivers.entrySet()) {
            DataDriver driver = entry.getValue();
            // This GattDevice has no link, so any watch call made by mapFrom queues nothing. The
            // mapper reads whatever values the characteristics last received on this connection.
            Map<String, Object> values = driver.getMapper().mapFrom(new GattDevice(entry.getKey()));
            boolean any = false;
            for (Map.Entry<String, Object> value : values.entrySet()) {
                // -1 is what the mapper gives for a characteristic that has no value yet
                if (!Integer.valueOf(-1).equals(value.getValue())) {
                    addData(driver.getDeviceId(), driver.getAddress(), value.getKey(), value.getValue());
                    any = true;
                }
            }
            // Logs once per driver per update, and only when at least one value was published.
            if (any) {
                logManager.onDeviceStateChanged(driver.getAddress(), BluetoothConnectionPhase.DATA_AVAILABLE, "displaying data");
            }
        }
        for (Map.Entry<String, DataDriver> entry : thermometers.entrySet()) {
            // Every thermometer entry reads the service's one current temperature. An address the
            // service reports inactive, or a temperature of -1, publishes nothing.
            TemperatureService thermometer = temperatureServices.get();
            double temperature = thermometer.getTemperature();
            if (thermometer.isActive(entry.getKey()) && temperature != -1) {
                addData(entry.getValue().getDeviceId(), entry.getKey(), TEMPERATURE_TAG, temperature);
                logManager.onDeviceStateChanged(entry.getKey(), BluetoothConnectionPhase.DATA_AVAILABLE, "displaying data");
            }
        }
    }

    @Override
    public Providers provider() {
        return Providers.LE_BLUETOOTH;
    }

    /**
     * Nothing to do here: connections start and stop through ProviderActivationEvent instead.
     */
    @Override
    protected void onActivate() {
    }

    @Override
    protected void onDeactivate() {
    }

    /**
     * Keeps the devices under "0".."numdevices-1" as JSON holding the address.
     */
    private void storeDevices() {
        SharedPreferences.Editor editor = context().getSharedPreferences("active_devices", Context.MODE_PRIVATE).edit();
        editor.putInt("numdevices", devices.size());
        for (int i = 0; i < devices.size(); i++) {
            JsonObject json = new JsonObject();
            json.addProperty("mAddress", devices.get(i).getAddress());
            editor.putString(Integer.toString(i), gson.toJson(json));
        }
        // apply() writes in the background and does not report failure.
        editor.apply();
    }

    private List<BluetoothDevice> retrieveDevices() {
        List<BluetoothDevice> ret = new ArrayList<BluetoothDevice>();
        SharedPreferences preferences = context().getSharedPreferences("active_devices", Context.MODE_PRIVATE);
        int numDevices = preferences.getInt("numdevices", 0);
        for (int i = 0; i < numDevices; i++) {
            // A missing key yields "{}", which has no mAddress and is skipped.
            JsonObject json = gson.fromJson(preferences.getString(Integer.toString(i), "{}"), JsonObject.class);
            if (adapter != null && json != null && json.has("mAddress")) {
                ret.add(adapter.getRemoteDevice(json.get("mAddress").getAsString()));
            }
        }
        return ret;
    }

    /**
     * Logs LOADING_DEVICE_DRIVER, then either DRIVER_UNAVAILABLE or posts DeviceDriverLoadedEvent.
     * A RuntimeException from the loader is logged and treated as no driver, so the caller gets
     * null.
     */
    private DataDriver loadDriver(BluetoothDevice device, DriverRequest request) {
        logManager.onDeviceStateChanged(device.getAddress(), BluetoothConnectionPhase.LOADING_DEVICE_DRIVER, request.toString());
        DataDriver driver = null;
        try {
            driver = driverLoaders.get().get(request);
        } catch (RuntimeException e) {
            Log.e(TAG, "Driver load failed", e);
        }
        if (driver == null) {
            logManager.onDeviceStateChanged(device.getAddress(), BluetoothConnectionPhase.DRIVER_UNAVAILABLE, "No driver for device");
        } else {
            // The address lets update() tag the driver's data and log entries with this device.
            driver.setAddress(device.getAddress());
            getEventBus().post(new DeviceDriverLoadedEvent(driver, device.getAddress()));
        }
        return driver;
    }

    /**
     * The GATT side of one device: identifies it, loads its driver, then runs the driver's reads and
     * notification requests one at a time.
     */
    private class DeviceLink extends BluetoothGattCallback {
        private final BluetoothDevice device;
        /**
         * Pending GATT operations. Android allows one outstanding GATT request per connection, so
         * the next command is started only after the previous one's callback clears busy.
         */
        private final Queue<BLECommand> commands = new LinkedList<BLECommand>();
        /**
         * Built at discovery and used once by next(). Null afterwards means the driver has already
         * been requested.
         */
        private DriverRequest request;
        /**
         * True while a read or descriptor write has been started and its callback has not come
         * back.
         */
        private boolean busy;

        DeviceLink(BluetoothDevice device) {
            this.device = device;
        }

        /**
         * True when this gatt is the one stored for the address, or when none is stored yet but
         * connectGatt is still running. It turns false once disconnectFrom or the thermometer
         * handoff clears both, which silences stale callbacks.
         */
        private boolean isCurrent(BluetoothGatt gatt) {
            BluetoothGatt known = gatts.get(device.getAddress());
            return known == gatt || known == null && connecting.contains(device.getAddress());
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // On connect, service discovery starts the identification. A false return means
            // discovery could not even be requested.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                logManager.onDeviceStateChanged(device.getAddress(), BluetoothConnectionPhase.IDENTIFYING_DEVICE, "Connected");
                if (!gatt.discoverServices()) {
                    lost(device, "Service discovery failed");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && isCurrent(gatt)) {
                lost(device, "Connection lost");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                lost(device, "Service discovery failed");
                return;
            }
            // The request starts with the address and name. The reads queued below add
            // manufacturer and model before the driver is loaded.
            request = new DriverRequest();
            request.setAddress(device.getAddress());
            request.setDeviceName(device.getName());
            // The GATT connection is released before the driver loads. Here loadDriver sees only
            // the address and name, because no identification reads are queued on this path.
            if (gatt.getService(T1_SERVICE) != null) {
                // The thermometer runs its own link through TemperatureService.
                connecting.remove(device.getAddress());
                gatts.remove(device.getAddress());
                gatt.close();
                DataDriver driver = loadDriver(device, request);
                if (driver == null) {
                    disconnectFrom(device, "Driver unavailable");
                    return;
                }
                thermometers.put(device.getAddress(), driver);
                TemperatureService thermometer = temperatureServices.get();
                thermometer.setParent(LowPowerDataProvider.this, device);
                thermometer.connectDevice(device.getAddress(), true);
                logManager.onDeviceStateChanged(device.getAddress(), BluetoothConnectionPhase.DEVICE_ACTIVE, "Thermometer connected");
                return;
            }
            // Only characteristics the device actually offers are queued. A device without this
            // service goes straight to driver loading in next().
            BluetoothGattService info = gatt.getService(DEVICE_INFORMATION);
            if (info != null) {
                if (info.getCharacteristic(MANUFACTURER) != null) {
                    commands.add(new BLECommand(device.getAddress(), DEVICE_INFORMATION, MANUFACTURER, BLECommand.READ));
                }
                if (info.getCharacteristic(MODEL_NUMBER) != null) {
                    commands.add(new BLECommand(device.getAddress(), DEVICE_INFORMATION, MODEL_NUMBER, BLECommand.READ));
                }
            }
            // With an empty queue, this loads the driver right away.
            next(gatt);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed or empty read still advances the queue; the request simply lacks that
            // field.
            if (status == BluetoothGatt.GATT_SUCCESS && request != null && characteristic.getValue() != null) {
                // Both identification values are decoded as strings starting at offset 0.
                String value = characteristic.getStringValue(0);
                if (MANUFACTURER.equals(characteristic.getUuid())) {
                    request.setManufacturer(value);
                } else if (MODEL_NUMBER.equals(characteristic.getUuid())) {
                    request.setModelNumber(value);
                }
            }
            // Cleared before next() so the queue moves on.
            busy = false;
            next(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The write result, success or not, ends the wait for this command.
            busy = false;
            next(gatt);
        }

        /**
         * Runs the next queued command; once the identifying reads are done, loads the driver.
         */
        private void next(BluetoothGatt gatt) {
            // While busy, a callback is still due and will call next() itself. A stale gatt gets
            // no further commands.
            if (busy || !isCurrent(gatt)) {
                return;
            }
            BLECommand command = commands.poll();
            if (command == null) {
                // An empty queue with a pending request means identification is over. request is
                // cleared before loading, so the next() inside driverLoaded cannot load a second
                // driver.
                if (request != null) {
                    DriverRequest identified = request;
                    request = null;
                    driverLoaded(gatt, loadDriver(device, identified));
                }
                return;
            }
            BluetoothGattService service = gatt.getService(command.getServiceUUID());
            BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(command.getCharacteristicUUID());
            // A command for a service or characteristic this device lacks is dropped, and the next
            // one is tried.
            if (characteristic == null) {
                next(gatt);
                return;
            }
            if (command.getType() == BLECommand.READ) {
                // busy takes the start result. False means nothing was sent and no callback will
                // come.
                busy = gatt.readCharacteristic(characteristic);
            } else if (command.getType() == BLECommand.REGISTER_NOTIFY) {
                // Enables notification on the phone side; the descriptor write tells the device.
                // Without a CLIENT_CONFIG descriptor, busy stays false and the queue moves on.
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    busy = gatt.writeDescriptor(descriptor);
                }
            }
            // Recurses until a command starts or the queue is empty. Each call removes one
            // command, so the recursion is bounded by the queue length.
            if (!busy) {
                next(gatt);
            }
        }

        /**
         * Called once, after identification. A missing driver ends the connection.
         */
        private void driverLoaded(BluetoothGatt gatt, DataDriver driver) {
            if (driver == null) {
                disconnectFrom(device, "Driver unavailable");
                return;
            }
            driver.setBluetoothConnection(LowPowerDataProvider.this);
            drivers.put(gatt, driver);
            // The GattDevice is linked to this callback, so the mapper's watch calls queue
            // REGISTER_NOTIFY commands. The next() below then starts them.
            driver.getMapper().setupFrom(new GattDevice(gatt, this));
            logManager.onDeviceStateChanged(device.getAddress(), BluetoothConnectionPhase.DEVICE_ACTIVE, "Driver loaded");
            next(gatt);
        }

        /**
         * Only queues the command; it runs when next() reaches it. A malformed UUID string makes
         * UUID.fromString throw IllegalArgumentException.
         */
        void watch(String service, String characteristic) {
            commands.add(new BLECommand(device.getAddress(), UUID.fromString(service), UUID.fromString(characteristic), BLECommand.REGISTER_NOTIFY));
        }
    }

    /**
     * A connected device as the LowEnergyMapper sees it: characteristics hold the last value read or
     * notified.
     */
    private static class GattDevice implements LowEnergyDevice {
        /**
         * link is null for devices built in update(), which makes watch do nothing there.
         */
        private final BluetoothGatt gatt;
        private final DeviceLink link;

        GattDevice(BluetoothGatt gatt) {
            this(gatt, null);
        }

        GattDevice(BluetoothGatt gatt, DeviceLink link) {
            this.gatt = gatt;
            this.link = link;
        }

        @Override
        public LowEnergyCharacteristic getCharacteristic(String uuid, String subUuid) {
            // A missing service or characteristic yields a GattValue around null, which hasValue
            // reports as empty.
            BluetoothGattService service = gatt.getService(UUID.fromString(uuid));
            return new GattValue(service == null ? null : service.getCharacteristic(UUID.fromString(subUuid)));
        }

        @Override
        public void watch(String uuid, String subUuid) {
            if (link != null) {
                link.watch(uuid, subUuid);
            }
        }
    }

    private static class GattValue implements LowEnergyCharacteristic {
        private final BluetoothGattCharacteristic characteristic;

        GattValue(BluetoothGattCharacteristic characteristic) {
            this.characteristic = characteristic;
        }

        /**
         * When the bytes cannot supply the value, for example an offset past the end, the platform
         * returns null. That becomes -1, the value update() skips.
         */
        private int intValue(int format, int from) {
            Integer value = characteristic.getIntValue(format, from);
            return value == null ? -1 : value;
        }

        /**
         * Same rule for floats: a null from the platform becomes -1.0f.
         */
        private float floatValue(int format, int from) {
            Float value = characteristic.getFloatValue(format, from);
            return value == null ? -1 : value;
        }

        /**
         * Each integer getter passes the platform format constant for its width and signedness.
         * The platform reads the bytes little-endian.
         */
        @Override
        public int getFourByteSignedIntValue(int from) {
            return intValue(BluetoothGattCharacteristic.FORMAT_SINT32, from);
        }

        @Override
        public int getFourByteUnsignedIntValue(int from) {
            return intValue(BluetoothGattCharacteristic.FORMAT_UINT32, from);
        }

        @Override
        public int getTwoByteSignedIntValue(int from) {
            return intValue(BluetoothGattCharacteristic.FORMAT_SINT16, from);
        }

        @Override
        public int getTwoByteUnsignedIntValue(int from) {
            return intValue(BluetoothGattCharacteristic.FORMAT_UINT16, from);
        }

        @Override
        public int getOneByteSignedIntValue(int from) {
            return intValue(BluetoothGattCharacteristic.FORMAT_SINT8, from);
        }

        @Override
        public int getOneByteUnsignedIntValue(int from) {
            return intValue(BluetoothGattCharacteristic.FORMAT_UINT8, from);
        }

        @Override
        public float getSignedFloat(int from) {
            // Reads the platform's 16-bit SFLOAT format.
            return floatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, from);
        }

        @Override
        public float getUnsignedFloat(int from) {
            // Reads the platform's 32-bit FLOAT format.
            return floatValue(BluetoothGattCharacteristic.FORMAT_FLOAT, from);
        }

        @Override
        public String getStringValue(int from) {
            // The platform returns null when from lies past the end of the value.
            return characteristic.getStringValue(from);
        }

        @Override
        public boolean hasValue() {
            // A null characteristic, a value never read, and a zero-length value all count as
            // having no value.
            return characteristic != null && characteristic.getValue() != null && characteristic.getValue().length > 0;
        }
    }
}
