/*
 * Receives link and scan events tagged with a device type. T1Ble forwards its reconnect, error,
 * disconnect and initialized events here, but does not itself call onFoundDevice or onScanTimeout.
 */
package aldevo.android.wicisandroid.temperature.blelibrary.cmd;

import android.bluetooth.BluetoothDevice;

import aldevo.android.wicisandroid.temperature.blelibrary.base.DeviceType;

/**
 * Scan, link and error events of the temperature library.
 */
public interface BleListener {
    void reconnect(BluetoothDevice device);

    void onFoundDevice(DeviceType deviceType, String address, String name);

    void onScanTimeout(DeviceType deviceType);

    void onError(DeviceType deviceType, String errorMsg);

    void onDisconnected(DeviceType deviceType);

    void onInitialized(DeviceType deviceType);
}
