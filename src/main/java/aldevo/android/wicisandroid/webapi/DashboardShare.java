/*
 * Switches a dashboard between public and private. shareDashboard posts to
 * dashboards/<guid>/<dashboardId>/public or /private, chosen by share, with the stored session id
 * as a query parameter. On status 200, parseResponse maps the body with the injected Gson into a
 * DashboardShareResponse. Any other status, and any transport failure, becomes a
 * DashboardShareException. The constructor sets 60-second connect and socket timeouts on the
 * client from HttpClientWrapper, and remotePort and gson must be injected before shareDashboard is
 * called.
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import trikita.log.Log;

import aldevo.android.wicisandroid.HttpClientWrapper;
import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.remote.RemotePortProvider;
import aldevo.android.wicisandroid.response.DashboardShareResponse;
import aldevo.android.wicisandroid.util.MyPreferences;

/**
 * This class is used to share a dashboard
 * 
 */
public class DashboardShare {

	private AndroidHttpClient httpClient = HttpClientWrapper.getClient();

	@Inject
	private RemotePortProvider remotePort;

	@Inject
	private Gson gson;

	public static class DashboardShareException extends Exception {
		public DashboardShareException(String s) {
			super(s);
		}
	};

	private String TAG = "DashboardShare";

	protected DashboardShare() {
		HttpParams httpParameters = httpClient.getParams();
		int timeoutConnection = 60000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 60000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	}

	/**
	 * This is used to share dashboard public or private
	 * 
	 * @param guid
	 * @param dashboardId
	 * @param share
	 * @return response after sharing dashboard
	 * @throws DashboardShareException
	 */
	public DashboardShareResponse shareDashboard(String guid,
			String dashboardId, boolean share) throws DashboardShareException {
		try {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

			nameValuePairs.add(new BasicNameValuePair("sessionId", MyPreferences
					.getPref(AldevoApplication.getContext(), "session_id")));

			String paramString = URLEncodedUtils
					.format(nameValuePairs, "utf-8");

			HttpPost httpPost;

			// For example, guid "g1", dashboardId "42" and share true post to
			// dashboards/g1/42/public?sessionId=<value>; share false ends the path in /private
			// instead.
			if (share) {

				httpPost = new HttpPost(remotePort.getApiUrl("dashboards/"+guid+"/"
						+ dashboardId + "/public?" + paramString));

			} else {

				httpPost = new HttpPost(remotePort.getApiUrl("dashboards/"+guid+"/"
						+ dashboardId + "/private?" + paramString));
			}

			AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpPost);

			// No entity is attached, so the path alone tells the server which state to set.
			httpPost.setHeader(new BasicHeader("Content-Type", "application/json"));
			
			HttpResponse httpResponse = httpClient.execute(httpPost);

			InputStream is = AndroidHttpClient
					.getUngzippedContent(httpResponse.getEntity());
			byte[] data = ByteStreams.toByteArray(is);

			String resultStr = new String(data);

			// The body is read before the status check; a 403, for example, gives "Error getting
			// sharing dashboard (403)".
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				throw new DashboardShareException(
						"Error getting sharing dashboard ("
								+ httpResponse.getStatusLine().getStatusCode()
								+ ")");
			}
			return parseResponse(resultStr);
		} catch (ClientProtocolException cpe) {
			// Must stay before the IOException catch, since ClientProtocolException extends
			// IOException.
			Log.e(TAG, "Failed to fetch data", cpe);
			throw new DashboardShareException("Something went wrong");
		} catch (IOException ioe) {
			Log.e(TAG, "Failed to fetch data", ioe);
			throw new DashboardShareException(
					"Failed to share dashboard due to poor connection.  Please try again later. ("
							+ ioe.getMessage() + ")");
		} catch (IllegalArgumentException iae) {
			// Reached, for example, when guid or dashboardId contain characters that stop the URL
			// from parsing as a URI.
			throw new DashboardShareException("I/O Error sharing dashboard.");
		}
	}

	/**
	 * When Gson throws, the empty DashboardShareResponse created first is returned. An empty body
	 * makes fromJson return null, and that null is passed back to the caller.
	 */
	private DashboardShareResponse parseResponse(String resultStr) {
		DashboardShareResponse dashboardShareResponse = new DashboardShareResponse();

		try {
			dashboardShareResponse = gson.fromJson(resultStr,
					DashboardShareResponse.class);
		} catch (Exception ex) {
			Log.e(TAG, "Failed to parse json", ex);
		}
		return dashboardShareResponse;
	}
}
