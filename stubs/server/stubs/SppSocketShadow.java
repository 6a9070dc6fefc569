/*
 * Stand-in for the phone's Bluetooth stack opening an RFCOMM (SPP) link: Robolectric's own device
 * shadow leaves createInsecureRfcommSocketToServiceRecord to the framework, whose socket no device
 * stand-in can reach. This shadow (named in robolectric.properties) hands the app a socket whose
 * other end the device stand-in plays (NoninDevice); other devices get the shadow's plain socket.
 */
package stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class SppSocketShadow extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        NoninDevice nonin = BluetoothDevices.nonin;
        if (nonin != null && nonin.device.getAddress().equals(device.getAddress())) {
            return nonin.accept();
        }
        return createRfcommSocketToServiceRecord(uuid);
    }
}
