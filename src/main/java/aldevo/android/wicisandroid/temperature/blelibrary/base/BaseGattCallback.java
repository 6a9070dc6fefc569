package aldevo.android.wicisandroid.temperature.blelibrary.base;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * Base GATT callback of the temperature library: forwards each event to the GattListener with the
 * subclass's device type, and enables notifications through the client configuration descriptor.
 */
public abstract class BaseGattCallback extends BluetoothGattCallback {
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final GattListener gattListener;

    public BaseGattCallback(GattListener gattListener) {
        this.gattListener = gattListener;
    }

    protected abstract DeviceType getDeviceType();

    /**
     * Turns notifications on or off locally and writes the descriptor; the write's outcome arrives
     * in onDescriptorWrite. False when the characteristic or its descriptor is missing or either
     * step is refused.
     */
    protected boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        if (gatt == null || characteristic == null) {
            return false;
        }
        if (!gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    protected void onDisconnected() {
        gattListener.onDisconnected(getDeviceType());
    }

    protected void reconnect(BluetoothDevice device) {
        gattListener.reconnect(device);
    }

    protected void onError(String errorMsg) {
        gattListener.onError(getDeviceType(), errorMsg);
    }

    protected void onInitialized() {
        gattListener.onInitialized(getDeviceType());
    }

    protected void onRealtimeDataReceived(byte[] data) {
        gattListener.onRealtimeDataReceived(getDeviceType(), data);
    }

    protected void onCmdResponse(byte[] data) {
        gattListener.onCmdResponse(getDeviceType(), data);
    }
}
