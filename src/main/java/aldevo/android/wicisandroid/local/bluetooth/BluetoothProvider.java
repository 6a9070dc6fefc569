package aldevo.android.wicisandroid.local.bluetooth;

import android.bluetooth.BluetoothDevice;

import aldevo.android.wicisandroid.local.ProviderActivationEvent;

/**
 * Abstract provider for scan, on and off functions.
 */
public interface BluetoothProvider {

    /**
     * A provider calls this to report that its scan has finished.
     */
    interface ScanCallback {
        public void onScanComplete();
    }

    /**
     * Scans for Bluetooth devices.
     *
     * @param cb Allows to indicate that the scan is complete .
     */
    public void startScan(ScanCallback cb);

    public void stopScan();

    public boolean hasDevice(BluetoothDevice device);

    public void publishKnownDevices();

    /**
     * Connects or disconnects the event's device as the ProviderActivationEvent asks.
     */
    public void onDeviceActivation(ProviderActivationEvent providerActivationEvent);
}
