package aldevo.android.wicisandroid.local.mobile;

import android.location.Location;

/**
 * Carries the GPS on/off state, a location and the isFresh flag. Every field can be changed after
 * construction.
 */
public class GPSStatusEvent {
    boolean isGPsOn = false;
    Location location;
    boolean isFresh;

    public GPSStatusEvent(boolean isGPsOn, Location location, boolean isFresh) {
        this.isGPsOn = isGPsOn;
        this.location = location;
        this.isFresh = isFresh;
    }

    public void setGPsOn(boolean GPsOn) {
        this.isGPsOn = GPsOn;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setFresh(boolean fresh) {
        this.isFresh = fresh;
    }

    public boolean isGPsOn() {
        return isGPsOn;
    }

    public Location getLocation() {
        return this.location;
    }

    public boolean isFresh() {
        return this.isFresh;
    }
}
