package aldevo.android.wicisandroid.temperature.blelibrary.base;

import android.bluetooth.BluetoothDevice;

/**
 * Receives what a BaseGattCallback reports, tagged with the callback's device type.
 */
public interface GattListener {
    void onDisconnected(DeviceType deviceType);

    void reconnect(BluetoothDevice device);

    void onError(DeviceType deviceType, String errorMsg);

    void onInitialized(DeviceType deviceType);

    void onRealtimeDataReceived(DeviceType deviceType, byte[] data);

    void onCmdResponse(DeviceType deviceType, byte[] data);
}
