/*
 * Turns each activity recognition result into a readable name and broadcasts it locally for the
 * activity provider. onHandleIntent takes the most probable detected activity and maps its type
 * through getNameFromType. It then sends the name in the extra "activityName", under the action
 * that the provider's receiver listens for.
 */
package aldevo.android.wicisandroid.local.mobile;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import javax.inject.Singleton;

@Singleton
public class ActivityRecognitionIntentService extends IntentService {

    public ActivityRecognitionIntentService() {
        super("ActivityRecognitionIntentService");
    }

    /**
     * Defers to IntentService, which queues the intent for onHandleIntent on its worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without a recognition result are ignored, and nothing is broadcast for them.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();

            Intent broadcastIntent = new Intent("aldevo.android.wicisandroid.activityrecognition");
            String activityName = getNameFromType(mostProbableActivity.getType());
            broadcastIntent.putExtra("activityName", activityName);

            // A local broadcast stays within this app's process and reaches the receiver
            // registered in onConnected.
            LocalBroadcastManager bcm = LocalBroadcastManager.getInstance(this);
            bcm.sendBroadcast(broadcastIntent);

        }
    }
    private String getNameFromType(int activityType){
        String activityName="";
        // STILL is reported as "inactive"; UNKNOWN and every type not listed, such as walking or
        // running, become "unknown".
        switch(activityType) {
            case DetectedActivity.IN_VEHICLE:
                activityName = "in vehicle";
                break;

            case DetectedActivity.ON_BICYCLE:
                activityName = "on bicycle";
                break;

            case DetectedActivity.ON_FOOT:
                activityName = "on foot";
                break;

            case DetectedActivity.STILL:
                activityName = "inactive";
                break;

            case DetectedActivity.UNKNOWN:
                activityName = "unknown";
                break;

            case DetectedActivity.TILTING:
                activityName = "tilting";
                break;
            default: activityName = "unknown";
        }
        return  activityName;
    }

}
