/*
 * Sends one empty POST naming the user and returns the server's SimpleResponse. Non-200 statuses
 * and network or URL errors become a ForgotPasswordApiException whose message is meant for the
 * caller, with the cause only logged. A 200 reply whose body cannot be parsed still counts as
 * success. The call blocks for up to the timeouts set in the constructor.
 */
package aldevo.android.wicisandroid.webapi;

import android.net.http.AndroidHttpClient;

import com.google.common.io.ByteStreams;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import trikita.log.Log;

import aldevo.android.wicisandroid.HttpClientWrapper;
import aldevo.android.wicisandroid.remote.RemotePortProvider;
import aldevo.android.wicisandroid.response.SimpleResponse;

/**
 * Asks the server to mail a new password to the user's address. No session is needed.
 */
@Singleton
public class ForgotPasswordApi {

    private AndroidHttpClient httpClient = HttpClientWrapper.getClient();
    private String TAG = "ForgotPasswordApi";

    public static class ForgotPasswordApiException extends Exception {
        public ForgotPasswordApiException(String message) { super(message); }
    }

    @Inject private RemotePortProvider remotePort;
    /**
     * These fields are injected after construction, so the constructor must not touch remotePort
     * or gson.
     */
    @Inject private Gson gson;

    protected ForgotPasswordApi() {
        HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
        // 60000 ms each for connecting and for waiting on data.
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);
    }

    /**
     * POSTs users/{username}/forgotPassword. 404 means no such user, 405 a validation error.
     */
    public SimpleResponse forgotPassword(String username) throws ForgotPasswordApiException {
        String resultStr;
        try {
            HttpPost httpPost = new HttpPost(remotePort.getApiUrl("users/" + URLEncoder.encode(username, "utf-8") + "/forgotPassword"));
            AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpPost);
            HttpResponse httpResponse = httpClient.execute(httpPost);
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                // The body of a failed reply is consumed so the connection is released before the
                // exception is thrown.
                EntityUtils.consume(httpResponse.getEntity());
                if (httpResponse.getStatusLine().getStatusCode() == 404) {
                    throw new ForgotPasswordApiException("User not found");
                } else if (httpResponse.getStatusLine().getStatusCode() == 405) {
                    throw new ForgotPasswordApiException("Validation exception(30)");
                } else {
                    throw new ForgotPasswordApiException("Status code not expected30: " + httpResponse.getStatusLine().getStatusCode());
                }
            }
            // Gzip is undone only when the server applied it, and the bytes are decoded with the
            // platform default charset.
            InputStream is = AndroidHttpClient.getUngzippedContent(httpResponse.getEntity());
            resultStr = new String(ByteStreams.toByteArray(is));
        } catch (ClientProtocolException cpe) {
            // Caught before IOException because it is a subclass of it; this order keeps its
            // distinct message.
            Log.e(TAG, "Failed to fetch data", cpe);
            throw new ForgotPasswordApiException("ClientProtocolException");
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to fetch data", ioe);
            throw new ForgotPasswordApiException("Failed to connect please try again (30)");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to fetch data", e);
            throw new ForgotPasswordApiException("Failed to connect please try again (30_1)");
        }
        try {
            return gson.fromJson(resultStr, SimpleResponse.class);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to parse json", ex);
            // Unlike the status checks, a parse failure does not throw: the caller gets a response
            // whose message is null.
            return new SimpleResponse();
        }
    }
}
