/*
 * Sends one GET with the stored session id and turns the reply into a DeviceAssociationResponse.
 * Every failure, whether an unexpected status, a network or URL error or an unreadable body,
 * leaves as a DeviceAssociationApiException whose message is what the caller can show; the
 * underlying cause is only logged. The call blocks for up to the timeouts set in the constructor.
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
import aldevo.android.wicisandroid.remote.model.DeviceAssociationResponse;
import aldevo.android.wicisandroid.util.MyPreferences;

/**
 * Fetches the device associated with the session's user: the patient's guid and the device token.
 */
@Singleton
public class DeviceAssociationApi {

    private AndroidHttpClient httpClient = HttpClientWrapper.getClient();
    private String TAG = "DeviceAssociationApi";

    public static class DeviceAssociationApiException extends Exception {
        public DeviceAssociationApiException(String message) { super(message); }
    }

    /**
     * These fields are injected after construction, so the constructor must not use remotePort or
     * gson.
     */
    @Inject private RemotePortProvider remotePort;
    @Inject private Gson gson;

    protected DeviceAssociationApi() {
        HttpParams httpParameters = httpClient.getParams();
        // 60000 ms gives up to 60 s to connect and up to 60 s of silence while reading.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);
    }

    /**
     * GETs devices/association. 403 means the session is not logged in, 404 that the user has no device yet.
     */
    public DeviceAssociationResponse getDeviceAssociationList() throws DeviceAssociationApiException {
        String resultStr;
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>(1);
            // getPref returns "" for a missing session id, so the request still goes out with an
            // empty sessionId.
            params.add(new BasicNameValuePair("sessionId", MyPreferences.getPref(AldevoApplication.getContext(), "session_id")));
            // format form-encodes the value, so a session id "a b" becomes sessionId=a+b.
            HttpGet httpGet = new HttpGet(remotePort.getApiUrl("devices/association?" + URLEncodedUtils.format(params, "utf-8")));
            AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpGet);
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() != 200) {
                // Consuming the unused body before throwing releases the connection for later
                // requests.
                EntityUtils.consume(response.getEntity());
                if (response.getStatusLine().getStatusCode() == 403) {
                    throw new DeviceAssociationApiException("Not logged in");
                } else if (response.getStatusLine().getStatusCode() == 404) {
                    throw new DeviceAssociationApiException("No device associated");
                } else if (response.getStatusLine().getStatusCode() == 405) {
                    throw new DeviceAssociationApiException("Validation exception(32)");
                } else {
                    throw new DeviceAssociationApiException("Status code not expected32: " + response.getStatusLine().getStatusCode());
                }
            }
            // getUngzippedContent undoes gzip only when the server applied it, matching the
            // Accept-Encoding added above; the bytes are then decoded with the platform's default
            // charset.
            InputStream inputStream = AndroidHttpClient.getUngzippedContent(response.getEntity());
            resultStr = new String(ByteStreams.toByteArray(inputStream));
        } catch (ClientProtocolException cpe) {
            Log.e(TAG, "Failed to fetch data", cpe);
            throw new DeviceAssociationApiException("ClientProtocolException");
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to fetch data", ioe);
            throw new DeviceAssociationApiException("Failed to connect please try again (32)");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to fetch data", e);
            throw new DeviceAssociationApiException("Failed to connect please try again (32_1)");
        }
        try {
            // JSON of the wrong shape throws here and is reported as an unexpected reply rather
            // than returned.
            return gson.fromJson(resultStr, DeviceAssociationResponse.class);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to parse json", ex);
            throw new DeviceAssociationApiException("Unexpected reply from the server (32)");
        }
    }
}
