/*
 * Fetches the list of Android wearable devices for the current session. getWearablesList sends a
 * GET to devices, with deviceTypes=ANDROID and the session id from preferences as query
 * parameters. On 200 it keeps the body text; on any other status it discards the body and throws.
 * parseDevicesList maps that text onto a WearablesResponse with the injected Gson.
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

import trikita.log.Log;

import aldevo.android.wicisandroid.HttpClientWrapper;
import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.remote.RemotePortProvider;
import aldevo.android.wicisandroid.response.WearablesResponse;
import aldevo.android.wicisandroid.util.MyPreferences;

@Singleton
public class WearablesApi {

    private AndroidHttpClient httpClient = HttpClientWrapper.getClient();
    private String TAG = "WearablesApi";

    public static class WearablesApiException extends Exception {
        public WearablesApiException(String message) { super(message); }
    }

    @Inject private RemotePortProvider remotePort;
    /**
     * Both injected fields are set after construction and are used only by the methods below.
     */
    @Inject private Gson gson;

    /**
     * The constructor sets 60-second connect and read timeouts on the params of the client from
     * HttpClientWrapper.
     */
    protected WearablesApi() {
        HttpParams httpParameters = httpClient.getParams();

        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);

    }

    public WearablesResponse getWearablesList() throws WearablesApiException {

        String resultStr=null;

        try {

            List<NameValuePair> params = new ArrayList<NameValuePair>(2);
            params.add(new BasicNameValuePair("deviceTypes", "ANDROID"));
            params.add(new BasicNameValuePair("sessionId", MyPreferences.getPref(AldevoApplication.getContext(), "session_id")));
            // The two pairs are joined in insertion order, giving
            // "deviceTypes=ANDROID&sessionId=<encoded value>".
            String encodedParams = URLEncodedUtils.format(params, "utf-8");

            HttpGet httpGet = new HttpGet(remotePort.getApiUrl("devices?" + encodedParams));

            AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpGet);
            HttpResponse response = httpClient.execute(httpGet);


            // The body is read only for 200; other statuses consume it and throw.
            if(response.getStatusLine().getStatusCode()==200) {

                InputStream inputStream = AndroidHttpClient.getUngzippedContent(response.getEntity());
                byte[] responseAsBytes = ByteStreams.toByteArray(inputStream);

                resultStr = new String(responseAsBytes);
                Log.d(TAG, "wearables ::>> data = " + resultStr);

            } else {
                // The entity is consumed before throwing so the connection is freed without
                // reading a body that would be ignored.
                EntityUtils.consume(response.getEntity());
                if(response.getStatusLine().getStatusCode()==404) {
                    throw new WearablesApiException("Not logged in");
                } else if(response.getStatusLine().getStatusCode()==405) {
                    throw new WearablesApiException("Validation exception(2)");
                } else {
                    throw new WearablesApiException("Status code not expected24: "+response.getStatusLine().getStatusCode());
                }
            }

        } catch (ClientProtocolException cpe) {
            Log.e(TAG, "Failed to fetch data", cpe);
            throw new WearablesApiException("ClientProtocolException");
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to fetch data", ioe);
            throw new WearablesApiException("Failed to connect please try again (15)");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to fetch data", e);
            throw new WearablesApiException("Failed to connect please try again (15_1)");
        }

        // Only the 200 path reaches here, so resultStr has been set.
        return parseDevicesList(resultStr);

    }

    /**
     * A parse failure is logged and returns the fresh, empty WearablesResponse made first. Gson
     * returns null for an empty body, though, so in that case the result is null.
     */
    private WearablesResponse parseDevicesList(String resultStr) {
        WearablesResponse wearablesResponse = new WearablesResponse();
        try {
            wearablesResponse = gson.fromJson(resultStr, WearablesResponse.class);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to parse json",ex);
        }
        return wearablesResponse;
    }
}
