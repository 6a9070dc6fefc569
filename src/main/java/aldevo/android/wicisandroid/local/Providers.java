/*
 * Keys for each kind of provider. Their declaration order is the order in which LocalDataService
 * iterates its providers.
 */
package aldevo.android.wicisandroid.local;

public enum Providers {
    GPS, WIFI, BATTERY, ACCELEROMETER, HDP_BLUETOOTH, LE_BLUETOOTH,
    SPP_BLUETOOTH, INBOUND_SPP_BLUETOOTH, FAKE, HDP_MANAGER, ACTIVITY_RECOGNITION,
    STEPS, MANUAL
}
