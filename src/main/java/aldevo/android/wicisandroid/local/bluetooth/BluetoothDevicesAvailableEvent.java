/*
 * Event with final fields that pairs a list of devices with the provider that found them;
 * HDPDataProvider posts one with a new list copied from the bonded devices.
 */
package aldevo.android.wicisandroid.local.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.List;

import aldevo.android.wicisandroid.local.Providers;

public class BluetoothDevicesAvailableEvent {
    private final List<BluetoothDevice> devices;
    private final Providers provider;

    public BluetoothDevicesAvailableEvent(List<BluetoothDevice> devices, Providers provider) {
        this.devices = devices;
        this.provider = provider;
    }

    public List<BluetoothDevice> getDevices() {
        return devices;
    }

    public Providers getProvider() {
        return provider;
    }
}
