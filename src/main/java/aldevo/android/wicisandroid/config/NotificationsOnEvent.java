/*
 * Carries the show_notifications preference, which defaults to true.
 */
package aldevo.android.wicisandroid.config;

public class NotificationsOnEvent {

    private boolean on;

    public NotificationsOnEvent(boolean on) {
        this.on = on;
    }

    public boolean isOn() {
        return on;
    }
}
