/*
 * Stand-in for Google Play services (com.google.android.gms), a host service that these machines
 * lack: activity recognition. After requestActivityUpdates it sends
 * the PendingIntent a detection at each interval, on the main thread. The detection comes from
 * the speed of the phone's last GPS location (LocationManager): none gives UNKNOWN, below 0.5 m/s
 * STILL, below 3 ON_FOOT, below 8 ON_BICYCLE, else IN_VEHICLE.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class ActivityRecognition {
    public static final Api API = new Api("ActivityRecognition.API");
    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();

    public static class ActivityRecognitionApi {
        private final Map<PendingIntent, Handler> requests = new HashMap<>();

        public synchronized PendingResult<Status> requestActivityUpdates(GoogleApiClient client, final long intervalMillis,
                                                                       final PendingIntent callbackIntent) {
            removeActivityUpdates(client, callbackIntent);
            final Context context = client.getContext();
            final Handler handler = new Handler(Looper.getMainLooper());
            Runnable detect = new Runnable() {
                @Override
                public void run() {
                    Intent detection = new Intent();
                    // Each detection holds a single activity at confidence 100, whereas Play
                    // services reports a list of probable activities with their confidences.
                    new ActivityRecognitionResult(new DetectedActivity(detect(context), 100)).putIn(detection);
                    try {
                        callbackIntent.send(context, 0, detection);
                    } catch (PendingIntent.CanceledException e) {
                        return;
                    }
                    // Detections repeat exactly every intervalMillis, the first at once, and stop
                    // only on removal or a cancelled intent, while Play services treats the
                    // interval as a hint.
                    handler.postDelayed(this, intervalMillis);
                }
            };
            requests.put(callbackIntent, handler);
            handler.post(detect);
            return new PendingResult<>(new Status(0));
        }

        public synchronized PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            Handler handler = requests.remove(callbackIntent);
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            return new PendingResult<>(new Status(0));
        }

        private static int detect(Context context) {
            Location location = null;
            try {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException e) {
                location = null;
            }
            if (location == null) {
                return DetectedActivity.UNKNOWN;
            }
            float speed = location.getSpeed();
            if (speed < 0.5f) {
                return DetectedActivity.STILL;
            } else if (speed < 3f) {
                return DetectedActivity.ON_FOOT;
            } else if (speed < 8f) {
                return DetectedActivity.ON_BICYCLE;
            }
            return DetectedActivity.IN_VEHICLE;
        }
    }
}
