/*
 * Reports whether a satellite phone mode is on and which type ConfigManager picked, for example
 * true with "iridium", or false with "none".
 */
package aldevo.android.wicisandroid.config;

public class SideKickOnEvent {

    private final boolean on;
    private final String phoneType;

    public SideKickOnEvent(boolean on, String type) {
        this.on = on;
        this.phoneType = type;
    }

    public boolean isOn() {
        return on;
    }

    public String getPhoneType() { return this.phoneType; }
}
