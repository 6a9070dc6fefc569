/*
 * Mutable event that says whether a device is on or off; DeviceConnectionRetry retries on off
 * events and posts an on event after each attempt.
 */
package aldevo.android.wicisandroid.local.bluetooth;

import android.bluetooth.BluetoothDevice;

public class DeviceStatusEvent {
    private BluetoothDevice device;
    private boolean on;

    public DeviceStatusEvent(BluetoothDevice device, boolean on) {
        this.device = device;
        this.on = on;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }
}
