/*
 * Looks up one user's profile with an HTTP GET and maps the JSON reply into a
 * RetrieveUserResponse. getUserDetailsByName builds the URL from the RemotePortProvider base and
 * the stored session id, and runs it on the client from HttpClientWrapper. Failures become
 * RetrieveUserApiException, and the body text goes to parseUserData. The constructor sets that
 * client's timeouts.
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

import aldevo.android.wicisandroid.HttpClientWrapper;
import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.remote.RemotePortProvider;
import aldevo.android.wicisandroid.response.RetrieveUserResponse;
import aldevo.android.wicisandroid.util.MyPreferences;

@Singleton
public class RetrieveUserApi {

	/**
	 * Filled by field injection after the constructor has run, so only request methods may use it.
	 */
	@Inject private RemotePortProvider remotePort;
	
	private AndroidHttpClient httpClient = HttpClientWrapper.getClient();
	private String TAG = "RetrieveUserApi";
	
	/**
	 * 60000 ms gives both the connect and the socket read a 60-second limit, set on the client's
	 * params rather than per request.
	 */
	protected RetrieveUserApi() {
		HttpParams httpParameters = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
		HttpConnectionParams.setSoTimeout(httpParameters, 60000);
	}
	
	/**
	 * Fetches users/<username>?sessionId=<id>. Any status other than 200, and any transport or URI
	 * failure, becomes a RetrieveUserApiException. A 200 with unparsable JSON still returns a
	 * response.
	 */
	public RetrieveUserResponse getUserDetailsByName(String username) throws RetrieveUserApiException {
		String resultStr = null;
		try {
		
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("sessionId", MyPreferences.getPref(AldevoApplication.getContext(), "session_id")));
			
			// format URL-encodes the pair, so a stored id "a b" becomes "sessionId=a+b"; the
			// username is concatenated into the path as given.
			String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");		
			// If the combined string is not a valid URI, HttpGet throws IllegalArgumentException,
			// which ends up as the "(11_1)" error below.
			HttpGet httpGet = new HttpGet(remotePort.getApiUrl("users/"+username+"?" + paramString));
			Log.d(TAG,"RETRIEVEUSERDETAILS::>> httpPost = "+httpGet.toString());
			AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpGet);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			
			if( httpResponse.getStatusLine().getStatusCode() != 200) {
				// Draining the entity before throwing lets the client release the connection.
				EntityUtils.consume(httpResponse.getEntity());
				
				if( httpResponse.getStatusLine().getStatusCode() == 404) {
					throw new RetrieveUserApiException("User not found");
				} else if( httpResponse.getStatusLine().getStatusCode() == 405) {
					throw new RetrieveUserApiException("Validation exception(15)");
				} else {
					throw new RetrieveUserApiException("Status code not expected6: "+httpResponse.getStatusLine().getStatusCode());
				}			
			}
			
			HttpEntity entity = httpResponse.getEntity();
			InputStream is = AndroidHttpClient.getUngzippedContent(entity);
			byte[] data = ByteStreams.toByteArray(is);
			resultStr = new String(data);
			
		} catch( ClientProtocolException cpe) {
			Log.e(TAG, "Failed to fetch data", cpe);
			throw new RetrieveUserApiException("ClientProtocolException");
		} catch( IOException ioe) {
			Log.e(TAG, "Failed to fetch data", ioe);
			throw new RetrieveUserApiException("Failed to connect please try again (11)");
		} catch (IllegalArgumentException e){
			Log.e(TAG, "Failed to fetch data", e);
			throw new RetrieveUserApiException("Failed to connect please try again (11_1)");
		}
		
		// Reached only on status 200; parsing runs outside the try, so JSON problems never become
		// exceptions here.
		return parseUserData(resultStr);
	}
	
	/**
	 * getString throws on the first missing key and the catch keeps what was already set; e.g. a
	 * body with username and firstName but no lastName returns a response with only those two
	 * filled.
	 */
	private RetrieveUserResponse parseUserData(String resultStr) {
		
		RetrieveUserResponse retrieveUserResponse = new RetrieveUserResponse();
		try {
			JSONObject js = new JSONObject(resultStr);
			retrieveUserResponse.setUsername(js.getString("username"));
			retrieveUserResponse.setFirstName(js.getString("firstName"));
			retrieveUserResponse.setLastName(js.getString("lastName"));
			retrieveUserResponse.setEmail(js.getString("email"));
			if(js.getString("userStatus")!=null)
				retrieveUserResponse.setUserStatus(js.getString("userStatus"));
		} catch (JSONException ex) {
			Log.e(TAG, "Failed to parse json", ex);
		}
		return retrieveUserResponse;
	}
	
	public static class RetrieveUserApiException extends Exception {
		public RetrieveUserApiException(String message) {
			super(message);
		}
	}
}
