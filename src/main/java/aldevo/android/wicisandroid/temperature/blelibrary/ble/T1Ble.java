/*
 * Opens and tears down one GATT link at a time to a T1 thermometer, using a single T1GattCallback
 * that reports back to this object. Link events go to the listener's BleListener side, while raw
 * data and command replies go to its T1CmdListener side. connectDevice closes any earlier link
 * first, and sendCmd writes only while a link is held.
 */
package aldevo.android.wicisandroid.temperature.blelibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import trikita.log.Log;

import aldevo.android.wicisandroid.temperature.blelibrary.base.DeviceType;
import aldevo.android.wicisandroid.temperature.blelibrary.base.GattListener;
import aldevo.android.wicisandroid.temperature.blelibrary.cmd.BleListener;
import aldevo.android.wicisandroid.temperature.blelibrary.cmd.T1CmdListener;
import aldevo.android.wicisandroid.temperature.blelibrary.gatt.T1GattCallback;

/**
 * Runs the GATT link to one T1 thermometer and hands its events to the listener.
 */
public class T1Ble implements GattListener {
    private static final String TAG = "T1Ble";

    private final Context context;
    private final BleListener bleListener;
    private final T1CmdListener cmdListener;
    private final T1GattCallback callback = new T1GattCallback(this);
    /**
     * volatile so that sendCmd sees a link set or cleared by connectDevice or resetGatt on another
     * thread.
     */
    private volatile BluetoothGatt gatt;

    /**
     * The bound makes one object implement both interfaces; it is kept twice, once for each role.
     */
    public <L extends BleListener & T1CmdListener> T1Ble(Context context, L listener) {
        this.context = context;
        this.bleListener = listener;
        this.cmdListener = listener;
    }

    /**
     * Opens a GATT link to the address; a link still open is closed first.
     */
    public void connectDevice(String address) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A missing adapter or a malformed address is reported as an error and leaves the current
        // link untouched.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            bleListener.onError(DeviceType.T1, "Cannot connect to " + address);
            return;
        }
        resetGatt();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        Log.d(TAG, "Connecting to " + address);
        gatt = device.connectGatt(context, false, callback);
    }

    public void resetGatt() {
        BluetoothGatt old = gatt;
        // Clearing the field before disconnecting stops sendCmd from using the link at once, and a
        // second call finds null and does nothing.
        gatt = null;
        if (old != null) {
            old.disconnect();
            old.close();
        }
    }

    /**
     * False when no link is open or the write is refused.
     */
    public boolean sendCmd(String cmd) {
        BluetoothGatt current = gatt;
        // Reading the field once keeps a concurrent resetGatt from nulling it between the check
        // and the write.
        return current != null && T1GattCallback.sendCmd(current, cmd);
    }

    @Override
    public void onDisconnected(DeviceType deviceType) {
        bleListener.onDisconnected(deviceType);
    }

    @Override
    public void reconnect(BluetoothDevice device) {
        bleListener.reconnect(device);
    }

    @Override
    public void onError(DeviceType deviceType, String errorMsg) {
        bleListener.onError(deviceType, errorMsg);
    }

    @Override
    public void onInitialized(DeviceType deviceType) {
        bleListener.onInitialized(deviceType);
    }

    @Override
    public void onRealtimeDataReceived(DeviceType deviceType, byte[] data) {
        // The library's onRealtimeDataReceived is forwarded to the listener's
        // onRealTimeDataReceived; the two names differ only in case.
        cmdListener.onRealTimeDataReceived(deviceType, data);
    }

    @Override
    public void onCmdResponse(DeviceType deviceType, byte[] data) {
        cmdListener.onCmdResponse(deviceType, data);
    }
}
