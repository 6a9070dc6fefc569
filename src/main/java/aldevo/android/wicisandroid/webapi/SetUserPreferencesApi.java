/*
 * Saves a user's profile fields with a PUT to users/<username>/preferences, sending them as a JSON
 * body and the stored session id as a query parameter. setUserPreferences builds the JSON and runs
 * the request on the client from HttpClientWrapper. Non-200 statuses and transport errors become
 * SetUserPreferencesApiException, and the reply's "message" is parsed into a
 * SetUserPreferencesResponse. A 200 reply that fails to parse still returns a response, with no
 * message set.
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
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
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
import aldevo.android.wicisandroid.response.SetUserPreferencesResponse;
import aldevo.android.wicisandroid.util.MyPreferences;

@Singleton
public class SetUserPreferencesApi {

	@Inject private RemotePortProvider remotePort;
	
	private AndroidHttpClient httpClient = HttpClientWrapper.getClient();
	private String TAG = "SetUserPreferencesApi";
	
	/**
	 * Sets 60-second connect and read timeouts on the client's params.
	 */
	protected SetUserPreferencesApi() {
		HttpParams httpParameters = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
		HttpConnectionParams.setSoTimeout(httpParameters, 60000);
	}
	
	public SetUserPreferencesResponse setUserPreferences(String username, String firstName, String lastName, String email, String userStatus) throws SetUserPreferencesApiException {
		String resultStr = null;
		try {
			
			// org.json's put with a null value removes the key, so a null argument is left out of
			// the body rather than sent as a JSON null.
			JSONObject jsonObject = new JSONObject();
			try{
				jsonObject.put("username", username);
				jsonObject.put("firstName", firstName);
				jsonObject.put("lastName", lastName);
				jsonObject.put("email", email);
				jsonObject.put("userStatus", userStatus);
			}catch(Exception e){
				e.printStackTrace();
			}
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("sessionId", MyPreferences.getPref(AldevoApplication.getContext(), "session_id")));
			
			String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");		
			// The username appears twice: in this path and in the body's "username" key.
			HttpPut httpPut = new HttpPut(remotePort.getApiUrl("users/"+username+"/preferences?" + paramString));
			
			httpPut.setHeader( new BasicHeader( HTTP.CONTENT_TYPE, "application/json" ));
			// getBytes("UTF8") can throw UnsupportedEncodingException, an IOException, which maps
			// to the "(26)" message below.
			httpPut.setEntity( new ByteArrayEntity(jsonObject.toString().getBytes("UTF8")) );
			
			Log.d(TAG,"UPDATEUSER ::>> httpPost = "+httpPut.toString());
			AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpPut);
			HttpResponse httpResponse = httpClient.execute(httpPut);
			
			if( httpResponse.getStatusLine().getStatusCode() != 200) {
				// Draining the error body releases the connection before the exception is thrown.
				EntityUtils.consume(httpResponse.getEntity());
				
				// 403, 404 and 405 get their own messages; any other code is reported, e.g. a 502
				// gives "Status code not expected18: 502".
				if( httpResponse.getStatusLine().getStatusCode() == 403) {
					throw new SetUserPreferencesApiException("Invalid request");
				} else if( httpResponse.getStatusLine().getStatusCode() == 404) {
					throw new SetUserPreferencesApiException("User not found");
				} else if( httpResponse.getStatusLine().getStatusCode() == 405) {
					throw new SetUserPreferencesApiException("Validation exception(6)");
				} else {
					throw new SetUserPreferencesApiException("Status code not expected18: "+httpResponse.getStatusLine().getStatusCode());
				}			
			}
			
			HttpEntity entity = httpResponse.getEntity();
			InputStream is = AndroidHttpClient.getUngzippedContent(entity);
			byte[] data = ByteStreams.toByteArray(is);
			resultStr = new String(data);
			Log.d(TAG,"updateUser ::>> data = "+resultStr);
			
		} catch( ClientProtocolException cpe) {
			Log.e(TAG, "Failed to fetch data", cpe);
			throw new SetUserPreferencesApiException("ClientProtocolException");
		} catch( IOException ioe) {
			Log.e(TAG, "Failed to fetch data", ioe);
			throw new SetUserPreferencesApiException("Failed to connect please try again (26)");
		} catch (IllegalArgumentException e){
			// Reached when the built string is not a valid URI; this catch does not log.
			throw new SetUserPreferencesApiException("I/O Error set user preferences.");
		}
		
		return parseSetUserPreferencesResponse(resultStr);
	}
	
	/**
	 * The response object is created before parsing and kept on a JSON error, so callers get a
	 * response without a message rather than null.
	 */
	private SetUserPreferencesResponse parseSetUserPreferencesResponse(String resultStr) {
		
		SetUserPreferencesResponse setUserPreferencesResponse = new SetUserPreferencesResponse();
		try {
			JSONObject js = new JSONObject(resultStr);
			final String message = js.getString("message");
			setUserPreferencesResponse.setMessage(message);
		} catch (JSONException ex) {
			Log.e(TAG, "Failed to parse json", ex);
		}
		return setUserPreferencesResponse;
	}
	
	/**
	 * Carries only a message for the user; the underlying cause is logged where it is caught, not
	 * chained.
	 */
	public static class SetUserPreferencesApiException extends Exception {
		public SetUserPreferencesApiException(String message) {
			super(message);
		}
	}
}
