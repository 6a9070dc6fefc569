/*
 * Logs a user in by POSTing a JSON body with username and password to the remote "users/login"
 * endpoint, then turns the JSON reply into a LoginResponse. getLogin builds and sends the request
 * with the CookieHelper context, so any cookie the server sets lands in that helper's store. It
 * maps non-200 statuses to LoginApiException messages and takes the first stored cookie's value as
 * the session id, saved under the "session_id" preference. Only after a 200 and a found cookie
 * does it read the ungzipped body and pass the text to parseLoginResponse.
 */
package aldevo.android.wicisandroid.webapi;

import android.net.http.AndroidHttpClient;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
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
import aldevo.android.wicisandroid.response.LoginResponse;
import aldevo.android.wicisandroid.util.MyPreferences;

@Singleton
public class LoginApi {
    /**
     * Client from HttpClientWrapper; the constructor sets the timeouts on the params of this
     * object.
     */
    private AndroidHttpClient httpClient;
    private String TAG = "LoginApi";

    @Inject
    private RemotePortProvider remotePort;
    @Inject
    private AldevoConnection connection;


    /**
     * Sets 10,000 ms as both the connect timeout and the socket read timeout on the client's
     * params.
     */
    protected LoginApi() {
        httpClient = HttpClientWrapper.getClient();
        HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
        HttpConnectionParams.setSoTimeout(httpParameters, 10000);
    }

    /**
     * Checked exception for each failure getLogin reports; only the message text is carried.
     */
    public static class LoginApiException extends Exception {
        public LoginApiException(String message) {
            super(message);
        }
    }
    /**
     * Message used for IOException and IllegalArgumentException failures, including an
     * IllegalArgumentException raised by execute.
     */
    public static String IO_ERROR = "Failed to connect please try again (22)";

