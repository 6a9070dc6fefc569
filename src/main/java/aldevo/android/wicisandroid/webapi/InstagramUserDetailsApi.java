/*
 * Asks the server which Instagram user an access token belongs to and parses the JSON reply into
 * an InstagramResponse. getUserDetails sends the token as a form-encoded query parameter in a GET,
 * using the client whose timeouts the constructor sets. It maps a bad status, a transport error, a
 * bad URL or an unparsable body to InstagramUserDetailsApiException. The URL provider and Gson are
 * field-injected, so only instances made by the injector have them.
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
import aldevo.android.wicisandroid.remote.RemotePortProvider;
import aldevo.android.wicisandroid.response.InstagramResponse;

/**
 * Fetches the Instagram user that an Instagram access token belongs to, through the server.
 */
@Singleton
public class InstagramUserDetailsApi {

    private AndroidHttpClient httpClient = HttpClientWrapper.getClient();
    private String TAG = "InstagramUserDetailsApi";

    /**
     * A checked exception whose message is meant for display; status, transport and parse failures
     * of getUserDetails all arrive as this one type.
     */
    public static class InstagramUserDetailsApiException extends Exception {
        public InstagramUserDetailsApiException(String message) { super(message); }
    }

    @Inject private RemotePortProvider remotePort;
    @Inject private Gson gson;

    /**
     * Both timeouts are in milliseconds, so a connect or read that stalls for one minute fails
     * with an IOException subclass and gets the retry message below.
     */
    protected InstagramUserDetailsApi() {
        HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);
    }

    /**
     * GETs social/instagram/user. 400 means the server does not accept the token.
     */
    public InstagramResponse getUserDetails(String accessToken) throws InstagramUserDetailsApiException {
        String resultStr;
        try {
            // URLEncodedUtils.format percent-encodes the value, so a token holding & or = cannot
            // split the query; for example the token a=b is sent as access_token=a%3Db.
            List<NameValuePair> params = new ArrayList<NameValuePair>(1);
            params.add(new BasicNameValuePair("access_token", accessToken));
            HttpGet httpGet = new HttpGet(remotePort.getApiUrl("social/instagram/user?" + URLEncodedUtils.format(params, "utf-8")));
            // Asks for gzip; getUngzippedContent later unwraps the body only when the reply really
            // is gzipped, so plain replies are read too.
            AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpGet);
            HttpResponse response = httpClient.execute(httpGet);
            // Any status but 200 fails, and the entity is consumed first so the connection goes
            // back to the client before the exception leaves.
            if (response.getStatusLine().getStatusCode() != 200) {
                EntityUtils.consume(response.getEntity());
                if (response.getStatusLine().getStatusCode() == 400) {
                    throw new InstagramUserDetailsApiException("Invalid Instagram token");
                } else if (response.getStatusLine().getStatusCode() == 405) {
                    throw new InstagramUserDetailsApiException("Validation exception(33)");
                } else {
                    throw new InstagramUserDetailsApiException("Status code not expected33: " + response.getStatusLine().getStatusCode());
                }
            }
            InputStream inputStream = AndroidHttpClient.getUngzippedContent(response.getEntity());
            resultStr = new String(ByteStreams.toByteArray(inputStream));
        } catch (ClientProtocolException cpe) {
            Log.e(TAG, "Failed to fetch data", cpe);
            throw new InstagramUserDetailsApiException("ClientProtocolException");
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to fetch data", ioe);
            throw new InstagramUserDetailsApiException("Failed to connect please try again (33)");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to fetch data", e);
            throw new InstagramUserDetailsApiException("Failed to connect please try again (33_1)");
        }
        // Parsing is outside the first try, so a malformed body reads as an unexpected reply
        // rather than a connection failure; for an empty body Gson returns null instead of
        // throwing.
        try {
            return gson.fromJson(resultStr, InstagramResponse.class);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to parse json", ex);
            throw new InstagramUserDetailsApiException("Unexpected reply from the server (33)");
        }
    }
}
