/*
 * Stand-in for Google Play services (com.google.android.gms), a host service that these machines
 * lack: Google Fit's recording and history APIs, one subscription per app. Subscribing to the cumulative
 * step count listens to the phone's step counter sensor (SensorManager, TYPE_STEP_COUNTER); the
 * day's total is the counter's last value, none while the phone has given no count.
 */
package com.google.android.gms.fitness;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.result.DailyTotalResult;

public class Fitness {
    public static final Api RECORDING_API = new Api("Fitness.RECORDING_API");
    public static final Api HISTORY_API = new Api("Fitness.HISTORY_API");
    public static final RecordingApi RecordingApi = new RecordingApi();
    public static final HistoryApi HistoryApi = new HistoryApi();

    private static volatile int steps = -1;

    public static class RecordingApi {
        private Context subscribed;

        /**
         * One subscription is kept per application, not per data type, so any later subscribe
         * answers already subscribed whatever its type, unlike Google Fit.
         */
        public synchronized PendingResult<Status> subscribe(GoogleApiClient client, DataType dataType) {
            Context app = client.getContext().getApplicationContext();
            if (app == subscribed) {
                return new PendingResult<>(new Status(FitnessStatusCodes.SUCCESS_ALREADY_SUBSCRIBED));
            }
            subscribed = app;
            steps = -1;
            SensorEventListener counter = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (event.sensor == null || event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
                        steps = (int) event.values[0];
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
            SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            if (sensor != null) {
                manager.registerListener(counter, sensor, SensorManager.SENSOR_DELAY_NORMAL, new Handler(Looper.getMainLooper()));
            }
            return new PendingResult<>(new Status(FitnessStatusCodes.SUCCESS));
        }
    }

    public static class HistoryApi {
        /**
         * dataType is ignored, and the total is the step counter's raw reading, which Android
         * counts since the last reboot, not since midnight as Fit's daily total does.
         */
        public PendingResult<DailyTotalResult> readDailyTotal(GoogleApiClient client, DataType dataType) {
            DataSet total = new DataSet();
            if (steps >= 0) {
                total.add(new DataPoint().setIntValue(Field.FIELD_STEPS, steps));
            }
            return new PendingResult<>(new DailyTotalResult(new Status(FitnessStatusCodes.SUCCESS), total));
        }
    }
}
