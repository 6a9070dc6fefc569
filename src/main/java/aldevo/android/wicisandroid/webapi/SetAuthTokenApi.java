/*
 * Registers an external access token for the current user with a POST to
 * users/authtokens/<type>/<accessToken>/<otherId>, passing the stored session id as a query
 * parameter. setAuthToken runs the request on the client from HttpClientWrapper. Non-200 statuses
 * and transport errors become SetAuthTokenApiException, and the reply's "message" is parsed into a
 * SetAuthTokenResponse. A failed parse still returns a response, with no message set.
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
import aldevo.android.wicisandroid.remote.AldevoConnection;
import aldevo.android.wicisandroid.response.SetAuthTokenResponse;
import aldevo.android.wicisandroid.util.MyPreferences;

@Singleton
public class SetAuthTokenApi {

	@Inject private AldevoConnection connection;
	@Inject private RemotePortProvider remotePort;
	/**
	 * One message shared by the I/O and invalid-URI failures; it is public and static, so callers
	 * can compare an exception's message with it.
	 */
	static public String IO_ERROR = "Failed to connect please try again (13)";

	private AndroidHttpClient httpClient = HttpClientWrapper.getClient();
	private String TAG = "SetAuthTokenApi";

	/**
	 * Sets 60-second connect and read timeouts on the client's params.
	 */
	protected SetAuthTokenApi() {
		HttpParams httpParameters = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
		HttpConnectionParams.setSoTimeout(httpParameters, 60000);
	}

	public SetAuthTokenResponse setAuthToken(String type, String accessToken, String otherId) throws SetAuthTokenApiException {

		String resultStr = null;
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs
			.add(new BasicNameValuePair("sessionId", MyPreferences.getPref(AldevoApplication.getContext(), "session_id")));

			String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
			// Type, token and id go into the path as given; if the result is not a valid URI,
			// HttpPost throws IllegalArgumentException, which is reported as IO_ERROR.
			HttpPost httpPost = new HttpPost(remotePort.getApiUrl("users/authtokens/" + type
					+ "/" + accessToken + "/" + otherId + "?" + paramString));
			httpPost.setHeader(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpPost);

			HttpResponse httpResponse = httpClient.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				// Draining the error body releases the connection before the exception is thrown.
				EntityUtils.consume(httpResponse.getEntity());

				// Only 403 and 405 get their own messages; e.g. a 404 gives "Status code not
				// expected3: 404".
				if (httpResponse.getStatusLine().getStatusCode() == 403) {
					throw new SetAuthTokenApiException("Not logged in");
				} else if (httpResponse.getStatusLine().getStatusCode() == 405) {
					throw new SetAuthTokenApiException("Validation exception(4)");
				} else {
					throw new SetAuthTokenApiException("Status code not expected3: "
							+ httpResponse.getStatusLine().getStatusCode());
				}
			}

			HttpEntity entity = httpResponse.getEntity();
			InputStream is = AndroidHttpClient.getUngzippedContent(entity);
			byte[] data = ByteStreams.toByteArray(is);
			resultStr = new String(data);

		} catch (ClientProtocolException cpe) {
			Log.e(TAG, "Failed to fetch data", cpe);
			throw new SetAuthTokenApiException("ClientProtocolException");
		} catch (IOException ioe) {
			Log.e(TAG, "Failed to fetch data", ioe);
			throw new SetAuthTokenApiException(IO_ERROR);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Failed to fetch data", e);
			throw new SetAuthTokenApiException(IO_ERROR);
		} 

		return parseSetAuthTokenResponse(resultStr);
	}

	/**
	 * The response object is created before parsing and returned even if parsing fails, so a
	 * missing "message" leaves it unset rather than giving null.
	 */
	private SetAuthTokenResponse parseSetAuthTokenResponse(String resultStr) {

		SetAuthTokenResponse setAuthTokenResponse = new SetAuthTokenResponse();
		try {
			JSONObject js = new JSONObject(resultStr);
			final String message = js.getString("message");
			setAuthTokenResponse.setMessage(message);
		} catch (JSONException ex) {
			Log.e(TAG, "Failed to parse json", ex);
		}
		return setAuthTokenResponse;
	}

	public static class SetAuthTokenApiException extends Exception {
		public SetAuthTokenApiException(String message) {
			super(message);
		}
	}
}
