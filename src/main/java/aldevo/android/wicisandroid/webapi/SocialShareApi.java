/*
 * Posts a message to social networks through the server. A caller gets a SocialShareRequest from
 * newRequest, fills it with chained setters and calls send. send builds a POST to social/post with
 * the networks in the query string and serializes the other fields to JSON with Gson as the body.
 * The session id is read from preferences into a header. The reply is read, its status checked,
 * and its "message" field parsed into a SimpleResponse. The request uses the enclosing instance's
 * injected RemotePortProvider and Gson, and its shared HTTP client.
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

import aldevo.android.wicisandroid.HttpClientWrapper;
import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.remote.RemotePortProvider;
import aldevo.android.wicisandroid.response.SimpleResponse;
import aldevo.android.wicisandroid.util.MyPreferences;

@Singleton
public class SocialShareApi {

    public static class SocialShareApiException extends Exception {
        public SocialShareApiException(String message) {
            super(message);
        }
    }

    /**
     * These are injected after construction, so they are only usable once the injector has
     * finished, which is when send runs.
     */
    @Inject private RemotePortProvider remotePort;
    @Inject private Gson gson;
    private AndroidHttpClient httpClient = HttpClientWrapper.getClient();
    private static final String TAG = "SocialShareApi";

    /**
     * It sets 60-second connect and read timeouts on the params of the client from
     * HttpClientWrapper, which any other user of that client also sees.
     */
    protected SocialShareApi() {

        HttpParams httpParameters = httpClient.getParams();

        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);
    }

    /**
     * SocialShareRequest is a non-static inner class, so it needs an enclosing SocialShareApi.
     * This factory supplies it and gives each request the injected remotePort and gson.
     */
    public SocialShareRequest newRequest() {
        return new SocialShareRequest();
    }

    public class SocialShareRequest {

        /**
         * Gson skips transient fields, so networks never appears in the JSON body. It travels only
         * in the query string.
         */
        public transient String networks;
        public String message;
        public String shortMessage;
        public String imageUrl;
        public String twitterTokenSecret;

        public SocialShareRequest() {
        }

        /**
         * The steps run in a fixed order: build the URL, then send, then read and check status,
         * then parse. If networks was never set the query becomes "NETWORKS=null". The HttpPost is
         * built outside sendOrThrow's try, so an IllegalArgumentException from a malformed URI
         * reaches the caller unwrapped.
         */
        public SimpleResponse send() throws SocialShareApiException {
            // networks is appended without URL encoding.
            HttpPost request = new HttpPost(remotePort.getApiUrl("social/post?NETWORKS=" + networks));
            HttpResponse response = sendOrThrow(request);
            String body = readBodyOrThrow(response);
            return parseResponse(body);
        }

        /**
         * Each setter returns this so calls can be chained, for example
         * newRequest().setNetworks(n).setMessage(m).send().
         */
        public SocialShareRequest setNetworks(String networks) {
            this.networks = networks;
            return this;
        }

        public SocialShareRequest setMessage(String message) {
            this.message = message;
            return this;
        }

        public SocialShareRequest setShortMessage(String shortMessage) {
            this.shortMessage = shortMessage;
            return this;
        }

        public SocialShareRequest setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public SocialShareRequest setTwitterTokenSecret(String twitterTokenSecret) {
            this.twitterTokenSecret = twitterTokenSecret;
            return this;
        }

        private HttpResponse sendOrThrow(HttpPost request) throws SocialShareApiException {
            try {

                AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
                // This call sends the session id in the X-ALDEVO-SESSION header, where most other
                // calls use a sessionId query parameter.
                request.setHeader("X-ALDEVO-SESSION", MyPreferences.getPref(AldevoApplication.getContext(), "session_id"));
                request.setHeader(new BasicHeader("Content-Type", "application/json"));
                // Gson serializes this request object itself. That covers message, shortMessage,
                // imageUrl and twitterTokenSecret, and the synthetic outer reference is left out
                // because Gson skips synthetic fields.
                request.setEntity(new StringEntity(gson.toJson(this), "UTF-8"));

                // Failures inside this try are turned into SocialShareApiException with distinct
                // messages: "(24)" for I/O and "(24_1)" for a bad argument.
                return httpClient.execute(request);
            } catch(ClientProtocolException cpe) {
                Log.e(TAG, "Failed to fetch data", cpe);
                throw new SocialShareApiException("ClientProtocolException");
            } catch (IOException ioe) {
                Log.e(TAG, "Failed to fetch data", ioe);
                throw new SocialShareApiException("Failed to connect please try again (24)");
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Failed to fetch data", e);
                throw new SocialShareApiException("Failed to connect please try again (24_1)");
            }
        }

        private String readBodyOrThrow(HttpResponse response) throws SocialShareApiException {
            String responseBody;
            try {
                // The body is read before the status is checked, so the entity is fully consumed
                // on every path, including the throwing ones.
                InputStream inputStream = AndroidHttpClient.getUngzippedContent(response.getEntity());
                byte[] responseAsBytes = ByteStreams.toByteArray(inputStream);
                responseBody = new String(responseAsBytes);
            } catch(IOException ex) {
                Log.e(TAG, "Failed to fetch data", ex);
                throw new SocialShareApiException("Failed to connect please try again (25)");
            }

            // Only 200 returns the body. Statuses 400, 403 and 405 get specific messages, and any
            // other status, such as 500, is reported with its number.
            if(response.getStatusLine().getStatusCode() == 200) {
                return responseBody;
            } else if(response.getStatusLine().getStatusCode() == 400) {
                throw new SocialShareApiException("social exception bad request should not see");
            } else if(response.getStatusLine().getStatusCode() == 403) {
                throw new SocialShareApiException("social exception unauthorized");
            } else if(response.getStatusLine().getStatusCode() == 405) {
                throw new SocialShareApiException("social exception validation error should not see");
            } else {
                throw new SocialShareApiException("Status code not expected15: " + response.getStatusLine().getStatusCode());
            }

        }

        /**
         * Like SendMailApi's and SendUserTierApi's parsers, this returns null when the body is
         * not JSON or lacks "message", so send() can return null.
         */
        private SimpleResponse parseResponse(String body) {
            SimpleResponse simpleResponse = new SimpleResponse();
            try {
                String message = new JSONObject(body).getString("message");
                simpleResponse.setMessage(message);
            } catch (JSONException ex) {
                Log.e(TAG, "Failed to parse json", ex);
                simpleResponse = null;
            }
            return simpleResponse;
        }
    }
}
