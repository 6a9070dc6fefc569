/*
 * Stand-in for the phone's Bluetooth surroundings under Robolectric's Bluetooth shadows: the
 * adapter is on, the user has granted the Bluetooth permissions, a Nonin 9560 pulse oximeter is
 * bonded (NoninDevice plays its side of the SPP link) and a T1 thermometer advertises itself to LE
 * scans (T1Device plays its GATT side). Shadows are reset for every test, so start() puts the
 * devices back each time.
 */
package stubs;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public class BluetoothDevices {
    public static NoninDevice nonin;
    public static T1Device t1;

    public static synchronized void start() {
        if (nonin != null) {
            nonin.stop();
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter()).setEnabled(true);
        nonin = new NoninDevice(72, 97);
        t1 = new T1Device(36.6);
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Adds the device to the adapter's bonded devices. */
    static void bond(BluetoothDevice device) {
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter().getBondedDevices());
        bonded.add(device);
        shadowOf(adapter()).setBondedDevices(bonded);
    }
}
