/*
 * Carries the Thuraya activation flag read from the THURAYA_MODE preferences.
 */
package aldevo.android.wicisandroid.config;

public class ThurayaOnEvent {

    private boolean on;

    public ThurayaOnEvent(boolean on) {
        this.on = on;
    }

    public boolean isOn() {
        return on;
    }
}
