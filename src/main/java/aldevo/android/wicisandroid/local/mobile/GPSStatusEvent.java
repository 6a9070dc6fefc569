/*
 * Mutable event holding whether GPS is on, the last location and whether that location is fresh,
 * passed as a single object with getters and setters.
 */
package aldevo.android.wicisandroid.local.mobile;

import android.location.Location;

public class GPSStatusEvent {
    boolean isGpsOn = false;
    /**
     * May be null; nothing here requires a location.
     */
    Location location;
    boolean isFresh;

    public GPSStatusEvent(boolean isGpsOn, Location location, boolean isFresh) {
        this.isGpsOn = isGpsOn;
        this.location = location;
        this.isFresh = isFresh;
    }

    public void setGpsOn(boolean gpsOn) {
        this.isGpsOn = gpsOn;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setFresh(boolean fresh) {
        this.isFresh = fresh;
    }

    public boolean isGpsOn() {
        return isGpsOn;
    }

    public Location getLocation() {
        return this.location;
    }

    public boolean isFresh() {
        return this.isFresh;
    }
}
