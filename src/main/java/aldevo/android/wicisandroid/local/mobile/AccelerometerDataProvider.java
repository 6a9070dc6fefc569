/*
 * Reports the phone's linear acceleration on three axes. While active it listens to the default
 * accelerometer, strips gravity from each sensor event with a low-pass filter, and keeps the
 * latest x, y and z. update then emits these under "accelx", "accely" and "accelz". init must run
 * first, since it looks up the sensor that onActivate registers.
 */
package aldevo.android.wicisandroid.local.mobile;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.util.logging.Logger;

import javax.inject.Singleton;

import aldevo.android.wicisandroid.local.AbstractProvider;
import aldevo.android.wicisandroid.local.Providers;
import aldevo.android.wicisandroid.remote.AldevoConnection;

@Singleton
public class AccelerometerDataProvider extends AbstractProvider implements
SensorEventListener {

    public static final String TAG_ACCEL = "accel";
    private static final String X_TAG = TAG_ACCEL+"x";
    private static final String Y_TAG = TAG_ACCEL+"y";
    private static final String Z_TAG = TAG_ACCEL+"z";

    @Inject
    private SensorManager sensorManager;
    private Sensor accelerometer;

    @Inject
    private Logger log;

    @Inject
    public AccelerometerDataProvider(EventBus eventBus) {
        super(eventBus);
    }

    /**
     * Smoothing weight of the filter: each event moves the gravity estimate 20% of the way toward
     * the raw reading.
     */
    final float alpha = 0.8f;
    private double[] gravity = new double[3];
    private double x = 0,y = 0,z = 0;

    @Override
    public Providers provider() {
        return Providers.ACCELEROMETER;
    }

    @Override
    protected void onActivate() {
        // Unregistering first means a repeated activation starts from a single registration.
        sensorManager.unregisterListener(this, accelerometer);
        sensorManager.registerListener(this, accelerometer,
                SensorManager.SENSOR_DELAY_NORMAL);
        log.info("accelerometer switched on");
    }

    @Override
    protected void onDeactivate() {
        log.info("accelerometer switched off");
        sensorManager.unregisterListener(this, accelerometer);
    }

    @Override
    public synchronized void update() {
       if(this.isActive())
        {
    addData(X_TAG, x);
    addData(Y_TAG, y);
    addData(Z_TAG, z);


        }
    }

    @Override
    public void init(Context context, AldevoConnection connection) {
        super.init(context, connection);

        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {

        // low-pass filter isolates gravity so it can be removed from the raw values
        gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
        gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
        gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

        // Example: from a zero estimate, a first z reading of 9.8 gives a gravity of 1.96 and a
        // value of 7.84 before asAccuracy; repeated readings of 9.8 pull gravity toward 9.8 and
        // the value toward 0.
        x = asAccuracy(1, (float) (event.values[0] - gravity[0]));
        y = asAccuracy(1, (float) (event.values[1] - gravity[1]));
        z = asAccuracy(1, (float) (event.values[2] - gravity[2]));
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
