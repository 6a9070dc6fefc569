/*
 * Reports the user's current activity as text under the "activity" tag. init builds a Play
 * services client and a pending intent, but only when Play services are available. onActivate
 * connects; once connected, onConnected registers a local receiver and asks for updates every 1000
 * ms, which are delivered to ActivityRecognitionIntentService. That service broadcasts the
 * activity name locally, the receiver stores it, and each update call emits the last stored name.
 * onDeactivate unregisters the receiver and removes the updates.
 */
package aldevo.android.wicisandroid.local.mobile;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.util.logging.Logger;

import javax.inject.Singleton;

import aldevo.android.wicisandroid.local.AbstractProvider;
import aldevo.android.wicisandroid.local.Providers;
import aldevo.android.wicisandroid.remote.AldevoConnection;

/**
 * Uses Google Activity Recognition to detect the user's physical activity
 * such as still, on foot, walking, driving etc
 */
@Singleton
public class ActivityDataProvider extends AbstractProvider implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static final int MILLISECONDS_PER_SECOND = 1000;

    public static final int DETECTION_INTERVAL_SECONDS = 1;

    /**
     * 1000 times 1 gives 1000 ms between requested detections.
     */
    public static final int DETECTION_INTERVAL_MILLISECONDS =
            MILLISECONDS_PER_SECOND * DETECTION_INTERVAL_SECONDS;

    public static final String ACTIVITY_TAG = "activity";

    @Inject
    private Logger log;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Targets the intent service; FLAG_UPDATE_CURRENT reuses a matching existing pending intent
     * and refreshes its extras.
     */
    private PendingIntent pendingIntent;
    private ActivityRecognitionReceiver receiver;
    private String activityName;
    private Context _context;

    @Inject
    public ActivityDataProvider(EventBus eventBus) {
        super(eventBus);
    }

    @Override
    public void init(Context context, AldevoConnection connection) {
        super.init(context, connection);
        this._context = context;

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        // When Play services are missing, the client, pending intent and receiver all stay null,
        // and no activity arrives through recognition.
        if (resultCode == ConnectionResult.SUCCESS) {
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            // pending intent through which activity recognition results reach the service
            Intent intent = new Intent(context, ActivityRecognitionIntentService.class);
            pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            receiver = new ActivityRecognitionReceiver();

        }
    }

    @Override
    public synchronized void update() {
        // Nothing is sent until a first activity has arrived, so a null name never reaches
        // addData.
        if(this.isActive() && activityName != null)
        {
            super.addData(ACTIVITY_TAG, activityName);
        }
    }

    @Override
    public Providers provider() {
        return Providers.ACTIVITY_RECOGNITION;
    }

    @Override
    protected void onActivate() {
        log.info("activity recognizer switched on");
        // Without Play services there is no client and nothing to connect.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onDeactivate() {
        log.info("activity recognizer switched off");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(_context);

        localBroadcastManager.unregisterReceiver(receiver);

        if (mGoogleApiClient != null) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mGoogleApiClient, pendingIntent);
            mGoogleApiClient.disconnect();
        }

    }

    @Override
    public void onConnected(Bundle bundle) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(_context);
        // The action string must match the one the intent service broadcasts, or names are never
        // received.
        localBroadcastManager.registerReceiver(receiver, new IntentFilter("aldevo.android.wicisandroid.activityrecognition"));
        // The receiver is registered before updates are requested, so the first result has
        // somewhere to go.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mGoogleApiClient, DETECTION_INTERVAL_MILLISECONDS, pendingIntent);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection is reconnected, and onConnected then registers and requests
        // again.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    public String getActivityName() {
        return activityName;
    }

    /**
     * Synchronized with update, so the name is set and read under the same lock.
     */
    public synchronized void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    private class ActivityRecognitionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra yields null, which update then skips.
            String activityName = intent.getStringExtra("activityName");
            setActivityName(activityName);
        }
    }

}
