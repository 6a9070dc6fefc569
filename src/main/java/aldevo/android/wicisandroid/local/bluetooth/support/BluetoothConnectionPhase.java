/*
 * Phases that a Bluetooth device connection is recorded as passing through in the connection log.
 */
package aldevo.android.wicisandroid.local.bluetooth.support;

public enum BluetoothConnectionPhase {
    ATTEMPTING_BLUETOOTH_CONNECTION,
    IDENTIFYING_DEVICE,
    LOADING_DEVICE_DRIVER,
    DEVICE_ACTIVE,
    DATA_AVAILABLE,
    DISCONNECTED,
    DRIVER_UNAVAILABLE,
}
