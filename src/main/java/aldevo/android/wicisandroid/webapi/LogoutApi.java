/*
 * Logs the user out by POSTing to "users/logout" with the stored session id as a URL-encoded query
 * parameter. getLogout reads the ungzipped body as text before it looks at the status, so the body
 * is logged even for an error reply. After a 200, parseLogoutResponse pulls out the "message"
 * field. It uses 60-second connect and read timeouts.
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
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

import aldevo.android.wicisandroid.HttpClientWrapper;
import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.remote.RemotePortProvider;
import aldevo.android.wicisandroid.response.LogoutResponse;
import aldevo.android.wicisandroid.util.MyPreferences;

@Singleton
public class LogoutApi {
    private AndroidHttpClient httpClient;
    @Inject
    private RemotePortProvider remotePort;

    private String TAG = "LogoutApi";


    /**
     * Sets 60,000 ms as both the connect timeout and the socket read timeout on the client's
     * params.
     */
    protected LogoutApi() {
        httpClient = HttpClientWrapper.getClient();
        HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);
    }

    /**
     * Checked exception for each failure getLogout reports; only the message text is carried.
     */
    public static class LogoutApiException extends Exception {
        public LogoutApiException(String message) {
            super(message);
        }
    }

    public LogoutResponse getLogout() throws LogoutApiException {
        String resultStr = null;
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            // Session id comes from the "session_id" preference, the key the login flow writes.
            nameValuePairs.add(new BasicNameValuePair("sessionId", MyPreferences.getPref(AldevoApplication.getContext(), "session_id")));
            // Form-encodes the pair, e.g. a value "a b" becomes "sessionId=a+b", giving the path
            // "users/logout?sessionId=a+b".
            String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
            HttpPost httpPost = new HttpPost(remotePort.getApiUrl("users/logout?"+ paramString));
            AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpPost);
            // No cookie context is passed here, unlike login; the session id goes to the server
            // only in the query string.
            HttpResponse response = httpClient.execute(httpPost);

            // Get the response entity. If we have a gzipped response,
            // then it will be get the content from the gzipped response
            HttpEntity entity = response.getEntity();
            InputStream is = AndroidHttpClient.getUngzippedContent(entity);

            byte[] data = ByteStreams.toByteArray(is);
            resultStr = new String(data);

            Log.d(TAG,"logout ::>> data = " + resultStr);
            // Maps status 404 to "Not logged in" and 405 to a validation message; any other code
            // is appended to the message, e.g. 503 gives "Status code not expected25: 503".
            if (response.getStatusLine().getStatusCode() != 200) {
                if (response.getStatusLine().getStatusCode() == 404) {
                    throw new LogoutApiException("Not logged in");
                } else if (response.getStatusLine().getStatusCode() == 405) {
                    throw new LogoutApiException("Validation exception(8)");
                } else {
                    throw new LogoutApiException("Status code not expected25: " + response.getStatusLine().getStatusCode() );
                }

                }
        } catch (ClientProtocolException e) {
            // The LogoutApiException thrown in the try block is neither of these types, so it
            // reaches the caller unchanged.
            Log.e(TAG, "Failed to fetch data", e);
            throw new LogoutApiException("ClientProtocolException");
        } catch (IOException e) {
            Log.e(TAG, "Failed to fetch data", e);
            throw new LogoutApiException("Failed to connect please try again (16)");
        }
        return parseLogoutResponse(resultStr);
    }

    /**
     * Builds a LogoutResponse holding only the "message" field. A missing field or non-JSON body
     * is logged and yields a response with no message set.
     */
    private LogoutResponse parseLogoutResponse(String resultStr) {
        LogoutResponse logoutResponse = new LogoutResponse();
        try {
            JSONObject js = new JSONObject(resultStr);
            String message = js.getString("message");
            logoutResponse.setMessage(message);
        } catch (JSONException ex) {
            Log.e(TAG, "Failed to parse json", ex);
        }
        return logoutResponse;
    }
}
