/*
 * Works out the compass bearing from two phone sensors. init gets the SensorManager. onActivate
 * registers this listener for the magnetic and accelerometer sensors, and onSensorChanged keeps
 * the latest vector of each. update combines the two into a rotation matrix and sends the azimuth.
 * update and onSensorChanged are both synchronized on the provider, so a bearing is never computed
 * from a half-written vector.
 */
package aldevo.android.wicisandroid.local.mobile;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import javax.inject.Singleton;

import trikita.log.Log;

import aldevo.android.wicisandroid.local.AbstractProvider;
import aldevo.android.wicisandroid.local.Providers;
import aldevo.android.wicisandroid.remote.AldevoConnection;

/**
 * The compass heading, switched with GPS. It reads the magnetic field and the accelerometer
 * (gravity; the phone is taken as lying flat until a reading comes) and sends the azimuth in whole
 * degrees, 0 to 359 clockwise from magnetic north, under "gpsbearing".
 */
@Singleton
public class MagnetometerProvider extends AbstractProvider implements SensorEventListener {
    private static final String TAG = "MagnetometerProvider";

    public static final String BEARING_TAG = "gpsbearing";

    private SensorManager sensorManager;
    /**
     * Starts as straight-down gravity, the flat-phone case, so a bearing can be worked out from
     * the magnetic field alone before any accelerometer reading arrives.
     */
    private final float[] gravity = {0f, 0f, SensorManager.GRAVITY_EARTH};
    private float[] geomagnetic;

    @Inject
    public MagnetometerProvider(EventBus eventBus) {
        super(eventBus);
    }

    @Override
    public void init(Context context, AldevoConnection connection) {
        super.init(context, connection);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public Providers provider() {
        return Providers.GPS;
    }

    @Override
    protected void onActivate() {
        Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Clears earlier registrations so that switching on twice does not register the listener
        // twice for a sensor.
        sensorManager.unregisterListener(this);
        // A missing sensor is skipped; without a magnetometer, geomagnetic stays null and update
        // sends nothing.
        if (magnetic != null) {
            sensorManager.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        Log.i(TAG, "magnetometer switched on");
    }

    @Override
    protected void onDeactivate() {
        sensorManager.unregisterListener(this);
        Log.i(TAG, "magnetometer switched off");
    }

    @Override
    public synchronized void update() {
        if (isActive() && geomagnetic != null) {
            float[] rotation = new float[9];
            // getRotationMatrix returns false when the vectors cannot give an orientation, such as
            // in free fall; no bearing is sent for that tick.
            if (SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(rotation, orientation);
                double degrees = Math.toDegrees(orientation[0]);
                // The azimuth runs from -180 to 180; adding 360 and taking the remainder moves it
                // into 0 to 359, so -90 becomes 270.
                addData(BEARING_TAG, (asAccuracy(0, degrees) + 360) % 360);
            }
        }
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        if (event.sensor != null && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, gravity, 0, 3);
        } else if (event.sensor == null || event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = new float[]{event.values[0], event.values[1], event.values[2]};
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
