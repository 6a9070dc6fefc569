/*
 * Event with final fields that pairs a loaded DataDriver with a device address; the constructor
 * takes the driver first and the address second.
 */
package aldevo.android.wicisandroid.local.bluetooth;

import aldevo.monitor.shared.bluetooth.DataDriver;

public class DeviceDriverLoadedEvent {

    private final String address;
    private final DataDriver driver;

    public DeviceDriverLoadedEvent(DataDriver driver, String address) {
        this.address = address;
        this.driver = driver;
    }

    public DataDriver getDriver() {
        return driver;
    }

    public String getAddress() {
        return address;
    }
}
