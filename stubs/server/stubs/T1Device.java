/*
 * Stand-in for a T1 Bluetooth LE thermometer under Robolectric's Bluetooth shadows: it shows up in
 * LE scans, serves the T1 GATT service (notify characteristics CD01-CD04, command characteristic
 * CD20) on every GATT link the app opens, acknowledges each descriptor write a moment later (as
 * over the air), answers the bind command (AA5503B1...) with 55AA03B1FE on CD01, and sends
 * real-time readings on CD04 (hundredths of a degree in bytes 4-5).
 */
package stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.common.io.BaseEncoding;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class T1Device {
    public static final String ADDRESS = "C0:26:DA:00:00:71";
    public static final String NAME = "T1";
    static final UUID SERVICE = UUID.fromString("ba11f08c-5f14-0b0d-10d0-ff434d4d4544");
    static final UUID CD01 = UUID.fromString("0000cd01-0000-1000-8000-00805f9b34fb");
    static final UUID CD04 = UUID.fromString("0000cd04-0000-1000-8000-00805f9b34fb");
    static final UUID CD20 = UUID.fromString("0000cd20-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final Handler handler;
    private volatile double temperature;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private volatile boolean bound;
    private int links;
    private volatile int cd01Enables;

    T1Device(double temperature) {
        this.temperature = temperature;
        // GATT events reach the app on a thread of their own, as Android's binder threads do.
        HandlerThread thread = new HandlerThread("t1-gatt");
        thread.setDaemon(true);
        thread.start();
        handler = new Handler(thread.getLooper());
        device = BluetoothDevices.adapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(BluetoothDevices.adapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                serve(newGatt);
            }
        });
    }

    /** How many GATT links the app has opened to the thermometer. */
    public synchronized int links() {
        return links;
    }

    /** How many times the app enabled CD01's notifications on the current link. */
    public int cd01Enables() {
        return cd01Enables;
    }

    /** True after the app's bind command was answered on the current link. */
    public boolean isBound() {
        return bound;
    }

    /** Sends a real-time reading on the current link. */
    public void send(final double celsius) {
        temperature = celsius;
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyApp(CD04, String.format("55AA0000%04X", Math.round(celsius * 100)));
            }
        });
    }

    /** The link drops, as when the thermometer goes out of range. */
    public void drop() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                BluetoothGatt current = gatt;
                bound = false;
                if (current != null) {
                    shadowOf(current).notifyDisconnection(ADDRESS);
                }
            }
        });
    }

    private synchronized void serve(final BluetoothGatt newGatt) {
        links++;
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 1; i <= 4; i++) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(String.format("0000cd0%d-0000-1000-8000-00805f9b34fb", i)),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
            shadow.allowCharacteristicNotification(c);
        }
        service.addCharacteristic(new BluetoothGattCharacteristic(CD20, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        final BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Forwarder(appCallback));
        gatt = newGatt;
        app = appCallback;
        bound = false;
        cd01Enables = 0;
        // The link comes up a moment later, as over the air.
        handler.post(new Runnable() {
            @Override
            public void run() {
                shadow.notifyConnection(ADDRESS);
            }
        });
    }

    private void notifyApp(UUID characteristic, String hex) {
        BluetoothGatt current = gatt;
        BluetoothGattCallback callback = app;
        if (current == null || callback == null || current.getService(SERVICE) == null) {
            return;
        }
        BluetoothGattCharacteristic c = current.getService(SERVICE).getCharacteristic(characteristic);
        byte[] value = BaseEncoding.base16().decode(hex);
        c.setValue(value);
        callback.onCharacteristicChanged(current, c, value);
    }

    /** Hands every event on to the app, and answers the commands the app writes to CD20. */
    private class Forwarder extends BluetoothGattCallback {
        private final BluetoothGattCallback to;

        Forwarder(BluetoothGattCallback to) {
            this.to = to;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            to.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            to.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            if (CD01.equals(descriptor.getCharacteristic().getUuid())) {
                cd01Enables++;
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    to.onDescriptorWrite(g, descriptor, status);
                }
            }, 20);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            to.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            to.onCharacteristicWrite(g, c, status);
            String command = BaseEncoding.base16().encode(c.getValue());
            if (CD20.equals(c.getUuid()) && command.startsWith("AA5503B1")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        bound = true;
                        notifyApp(CD01, "55AA03B1FE");
                        notifyApp(CD04, String.format("55AA0000%04X", Math.round(temperature * 100)));
                    }
                });
            }
        }
    }
}
