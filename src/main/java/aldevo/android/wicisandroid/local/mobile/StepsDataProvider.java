/*
 * Reports today's step total from the Google Fit history service as provider data. init builds a
 * fitness client only when Play services are available. onActivate connects it, and the connection
 * callback calls subscribe, whose result sets isSubscribed. Once subscribed and not paused, update
 * blocks for up to 30 seconds reading the daily step total and adds it under the "steps" key. A
 * failed connection posts a RequestSigninEvent, and onSignInDone reconnects after an OK result.
 */
package aldevo.android.wicisandroid.local.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessStatusCodes;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.result.DailyTotalResult;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.inject.Singleton;

import trikita.log.Log;

import aldevo.android.wicisandroid.local.AbstractProvider;
import aldevo.android.wicisandroid.local.Providers;
import aldevo.android.wicisandroid.remote.AldevoConnection;
import aldevo.android.wicisandroid.remote.RequestSigninEvent;

@Singleton
public class StepsDataProvider extends AbstractProvider {

	@Inject
	private Logger log;
    /**
     * Kept for building the client. init sets it before the builder uses it.
     */
    private Context _context;
    /**
     * Stays null when Play services are missing, so onActivate and onDeactivate check it before
     * connecting.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * The last count read. It starts at 0 and keeps its previous value when a read fails, so
     * update reports that older number again.
     */
    private int stepsCount;
    /**
     * Only ever set to true, by the subscription callback. update reads nothing until then.
     */
    boolean isSubscribed = false;

    /**
     * Used both as the log tag and as the data key passed to addData.
     */
    public static final String STEPS_TAG = "steps";

    /**
     * Set from the GPS screen's pause button; no steps are reported while it is set.
     */
    public static boolean isPaused = false;

	@Inject
	public StepsDataProvider(EventBus eventBus) {
		super(eventBus);
	}

    @Override
    public void init(Context context, AldevoConnection connection) {
        super.init(context, connection);

        // Connect to fit
        _context = context;

        // Any other availability result leaves mGoogleApiClient null and the provider without a
        // fitness connection.
        if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            // The activity write scope is requested alongside the recording and history APIs that
            // subscribe and update call.
            mGoogleApiClient = new GoogleApiClient.Builder(_context)
                    .addApi(Fitness.RECORDING_API)
                    .addApi(Fitness.HISTORY_API)
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                    .addConnectionCallbacks(
                            new GoogleApiClient.ConnectionCallbacks() {
                                @Override
                                public void onConnected(Bundle bundle) {
                                    Log.i(STEPS_TAG,"Connected!!!");
                                    // Now you can make calls to the Fitness APIs.
                                    subscribe();
                                }

                                @Override
                                public void onConnectionSuspended(int cause) {
                                    // Log the reason the connection was lost, then reconnect.
                                    if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                                        Log.w(STEPS_TAG,"Connection lost.  Cause: Network Lost.");
                                    } else if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                                        Log.w(STEPS_TAG,
                                                "Connection lost.  Reason: Service Disconnected");
                                    }

                                    // Reconnects whatever the cause. A successful reconnect runs
                                    // onConnected again, which subscribes again.
                                    mGoogleApiClient.connect();
                                }
                            })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult result) {
                            // Passes this provider and the failure result on the bus so a listener
                            // can run sign-in; onSignInDone then reconnects when it succeeds.
                            getEventBus().post(new RequestSigninEvent(StepsDataProvider.this, result));
                        }
                    })
                    .build();
        }
    }

    /**
     * Asks the recording API to record cumulative step counts for this client. The status arrives
     * asynchronously, so isSubscribed may still be false for the first updates after connecting.
     */
    public void subscribe() {
        Fitness.RecordingApi.subscribe(mGoogleApiClient, DataType.TYPE_STEP_COUNT_CUMULATIVE)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        if (status.isSuccess()) {
                            // An existing subscription is also a success status, so both branches
                            // mark the provider subscribed.
                            if (status.getStatusCode()
                                    == FitnessStatusCodes.SUCCESS_ALREADY_SUBSCRIBED) {
                                Log.i(STEPS_TAG, "Existing subscription for activity detected.");
                                isSubscribed = true;
                            } else {
                                Log.i(STEPS_TAG, "Successfully subscribed!");
                                isSubscribed = true;
                            }
                        } else {
                            // isSubscribed is left as it was, so update keeps skipping if no
                            // earlier subscription succeeded.
                            Log.w(STEPS_TAG, "There was a problem subscribing.");
                        }
                    }
                });
    }
	
	@Override
	public void update() {
        // All three gates must hold: the provider is active, the subscription has succeeded, and
        // the static pause flag is off.
        if(isActive() && isSubscribed && !isPaused) {
            PendingResult<DailyTotalResult> result = Fitness.HistoryApi.readDailyTotal(
                    this.mGoogleApiClient, DataType.TYPE_STEP_COUNT_DELTA);

            // Blocks the calling thread for up to 30 seconds waiting for the history read.
            DailyTotalResult totalResult = result.await(30, TimeUnit.SECONDS);
            if (totalResult.getStatus().isSuccess()) {
                DataSet totalSet = totalResult.getTotal();
                // An empty total means no steps recorded today, giving 0. Otherwise the steps
                // field of the first data point is used; for example, a point holding 1200 steps
                // yields 1200.
                this.stepsCount = totalSet.isEmpty()
                        ? 0
                        : totalSet.getDataPoints().get(0).getValue(Field.FIELD_STEPS).asInt();
            } else {
                // stepsCount is not touched here, so the value from the previous successful read
                // is still added below.
                Log.w(STEPS_TAG, "There was a problem getting the step count.");
            }

            // We have data so store it
            if (this.stepsCount != -1) {
                // The count is boxed and stored under "steps" for the base provider to publish.
                super.addData(STEPS_TAG, Integer.valueOf(this.stepsCount));
            }
        }
	}

    @Override
    public Providers provider() {
        return Providers.STEPS;
    }

    @Override
    protected void onActivate() {
        log.info("activity recognizer switched on");
        // A successful connect triggers onConnected, which subscribes again. Without Play
        // services there is no client and nothing to connect.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onDeactivate() {
        log.info("activity recognizer switched off");
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }


    /**
     * Takes the result of the sign-in activity started after a connection failure. Only RESULT_OK
     * reconnects; any other code leaves the client disconnected.
     */
    public void onSignInDone(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            mGoogleApiClient.connect();
        }
    }

}
