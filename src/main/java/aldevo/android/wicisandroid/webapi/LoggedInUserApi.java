/*
 * Fetches the signed-in user's profile with a GET to users/loggedIn, passing the session ID stored
 * in preferences as a query parameter. getLoggedInUserDetails maps a 403 to "Not logged in", other
 * non-200 statuses and transport failures to LoggedInUserApiException, and hands a successful body
 * to parseUserData. parseUserData copies username, name, email and status fields from the JSON
 * into a LoggedInUserResponse.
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
import aldevo.android.wicisandroid.response.LoggedInUserResponse;
import aldevo.android.wicisandroid.util.MyPreferences;

@Singleton
public class LoggedInUserApi {

    private AndroidHttpClient httpClient = HttpClientWrapper.getClient();

    @Inject
    private RemotePortProvider remotePort;

    private String TAG = "LoggedInUserApi";

    /**
     * Sets 60000 ms connection and socket timeouts; a timeout surfaces as an IOException and gives
     * "Failed to connect please try again (1)".
     */
    protected LoggedInUserApi() {
        HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);
    }

    public LoggedInUserResponse getLoggedInUserDetails() throws LoggedInUserApiException {
        String resultStr;
        try {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            // The session ID from preferences key "session_id" is form-encoded as UTF-8, so a
            // value "a b" is sent as sessionId=a+b.
            nameValuePairs.add(new BasicNameValuePair("sessionId", MyPreferences.getPref(AldevoApplication.getContext(), "session_id")));
            String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");

            HttpGet httpGet = new HttpGet(remotePort.getApiUrl("users/loggedIn?" + paramString));
            // Logs the request line, which includes the session ID query parameter.
            Log.d(TAG, "LOGGEDIN::>> httpPost = " + httpGet.toString());

            AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpGet);
            HttpResponse httpResponse = httpClient.execute(httpGet);

            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                // The error body is consumed before throwing so the connection can be released.
                EntityUtils.consume(httpResponse.getEntity());
                // For example, 403 gives "Not logged in", 405 gives "Validation exception(1)" and
                // 502 gives "Status code not expected20: 502".
                if (httpResponse.getStatusLine().getStatusCode() == 403) {
                    throw new LoggedInUserApiException("Not logged in");
                } else if (httpResponse.getStatusLine().getStatusCode() == 405) {
                    throw new LoggedInUserApiException("Validation exception(1)");
                } else {
                    throw new LoggedInUserApiException("Status code not expected20: " + httpResponse.getStatusLine().getStatusCode());
                }
            }

            InputStream is = AndroidHttpClient.getUngzippedContent(httpResponse.getEntity());
            byte[] data = ByteStreams.toByteArray(is);
            resultStr = new String(data);


        } catch (ClientProtocolException cpe) {
            Log.e(TAG, "Failed to fetch data", cpe);
            throw new LoggedInUserApiException("ClientProtocolException");
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to fetch data", ioe);
            throw new LoggedInUserApiException("Failed to connect please try again (1)");
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException, such as HttpGet rejecting a malformed URL, is not
            // logged and gets its own message.
            throw new LoggedInUserApiException("Invalid http request, check your network.");
        }
        // Parsing runs after the try, so a parse problem never becomes a LoggedInUserApiException.
        return parseUserData(resultStr);

    }

    /**
     * Always returns an object. A JSON error is logged, and whatever fields were set before it
     * keep their values.
     */
    private LoggedInUserResponse parseUserData(String resultStr) {
        LoggedInUserResponse loggedInUserResponse = new LoggedInUserResponse();
        try {
            JSONObject js = new JSONObject(resultStr);


                // Each getString throws JSONException when its key is missing, which skips the
                // remaining setters. For example, JSON without "email" returns an object with
                // username, firstName and lastName set, and email and userStatus unset.
                loggedInUserResponse.setUsername(js.getString("username"));
                loggedInUserResponse.setFirstName(js.getString("firstName"));
                loggedInUserResponse.setLastName(js.getString("lastName"));
                loggedInUserResponse.setEmail(js.getString("email"));
            // userStatus is read last, so its absence leaves the four fields above already set.
            if ((js.getString("userStatus")) != null ) {
                loggedInUserResponse.setUserStatus(js.getString("userStatus"));
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Failed to parse json", ex);
        }
        return loggedInUserResponse;
    }

    /**
     * Checked exception carrying only a message; protocol and I/O causes are logged and not
     * attached.
     */
    public static class LoggedInUserApiException extends Exception {
        public LoggedInUserApiException(String message) {
            super(message);
        }
    }
}
