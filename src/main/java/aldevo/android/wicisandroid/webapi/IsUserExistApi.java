/*
 * Fetches, through a GET to users/authtokens/{type}/{provider}/discover, the username linked to an
 * auth-token type and provider ID. The stored session ID is sent as a query parameter.
 * checkIsUserExist builds the URL through the injected RemotePortProvider, turns non-200 statuses
 * and transport errors into IsUserExistApiException, and passes the body to
 * parseIsUserExistResponse, which picks out the aldevoUsername field.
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
import aldevo.android.wicisandroid.remote.AldevoConnection;
import aldevo.android.wicisandroid.response.IsUserExistResponse;
import aldevo.android.wicisandroid.util.MyPreferences;

/**
 * A single injected instance sets the timeouts once in its constructor.
 */
@Singleton
public class IsUserExistApi {

    private AndroidHttpClient httpClient = HttpClientWrapper.getClient();
    private String TAG = "IsUserExistApi";

    @Inject
    private RemotePortProvider remotePort;

    @Inject
    private AldevoConnection connection;

    /**
     * Sets 60000 ms connection and socket timeouts; a timeout surfaces as an IOException and is
     * reported as IO_ERROR.
     */
    protected IsUserExistApi() {
        HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);
    }

    /**
     * Message for I/O and illegal-argument failures; public, static and not final.
     */
    public static String IO_ERROR = "Failed to connect please try again (4)";

    /**
     * authTokenType and providerId become path segments of the request URL, so they must be valid
     * there. A string that makes the URI malformed causes HttpGet to throw
     * IllegalArgumentException, which is reported as IO_ERROR.
     */
    public IsUserExistResponse checkIsUserExist(String authTokenType, String providerId) throws IsUserExistApiException {
        String resultStr;
        try {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            // The session ID is read from preferences under "session_id" and form-encoded as
            // UTF-8; for example, a value "a b" becomes "sessionId=a+b".
            nameValuePairs.add(new BasicNameValuePair("sessionId", MyPreferences.getPref(AldevoApplication.getContext(), "session_id")));
            String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");

            HttpGet httpGet = new HttpGet(remotePort.getApiUrl("users/authtokens/" + authTokenType +
                    "/" + providerId + "/discover" +
                    "?" +  paramString));

            AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpGet);
            HttpResponse httpResponse = httpClient.execute(httpGet);

            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                // The error body is consumed before throwing so the underlying connection can be
                // released for reuse.
                EntityUtils.consume(httpResponse.getEntity());
                // For example, 404 gives "User not found", 405 gives "Validation exception(14)"
                // and 500 gives "Status code not expected8: 500".
                if (httpResponse.getStatusLine().getStatusCode() == 404) {
                    Log.d(TAG, "IN exist 404");
                    throw new IsUserExistApiException("User not found");
                } else if (httpResponse.getStatusLine().getStatusCode() == 405) {
                    throw new IsUserExistApiException("Validation exception(14)");
                } else {
                    throw new IsUserExistApiException("Status code not expected8: " + httpResponse.getStatusLine().getStatusCode());
                }
            }

            InputStream is = AndroidHttpClient.getUngzippedContent(httpResponse.getEntity());
            byte[] data = ByteStreams.toByteArray(is);
            // The bytes are decoded with the platform default charset.
            resultStr = new String(data);

        } catch (ClientProtocolException cpe) {
            Log.e(TAG, "Failed to fetch data", cpe);
            throw new IsUserExistApiException("ClientProtocolException");
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to fetch data", ioe);
            throw new IsUserExistApiException(IO_ERROR);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to fetch data", e);
            throw new IsUserExistApiException(IO_ERROR);
        }
        // Parsing runs after the try, so its outcome never becomes an IsUserExistApiException.
        return parseIsUserExistResponse(resultStr);
    }

    /**
     * Never returns null. Invalid JSON or a missing "aldevoUsername" is logged, and the returned
     * object keeps its username unset.
     */
    private IsUserExistResponse parseIsUserExistResponse(String resultStr) {

        IsUserExistResponse isUserExistResponse = new IsUserExistResponse();

        try {

            JSONObject js = new JSONObject(resultStr);
            String aldevoUsername = js.getString("aldevoUsername");

            isUserExistResponse.setAldevoUsername(aldevoUsername);

        } catch (JSONException ex) {
            Log.e(TAG, "Failed to parse json", ex);
        }
        return isUserExistResponse;
    }


    /**
     * Checked exception carrying only a message; the original cause is kept only in the log.
     */
    public static class IsUserExistApiException extends Exception {
        public IsUserExistApiException(String message) {
            super(message);
        }
    }
}
