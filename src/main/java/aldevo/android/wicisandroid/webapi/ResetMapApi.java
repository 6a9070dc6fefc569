/*
 * Clears a patient's GPS breadcrumb trail on the server with a DELETE to
 * data/{guid}/gps/breadcrumbs, passing the session id as a URL-encoded query parameter. The JSON
 * reply is turned into a ResetMapResponse that carries its "message" string. Statuses 403, 404 and
 * 405 get fixed messages, and any other non-200 status or transport error also becomes a
 * ResetMapApiException.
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
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import trikita.log.Log;

import aldevo.android.wicisandroid.HttpClientWrapper;
import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.remote.RemotePortProvider;
import aldevo.android.wicisandroid.response.ResetMapResponse;
import aldevo.android.wicisandroid.util.MyPreferences;

@Singleton
public class ResetMapApi {

    @Inject
    private RemotePortProvider remotePort;

    private AndroidHttpClient httpClient;
    private String TAG = "ResetMapApi";

    /**
     * Sets 60-second connect and read timeouts on the client's params; remotePort is injected into
     * its field after construction.
     */
    protected ResetMapApi() {
        httpClient = HttpClientWrapper.getClient();
        HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60 * 1000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60 * 1000);
    }

    /**
     * Only status 200 yields a response; the body is read inside the try, so a read error becomes
     * the IOException case below.
     */
    public ResetMapResponse resetMap(String guid) throws ResetMapApiException {
        String resultStr;
        try {
            final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);


            // The "session_id" preference becomes the single sessionId parameter.
            nameValuePairs.add(new BasicNameValuePair("sessionId", MyPreferences.getPref(AldevoApplication.getContext(), "session_id")));
            // Formats the pairs as "sessionId=value" with UTF-8 percent-encoding, so characters
            // such as & or = in the value cannot split the query.
            String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");

            final HttpDelete httpDelete = new HttpDelete(remotePort.getApiUrl("data/"+guid+"/gps/breadcrumbs?"+paramString));

            AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpDelete);
            HttpResponse httpResponse = httpClient.execute(httpDelete);
            // Non-200 bodies are consumed so the connection is released before throwing below.
            if (httpResponse.getStatusLine().getStatusCode() != 200) EntityUtils.consume(httpResponse.getEntity());
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                InputStream is = AndroidHttpClient.getUngzippedContent(httpResponse.getEntity());
                byte[] data = ByteStreams.toByteArray(is);
                resultStr = new String(data);
                // Only the middle log prints the body; the first and third print the stream and
                // array objects' default string forms, not their contents.
                Log.d(TAG, " reset mpa data !!>> "+is);
                Log.d(TAG, " reset mpa data !!>> "+resultStr);
                Log.d(TAG, " reset mpa data !!>> "+data);

            }
            else if (httpResponse.getStatusLine().getStatusCode() == 403) {
                throw new ResetMapApiException("Access denied to patient");
            }
            else if (httpResponse.getStatusLine().getStatusCode() == 404) {
                throw new ResetMapApiException("Patient not found");
            }
            else if (httpResponse.getStatusLine().getStatusCode() == 405) {
                throw new ResetMapApiException("Guid is mandatory");
            }
            else {
                throw new ResetMapApiException("Status code not expected16: "+httpResponse.getStatusLine().getStatusCode());
            }
        } catch (ClientProtocolException cpe) {
            // ClientProtocolException is a subclass of IOException, so this clause must precede
            // the IOException one to be reached.
            Log.e(TAG, "Failed to fetch data", cpe);
            throw new ResetMapApiException("ClientProtocolException");
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to fetch data", ioe);
            throw new ResetMapApiException("Failed to connect please try again (5)");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to fetch data", e);
            throw new ResetMapApiException("Failed to connect please try again (5_1)");
        }
        // Parsing is outside the try, but parseResetMapResponse catches its own errors and never
        // throws.
        return parseResetMapResponse(resultStr);
    }

    /**
     * Always returns a non-null response: if the body is not JSON or lacks "message", the error is
     * logged and the response comes back with no message set.
     */
    private ResetMapResponse parseResetMapResponse(String resultStr) {
        ResetMapResponse resetMapResponse = new ResetMapResponse();
        try
        {
            JSONObject jsonObject = new JSONObject(resultStr);

            String message = jsonObject.getString("message");

            resetMapResponse.setMessage(message);
        }catch(Exception ex){
            Log.e(TAG, "Failed to parse json", ex);
        }
        return resetMapResponse;
    }

    /**
     * Static, so it can be thrown and caught without a ResetMapApi instance; the message carries
     * the status-specific text chosen in resetMap.
     */
    public static class ResetMapApiException extends Exception {
        public ResetMapApiException(String message) {
            super(message);
        }
    }
}
