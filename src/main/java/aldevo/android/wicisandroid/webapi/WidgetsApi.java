/*
 * Fetches the widget list from the server and parses the JSON reply into a WidgetsResponse.
 * getWidgetsList sends the stored session id in the query of a GET, using the client that the
 * constructor gives one-minute timeouts. A non-200 status, a transport error, a bad URL or an
 * unparsable body becomes a WidgetsApiException with a displayable message. The URL provider and
 * Gson are set by field injection, so an instance needs to come from the injector.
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
import aldevo.android.wicisandroid.response.WidgetsResponse;
import aldevo.android.wicisandroid.util.MyPreferences;

/**
 * Fetches the widgets that belong to no device, offered when a dashboard is set up.
 */
@Singleton
public class WidgetsApi {

    /**
     * The constructor changes the timeouts on this client object's own params, so they hold for
     * every request sent through it.
     */
    private AndroidHttpClient httpClient = HttpClientWrapper.getClient();
    private String TAG = "WidgetsApi";

    /**
     * Every status, transport and parse failure of getWidgetsList reaches the caller as this
     * checked type, carrying a message meant to be shown.
     */
    public static class WidgetsApiException extends Exception {
        public WidgetsApiException(String message) { super(message); }
    }

    @Inject private RemotePortProvider remotePort;
    @Inject private Gson gson;

    /**
     * Both values are in milliseconds: a connect or a read that makes no progress for 60 seconds
     * ends in an IOException subclass.
     */
    protected WidgetsApi() {
        HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);
    }

    /**
     * GETs widgets. The list is open, since sign-up asks for it before the account exists.
     */
    public WidgetsResponse getWidgetsList() throws WidgetsApiException {
        String resultStr;
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>(1);
            // The value stored under session_id in the app's preferences is read on each call, so
            // a newer login takes effect at once; the value is percent-encoded into the query.
            params.add(new BasicNameValuePair("sessionId", MyPreferences.getPref(AldevoApplication.getContext(), "session_id")));
            HttpGet httpGet = new HttpGet(remotePort.getApiUrl("widgets?" + URLEncodedUtils.format(params, "utf-8")));
            AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpGet);
            HttpResponse response = httpClient.execute(httpGet);
            // The body is drained before any error is thrown, so a rejected request still frees
            // its connection.
            if (response.getStatusLine().getStatusCode() != 200) {
                EntityUtils.consume(response.getEntity());
                // A 404 is reported as not logged in and a 405 as a validation error; any other
                // code is put into the message.
                if (response.getStatusLine().getStatusCode() == 404) {
                    throw new WidgetsApiException("Not logged in");
                } else if (response.getStatusLine().getStatusCode() == 405) {
                    throw new WidgetsApiException("Validation exception(31)");
                } else {
                    throw new WidgetsApiException("Status code not expected31: " + response.getStatusLine().getStatusCode());
                }
            }
            InputStream inputStream = AndroidHttpClient.getUngzippedContent(response.getEntity());
            resultStr = new String(ByteStreams.toByteArray(inputStream));
        } catch (ClientProtocolException cpe) {
            Log.e(TAG, "Failed to fetch data", cpe);
            throw new WidgetsApiException("ClientProtocolException");
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to fetch data", ioe);
            throw new WidgetsApiException("Failed to connect please try again (31)");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to fetch data", e);
            throw new WidgetsApiException("Failed to connect please try again (31_1)");
        }
        // A malformed reply body is reported apart from connection failures; an empty body makes
        // Gson return null rather than throw.
        try {
            return gson.fromJson(resultStr, WidgetsResponse.class);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to parse json", ex);
            throw new WidgetsApiException("Unexpected reply from the server (31)");
        }
    }
}