    public LoginResponse getLogin(String username, String password) throws LoginApiException {
        String resultStr = null;
        try {
            JSONObject jsonObject = new JSONObject();
            // A failure while filling the JSON is printed and ignored, so the request still goes
            // out with whatever fields were added.
            try {
                jsonObject.put("username", username);
                jsonObject.put("password", password);
            } catch (Exception e){
                e.printStackTrace();
            }
            HttpPost httpPost = new HttpPost(remotePort.getApiUrl("users/login") );


            httpPost.setHeader(new BasicHeader("Content-Type", "application/json"));

            // Body is the UTF-8 bytes of the JSON text; an encoding failure is an IOException and
            // ends up as IO_ERROR.
            httpPost.setEntity(new ByteArrayEntity(jsonObject.toString().getBytes("UTF8")));

            Log.d(TAG, "LOGIN::>> httpPost = " + httpPost.toString());


            // Make sure the server knows we want to accept gzip encoding (compressed data)
            // The server will gzip the response (makes it faster and smaller)
            // and set the Content-Encoding header to "gzip"
            AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpPost);
            HttpResponse response;
            try {
                // Passing the cookie context makes the server's cookies go into CookieHelper's
                // store, which the session id lookup below reads.
                response = httpClient.execute(httpPost, CookieHelper.getInstance().getCookieContext());
            } catch (IllegalArgumentException ex){
                throw new LoginApiException(IO_ERROR);
            }
            // The entity is consumed before throwing so the connection is released. For example,
            // status 500 becomes "Status code not expected26: 500".
            if (response.getStatusLine().getStatusCode() != 200) {
                EntityUtils.consume(response.getEntity());
                if (response.getStatusLine().getStatusCode() == 400)
                    throw new LoginApiException("Invalid password");
                else if (response.getStatusLine().getStatusCode() == 404){
                    Log.d(TAG, "IN 404");
                    throw new LoginApiException("User not found");
                } else if (response.getStatusLine().getStatusCode() == 405) {
                    throw new LoginApiException("Validation exception(11)");
                } else {
                    throw new LoginApiException("Status code not expected26: " + response.getStatusLine().getStatusCode() );
                }
            }
            String sid;
            try {
                // Session id is the value of the first cookie in the store. An empty store raises
                // IndexOutOfBoundsException, which is turned into null here.
                sid =
                        CookieHelper.getInstance().getCookieStore().getCookies().get(0).getValue();
            } catch (IndexOutOfBoundsException ex) {
                sid = null;
            }
            // Written before the null check, so a login without a cookie stores null as the
            // session id.
            MyPreferences.setPref(AldevoApplication.getContext(),"session_id",sid );
            if (sid == null){
               // Releases the unread body before failing with "Invalid login cookie".
               EntityUtils.consume(response.getEntity());
               throw new LoginApiException("Invalid login cookie");
            }

            // Get the response entity. If we have a gzipped response,
            // then it will be get the content from the gzipped response
            HttpEntity entity = response.getEntity();


            // Returns a GZIP-decoding stream when the response is gzip-encoded, otherwise the raw
            // content stream.
            InputStream is = AndroidHttpClient.getUngzippedContent(entity);

            byte[] data = ByteStreams.toByteArray(is);
            // Decodes the bytes with the platform default charset.
            resultStr = new String(data);
            // The stream and the byte array are logged by their object string forms, not their
            // contents; only the String line shows the body.
            Log.d(TAG," login data !!>> " + is);
            Log.d(TAG," login data !!>> " + resultStr);
            Log.d(TAG," login data !!>> " + data);


        } catch (ClientProtocolException e) {
            Log.e(TAG, "Failed to fetch data", e);
            throw new LoginApiException("ClientProtocolException");
        } catch (IOException e) {
            Log.e(TAG, "Failed to fetch data", e);
            throw new LoginApiException(IO_ERROR);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to fetch data", e);
            throw new LoginApiException(IO_ERROR);
        }
        // Reached only after a 200 status and a non-null session cookie.
        return parseLoginResponse(resultStr);
    }



    /**
     * Reads "message" and the "user" fields into a new LoginResponse. All required fields are read
     * before any setter runs, so any missing or mistyped field throws JSONException and returns a
     * response with no fields set. "user" is read with getString and parsed again, so this works
     * whether it arrives as an object or as a string holding JSON.
     */
    private LoginResponse parseLoginResponse(String resultStr) {
        LoginResponse loginResponse = new LoginResponse();
        try {
            JSONObject js = new JSONObject(resultStr);
            String message = js.getString("message");
            JSONObject user = new JSONObject(js.getString("user"));
            String currentTier = user.getString("currentTier");
            boolean activeSubscription = user.getBoolean("activeSubscription");
            boolean requiresSubscription = user.getBoolean("requiresSubscription");
            String username = user.getString("username");
            String lastName = user.getString("lastName");
            String firstName = user.getString("firstName");
            String email = user.getString("email");
            // Android's getString gives "null" for a JSON null, hence the string check. For
            // example, "subscriptionStartDate": null is skipped, while 12345 is stored via
            // getLong.
            if (user.has("subscriptionStartDate") && user.getString("subscriptionStartDate") != null && !user.getString("subscriptionStartDate").equals("null")){
                loginResponse.setSubscriptionStartDate(user.getLong("subscriptionStartDate"));
            }
            loginResponse.setActiveSubscription(activeSubscription);
            loginResponse.setRequireSubscription(requiresSubscription);
            loginResponse.setCurrentTier(currentTier);
            loginResponse.setFirstName(firstName);
            loginResponse.setLastName(lastName);
            loginResponse.setEmail(email);
            loginResponse.setUsername(username);
            loginResponse.setMessage(message);

        } catch (JSONException ex) {
            Log.e(TAG, "Failed to parse json", ex);
        }
        // Runs whether or not parsing succeeded.
        CookieHelper.getInstance().showMeCookies();
        return loginResponse;
    }
}
