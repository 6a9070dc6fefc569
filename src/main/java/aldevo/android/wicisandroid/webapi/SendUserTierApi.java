/*
 * Reports a user's tier and subscription flag to the server with a POST whose path carries all
 * three values and whose query carries the stored session id. sendUserTier maps NO_TIER to NONE
 * and sends the request without a body on the client from HttpClientWrapper. Any non-200 status or
 * transport error becomes SendUserTierApiException, and the body goes to parseResponse. An
 * unparsable 200 reply gives null, not an exception.
 */
package aldevo.android.wicisandroid.webapi;

import android.net.http.AndroidHttpClient;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

import aldevo.android.wicisandroid.HttpClientWrapper;
import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.remote.RemotePortProvider;
import aldevo.android.wicisandroid.response.SimpleResponse;
import aldevo.android.wicisandroid.util.MyPreferences;

@Singleton
public class SendUserTierApi {

	@Inject private RemotePortProvider remotePort;

	private AndroidHttpClient httpClient = HttpClientWrapper.getClient();
	private String TAG = "SendUserTierApi";

	/**
	 * Sets 60-second connect and read timeouts on the client's params.
	 */
	protected SendUserTierApi() {
		HttpParams httpParameters = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
		HttpConnectionParams.setSoTimeout(httpParameters, 60000);
	}

	public SimpleResponse sendUserTier(String username, String tier,
			String subscribed) throws SendUserTierApiException {
		String resultStr = null;
		try {
			// the server expects "NONE" rather than "NO_TIER"
			if (tier.equals("NO_TIER"))
				tier = "NONE";

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs
			.add(new BasicNameValuePair("sessionId", MyPreferences.getPref(AldevoApplication.getContext(), "session_id")));

			String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");

			// E.g. username "bob", tier "NO_TIER", subscribed "true" gives
			// "users/bob/NONE/true?sessionId=..."; the path segments are used as given.
			HttpPost httpPost = new HttpPost(remotePort.getApiUrl("users/" + username + "/"
					+ tier + "/" + subscribed + "?" + paramString));
			AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpPost);
			// No entity is set, so every value travels in the URL.
			httpPost.setHeader(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			HttpResponse httpResponse = httpClient.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				// Drains the error body so the connection is released before the exception is
				// thrown.
				EntityUtils.consume(httpResponse.getEntity());

				if (httpResponse.getStatusLine().getStatusCode() == 400) {
					throw new SendUserTierApiException("Username doesn't match the current user");
				} else if (httpResponse.getStatusLine().getStatusCode() == 403) {
					throw new SendUserTierApiException("User not logged in");
				} else if (httpResponse.getStatusLine().getStatusCode() == 404) {
					throw new SendUserTierApiException("User not found");
				} else if (httpResponse.getStatusLine().getStatusCode() == 405) {
					throw new SendUserTierApiException("Validation exception(17)");
				} else {
					throw new SendUserTierApiException("Status code not expected2: "
							+ httpResponse.getStatusLine().getStatusCode());
				}
			}

			HttpEntity entity = httpResponse.getEntity();
			InputStream is = AndroidHttpClient.getUngzippedContent(entity);
			byte[] data = ByteStreams.toByteArray(is);
			resultStr = new String(data);

		} catch (ClientProtocolException cpe) {
			Log.e(TAG, "Failed to fetch data", cpe);
			throw new SendUserTierApiException("ClientProtocolException");
		} catch (IOException ioe) {
			Log.e(TAG, "Failed to fetch data", ioe);
			throw new SendUserTierApiException("Failed to connect please try again (30)");
		} catch (IllegalArgumentException e) {
			// Reached when the built string is not a valid URI; unlike the two catches above, this
			// one does not log.
			throw new SendUserTierApiException("I/O Error - sendUserTier");
		}

		return parseResponse(resultStr);
	}

	/**
	 * Returns null when the body is not JSON or lacks "message", so callers must check for null.
	 */
	private SimpleResponse parseResponse(String resultStr) {

		SimpleResponse simpleResponse = new SimpleResponse();
		try {
			JSONObject js = new JSONObject(resultStr);
			final String message = js.getString("message");
			simpleResponse.setMessage(message);
		} catch (JSONException ex) {
			Log.e(TAG, "Failed to parse json", ex);
			simpleResponse = null;
		}
		return simpleResponse;
	}

	public static class SendUserTierApiException extends Exception {
		public SendUserTierApiException(String message) {
			super(message);
		}
	}
}
