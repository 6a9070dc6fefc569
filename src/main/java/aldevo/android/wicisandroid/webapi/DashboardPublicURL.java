/*
 * Fetches a dashboard's public URL. getPublicURL sends a GET to dashboards/<token>/token with the
 * stored session id as a query parameter. On status 200, parsePublicURL reads the body with the
 * injected Gson as an array of DashboardPublicURLResponse and returns its first element. A non-200
 * reply or a transport failure is thrown as a DashboardPublicURLException that carries the status
 * code or the cause's message. The constructor sets 60-second connect and socket timeouts on the
 * client, and remotePort and gson must be injected before use.
 */
package aldevo.android.wicisandroid.webapi;

import android.net.http.AndroidHttpClient;

import com.google.common.io.ByteStreams;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import trikita.log.Log;

import aldevo.android.wicisandroid.HttpClientWrapper;
import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.remote.RemotePortProvider;
import aldevo.android.wicisandroid.response.DashboardPublicURLResponse;
import aldevo.android.wicisandroid.util.MyPreferences;

/**
 * This class is used to get a dashboard public URL
 * 
 */
public class DashboardPublicURL {

	private AndroidHttpClient httpClient = HttpClientWrapper.getClient();

	private String TAG = "DashboardPublicURL";

	@Inject
	private RemotePortProvider remotePort;

	@Inject
	private Gson gson;

	public static class DashboardPublicURLException extends Exception {
		public DashboardPublicURLException(String s) {
			super(s);
		}
	};

	protected DashboardPublicURL() {
		HttpParams httpParameters = httpClient.getParams();
		int timeoutConnection = 60000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 60000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	}

	/**
	 * This is used to get public url of the dashboard
	 * 
	 * @param token
	 * @return url of the dashboard
	 * @throws DashboardPublicURLException
	 */
	public DashboardPublicURLResponse getPublicURL(String token)
			throws DashboardPublicURLException {
		try {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

			nameValuePairs.add(new BasicNameValuePair("sessionId", MyPreferences
					.getPref(AldevoApplication.getContext(), "session_id")));

			String paramString = URLEncodedUtils
					.format(nameValuePairs, "utf-8");
			
			// token is placed in the path without encoding, so a '/' or '?' inside it changes the
			// path that is requested.
			HttpGet httpGet = new HttpGet(remotePort
					.getApiUrl("dashboards/"+token+"/token?" + paramString));
			
			
			AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpGet);

			HttpResponse httpResponse = httpClient.execute(httpGet);

			InputStream is = AndroidHttpClient
					.getUngzippedContent(httpResponse.getEntity());
			byte[] data = ByteStreams.toByteArray(is);

			String resultStr = new String(data);

			// The body is read before the status check; a 401, for example, gives "Error getting
			// public URL(401)".
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				throw new DashboardPublicURLException(
						"Error getting public URL("
								+ httpResponse.getStatusLine().getStatusCode()
								+ ")");
			}
			return parsePublicURL(resultStr);
		} catch (ClientProtocolException cpe) {
			// Has to come before the IOException catch because ClientProtocolException is a
			// subclass of it.
			Log.e(TAG, "Failed to fetch data", cpe);
			throw new DashboardPublicURLException("ClientProtocolException");
		} catch (IOException ioe) {
			Log.e(TAG, "Failed to fetch data", ioe);
			throw new DashboardPublicURLException(
					"Failed to get dashboard URL due to poor connection.  Please try again later. ("
							+ ioe.getMessage() + ")");
		} catch (IllegalArgumentException iae) {
			// An IllegalArgumentException, such as one thrown for a URI that cannot be parsed, is
			// reported with the same text as an I/O failure.
			Log.e(TAG, "Failed to fetch data", iae);
			throw new DashboardPublicURLException(
					"Failed to get dashboard URL due to poor connection.  Please try again later. ("
							+ iae.getMessage() + ")");
		}
	}

	/**
	 * Yields null when the body is empty or JSON null, when it is an empty array, or when Gson
	 * throws, because the one-slot array created first still holds null. For a body such as
	 * [{...},{...}], only the first object is returned.
	 */
	private DashboardPublicURLResponse parsePublicURL(String resultStr) {
		DashboardPublicURLResponse[] dashboardPublicURLResponse = new DashboardPublicURLResponse[1];

		try {
			dashboardPublicURLResponse = gson.fromJson(resultStr,
					DashboardPublicURLResponse[].class);
		} catch (Exception ex) {
			Log.e(TAG, "Failed to parse json", ex);
		}
		return dashboardPublicURLResponse != null
				&& dashboardPublicURLResponse.length > 0 ? dashboardPublicURLResponse[0]
				: null;
	}
}
