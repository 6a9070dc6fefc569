/*
 * Reads and writes one patient's data record through the server's data/{guid}/patient endpoint,
 * passing the stored session id as a query parameter. getPatientData sends a GET for a guid the
 * caller supplies and maps the JSON reply to a PatientDataHolder. setPatientData takes the guid
 * from the current connection's token result, POSTs the serialized holder with the shared cookie
 * context and parses the reply as a SimpleResponse. Both treat only status 200 as success, give
 * 403 and 404 their own messages, and turn other statuses and transport errors into
 * GetPatientDataApiException.
 */
package aldevo.android.wicisandroid.webapi;

import android.net.http.AndroidHttpClient;

import com.google.common.io.ByteStreams;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import trikita.log.Log;

import aldevo.android.wicisandroid.HttpClientWrapper;
import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.remote.RemotePortProvider;
import aldevo.android.wicisandroid.remote.AldevoConnection;
import aldevo.android.wicisandroid.response.PatientDataHolder;
import aldevo.android.wicisandroid.response.SimpleResponse;
import aldevo.android.wicisandroid.util.MyPreferences;

@Singleton
public class PatientData {

    @Inject
    private Gson gson;
    @Inject
    private RemotePortProvider remotePort;
    private AndroidHttpClient httpClient;
    private String TAG = "PatientData";

    @javax.inject.Inject
    private AldevoConnection connection;

    /**
     * The constructor takes no arguments, so gson, remotePort and connection are injected into
     * fields only after it runs; here it only sets 60-second connect and read timeouts on the
     * client's params.
     */
    protected PatientData() {
        httpClient = HttpClientWrapper.getClient();
        HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60 * 1000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60 * 1000);
    }

    public PatientDataHolder getPatientData(String guid) throws GetPatientDataApiException {
        String resultStr;
        try {

            // The session id is concatenated into the URL as stored, without URL encoding.
            final HttpGet httpGet = new HttpGet(remotePort.getApiUrl("data/"+guid+"/patient?sessionId="+MyPreferences.getPref(AldevoApplication.getContext(), "session_id")));
            AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpGet);
            // Executed without the cookie context that setPatientData passes.
            HttpResponse httpResponse = httpClient.execute(httpGet);
            // Non-200 bodies are consumed first so the connection is released before one of the
            // exceptions below is thrown.
            if (httpResponse.getStatusLine().getStatusCode() != 200) EntityUtils.consume(httpResponse.getEntity());


            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                InputStream is = AndroidHttpClient.getUngzippedContent(httpResponse.getEntity());
                byte[] data = ByteStreams.toByteArray(is);
                resultStr = new String(data);
            }
            else if (httpResponse.getStatusLine().getStatusCode() == 403) {
                throw new GetPatientDataApiException("Access denied to patient");
            }
            else if (httpResponse.getStatusLine().getStatusCode() == 404) {
                throw new GetPatientDataApiException("Patient not found");
            }
            else {
                throw new GetPatientDataApiException("Status code not expected9: "+httpResponse.getStatusLine().getStatusCode());
            }
        } catch (ClientProtocolException cpe) {
            Log.e(TAG, "Failed to fetch data", cpe);
            throw new GetPatientDataApiException("ClientProtocolException");
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to fetch data", ioe);
            throw new GetPatientDataApiException("Failed to connect please try again (6)");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to fetch data", e);
            throw new GetPatientDataApiException("Failed to connect please try again (6_1)");
        }
        // Parsing happens outside the try, so a malformed body does not become one of the
        // exceptions above; parsePatientData returns null instead.
        return parsePatientData(resultStr);
    }

    /**
     * Any exception Gson raises, such as on malformed JSON, is printed and yields null, so callers
     * must handle a null holder.
     */
    private PatientDataHolder parsePatientData(String resultStr) {
        try {
            return gson.fromJson(resultStr, PatientDataHolder.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public SimpleResponse setPatientData(PatientDataHolder patientData) throws GetPatientDataApiException {

        // The guid is taken from the current connection's token result, not from the caller, so a
        // token must be present before this is called.
        final String guid = connection.getTokenResult().getGuid();
        String resultStr;
        try {
            final HttpPost httpPost = new HttpPost(remotePort.getApiUrl("data/"+guid+"/patient?sessionId="+ MyPreferences.getPref(AldevoApplication.getContext(), "session_id")));
            httpPost.setHeader(new BasicHeader("Content-Type", "application/json"));

            // The holder is serialized with the injected Gson and sent as UTF-8 bytes.
            String json = gson.toJson(patientData);
            httpPost.setEntity(new ByteArrayEntity(json.getBytes("UTF8")));

            AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpPost);
            HttpResponse httpResponse = httpClient.execute(httpPost, CookieHelper.getInstance().getCookieContext());
            // Same early consumption as in getPatientData, so the connection is freed before
            // throwing.
            if (httpResponse.getStatusLine().getStatusCode() != 200) EntityUtils.consume(httpResponse.getEntity());

            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                InputStream is = AndroidHttpClient.getUngzippedContent(httpResponse.getEntity());
                byte[] data = ByteStreams.toByteArray(is);
                resultStr = new String(data);
            }
            else if (httpResponse.getStatusLine().getStatusCode() == 403) {
                throw new GetPatientDataApiException("Access denied to patient");
            }
            else if (httpResponse.getStatusLine().getStatusCode() == 404) {
                throw new GetPatientDataApiException("Patient not found");
            }
            else {
                throw new GetPatientDataApiException("Status code not expected10: "+httpResponse.getStatusLine().getStatusCode());
            }
        } catch (ClientProtocolException cpe) {
            Log.e(TAG, "Failed to fetch data", cpe);
            throw new GetPatientDataApiException("ClientProtocolException");
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to fetch data", ioe);
            throw new GetPatientDataApiException("Failed to connect please try again (7)");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to fetch data", e);
            throw new GetPatientDataApiException("Failed to connect please try again (6_1)");
        }
        return parseSimpleResponse(resultStr);
    }

    /**
     * Uses a new default Gson rather than the injected instance; a malformed body throws from here
     * to the caller.
     */
    private SimpleResponse parseSimpleResponse(String resultStr) {
        return new Gson().fromJson(resultStr, SimpleResponse.class);
    }

    /**
     * Static, so it can be created and caught without a PatientData instance.
     */
    public static class GetPatientDataApiException extends Exception {
        public GetPatientDataApiException(String message) {
            super(message);
        }
    }
}
