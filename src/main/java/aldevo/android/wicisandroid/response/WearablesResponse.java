/*
 * Holds the offered devices, each with its widget list and a selected flag the user can toggle.
 * Lists start empty, so a new instance gives empty lists rather than null.
 */
package aldevo.android.wicisandroid.response;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices the server offers for a dashboard, each with the widgets it supports. selected is
 * the user's choice on the sign-up screen.
 */
public class WearablesResponse {

    List<Devices> devices = new ArrayList<Devices>();

    /**
     * Returns the live list, so a caller that adds or removes devices changes this response.
     */
    public List<Devices> getDevices() {
        return devices;
    }

    public static class Devices {
        String deviceId;
        String deviceName;
        String description;
        List<SupportedWidget> supportedWidgets = new ArrayList<SupportedWidget>();
        boolean selected;

        public Devices() {
        }

        /**
         * Gives the copy its own widget list but shares the SupportedWidget objects, so removing a
         * widget from the copy leaves the other device's list intact.
         */
        public Devices(Devices other) {
            deviceId = other.deviceId;
            deviceName = other.deviceName;
            description = other.description;
            supportedWidgets = new ArrayList<SupportedWidget>(other.supportedWidgets);
            selected = other.selected;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public String getDescription() {
            return description;
        }

        public List<SupportedWidget> getSupportedWidgets() {
            return supportedWidgets;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    public static class SupportedWidget {
        String name;

        public String getName() {
            return name;
        }
    }
}
