/*
 * Event carrying a steps data provider together with the Google Play services ConnectionResult
 * that prompted a sign-in request.
 */
package aldevo.android.wicisandroid.remote;

import com.google.android.gms.common.ConnectionResult;

import aldevo.android.wicisandroid.local.mobile.StepsDataProvider;

public class RequestSigninEvent {
	StepsDataProvider stepsDataProvider;
	ConnectionResult result;

	public RequestSigninEvent(StepsDataProvider stepsDataProvider, ConnectionResult result) {
		this.stepsDataProvider = stepsDataProvider;
		this.result = result;
	}

	public StepsDataProvider getStepsDataProvider() {
		return stepsDataProvider;
	}

	public ConnectionResult getResult() {
		return result;
	}
}
