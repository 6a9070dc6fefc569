/*
 * Asks the server to issue a weather token for a user. weatherToken POSTs with no body to
 * weather/{username}/token, with the session id from preferences as the sessionId query parameter.
 * It discards the reply body and reports failure only through WeatherTokenApiException.
 */
package aldevo.android.wicisandroid.webapi;

import android.net.http.AndroidHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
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
import aldevo.android.wicisandroid.response.SimpleResponse;
import aldevo.android.wicisandroid.util.MyPreferences;

@Singleton
public class WeatherTokenApi {

    public static class WeatherTokenApiException extends Exception {
        public WeatherTokenApiException(String message) {
            super(message);
        }
    }

    /**
     * This is injected after construction, so it is not available inside the constructor.
     */
    @Inject private RemotePortProvider remotePort;
    private AndroidHttpClient httpClient = HttpClientWrapper.getClient();
    private String TAG = "WeatherTokenApi";

    /**
     * The constructor sets 60000 ms connect and socket timeouts on the params of the client from
     * HttpClientWrapper.
     */
    protected WeatherTokenApi() {

        HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);
    }

    /**
     * Always returns null: the body is discarded, so callers learn only success (normal return)
     * or failure (exception).
     */
    public SimpleResponse weatherToken(String username) throws WeatherTokenApiException {

        try {

            List<NameValuePair> params = new ArrayList<NameValuePair>(1);
            params.add(new BasicNameValuePair("sessionId", MyPreferences.getPref(AldevoApplication.getContext(), "session_id")));
            // For example, a session value of "x=y" is encoded as "sessionId=x%3Dy".
            String encodedParams = URLEncodedUtils.format(params, "utf-8");

            // username goes into the path unencoded.
            HttpPost httpPost = new HttpPost(remotePort.getApiUrl("weather/" + username + "/token?" + encodedParams));

            Log.d(TAG, "weatherTokenAPI ::>> httpPost = "+httpPost.toString());

            AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpPost);
            HttpResponse response = httpClient.execute(httpPost);
            // The entity is consumed before the status check, so the connection is released on
            // both the success path and the throwing path.
            EntityUtils.consume(response.getEntity());

            if(response.getStatusLine().getStatusCode()==200) { //SUCCESS


            } else {
                // Every non-200 status, including other 2xx codes, becomes an exception that
                // includes the numeric code, for example "Error getting weather (404)".
                throw new WeatherTokenApiException("Error getting weather (" + response.getStatusLine().getStatusCode() + ")");
            }

        } catch (ClientProtocolException cpe) {
            Log.e(TAG, "Failed to fetch data", cpe);
            throw new WeatherTokenApiException("ClientProtocolException");
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to fetch data", ioe);
            throw new WeatherTokenApiException("Failed to get weather due to poor connection.  Please try again later.");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to fetch data", e);
            throw new WeatherTokenApiException("Failed to get weather due to poor connection.  Please try again later.");
        }

        return null;

    }

    private SimpleResponse parseWeatherToken(String resultStr) {
        SimpleResponse simpleResponse = new SimpleResponse();
        try {
            String message = new JSONObject(resultStr).getString("message");
            simpleResponse.setMessage(message);
        } catch (JSONException ex) {
            Log.e(TAG, "Failed to parse json",ex);
        }
        return simpleResponse;
    }
}
