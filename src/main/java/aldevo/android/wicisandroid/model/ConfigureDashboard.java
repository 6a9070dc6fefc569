/*
 * Holds a dashboard configuration as plain data: a guid plus a list of Devices, each pairing a
 * device id with widget names. Every field has a getter and a setter that do no checking.
 */
package aldevo.android.wicisandroid.model;

import java.util.List;

/**
 * The dashboard to configure for a device guid: each device with the names of the widgets to show.
 */
public class ConfigureDashboard {

    String guid;
    /**
     * Null until set; the getters hand back the stored list itself, not a copy.
     */
    List<Devices> devices;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public List<Devices> getDevices() {
        return devices;
    }

    public void setDevices(List<Devices> devices) {
        this.devices = devices;
    }

    public static class Devices {
        String deviceId;
        List<String> widgetNames;

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public List<String> getWidgetNames() {
            return widgetNames;
        }

        public void setWidgetNames(List<String> widgetNames) {
            this.widgetNames = widgetNames;
        }
    }
}
