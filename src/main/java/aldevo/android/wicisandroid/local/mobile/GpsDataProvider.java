/*
 * Follows the phone's latest GPS fix and passes it on. init gets the LocationManager that
 * onActivate and onDeactivate then use, so init must come first. While the provider is active,
 * onLocationChanged stores each incoming fix and its arrival time in volatile fields. update, on
 * whatever thread calls it, sends that stored fix. The string getters read the same fix for other
 * callers and fall back to placeholders before the first one arrives.
 */
package aldevo.android.wicisandroid.local.mobile;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import javax.inject.Singleton;

import trikita.log.Log;

import aldevo.android.wicisandroid.local.AbstractProvider;
import aldevo.android.wicisandroid.local.Providers;
import aldevo.android.wicisandroid.remote.AldevoConnection;

/**
 * The phone's position from Android's LocationManager (GPS provider). While switched on it sends
 * the last fix each second under "gpslat", "gpslng", "gpsalt" (m), "gpsspeed" (km/h) and
 * "is fresh" (the fix is at most FRESH_MILLIS old).
 */
@Singleton
public class GpsDataProvider extends AbstractProvider implements LocationListener {
    private static final String TAG = "GpsDataProvider";

    public static final String LAT_TAG = "gpslat";
    public static final String LNG_TAG = "gpslng";
    public static final String ALT_TAG = "gpsalt";
    public static final String SPEED_TAG = "gpsspeed";
    public static final String FRESH_TAG = "is fresh";
    public static final String UNKNOWN = "---";
    static final long FRESH_MILLIS = 10000L;

    private LocationManager locationManager;
    /**
     * Null until the first fix; each reader copies it to a local once, so every value in one call
     * comes from the same fix.
     */
    private volatile Location location;
    private volatile long receivedAt;

    @Inject
    public GpsDataProvider(EventBus eventBus) {
        super(eventBus);
    }

    @Override
    public void init(Context context, AldevoConnection connection) {
        super.init(context, connection);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public Providers provider() {
        return Providers.GPS;
    }

    @Override
    protected void onActivate() {
        try {
            // Dropping any earlier registration of this listener first means switching on twice
            // leaves a single request in place.
            locationManager.removeUpdates(this);
            // Asks for a fix at most every second, with no minimum distance, delivered on the main
            // thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper());
            Log.i(TAG, "GPS switched on");
        } catch (SecurityException e) {
            Log.w(TAG, "No permission to read the location", e);
        }
    }

    @Override
    protected void onDeactivate() {
        locationManager.removeUpdates(this);
        Log.i(TAG, "GPS switched off");
    }

    @Override
    public void update() {
        Location last = location;
        if (isActive() && last != null) {
            addData(LAT_TAG, last.getLatitude());
            addData(LNG_TAG, last.getLongitude());
            addData(ALT_TAG, asAccuracy(0, last.getAltitude()));
            // getSpeed is in metres per second; multiplying by 3.6 gives km/h, so 10 m/s is sent
            // as 36.
            addData(SPEED_TAG, asAccuracy(1, last.getSpeed() * 3.6));
            // A fix received 12000 ms ago gives 12000 > 10000, so false is sent.
            addData(FRESH_TAG, System.currentTimeMillis() - receivedAt <= FRESH_MILLIS);
        }
    }

    public boolean hasLocation() {
        return location != null;
    }

    public String getLatitude() {
        Location last = location;
        return last == null ? UNKNOWN : String.valueOf(last.getLatitude());
    }

    public String getLongitude() {
        Location last = location;
        return last == null ? UNKNOWN : String.valueOf(last.getLongitude());
    }

    /**
     * Metres; "0" while no fix is known, since callers parse it as a number.
     */
    public String getAltitude() {
        Location last = location;
        return last == null ? "0" : String.valueOf(last.getAltitude());
    }

    @Override
    public void onLocationChanged(Location location) {
        // The time is written before the fix, so a reader that sees the new fix also sees its
        // time.
        receivedAt = System.currentTimeMillis();
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
