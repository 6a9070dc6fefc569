/*
 * Registers a new account, then logs in with the same credentials and copies the login result into
 * the activity held by BaseFragment. getSignUp builds a JSON body from the caller's fields plus
 * the device MAC address and POSTs it to users/register. Status 200 and 500 both lead to reading
 * the body and then logging in; every other status throws. parseSignupResponse turns the saved
 * body text into a SignUpResponse. Because the login step writes to BaseFragment.mActivity, that
 * activity must be set before getSignUp runs.
 */
package aldevo.android.wicisandroid.webapi;

import android.net.http.AndroidHttpClient;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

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

import aldevo.android.wicisandroid.BaseFragment;
import aldevo.android.wicisandroid.HttpClientWrapper;
import aldevo.android.wicisandroid.remote.RemotePortProvider;
import aldevo.android.wicisandroid.remote.AldevoConnectionV5;
import aldevo.android.wicisandroid.response.LoginResponse;
import aldevo.android.wicisandroid.response.SignUpResponse;
import aldevo.android.wicisandroid.util.MyPreferences;

@Singleton
public class SignUpApi {

    /**
     * A field initializer runs before the constructor body, so the client already exists when the
     * constructor reads its params.
     */
    private AndroidHttpClient httpClient = HttpClientWrapper.getClient();
    private String TAG = "SignUpApi";

    public static class SignUpApiException extends Exception {
        public SignUpApiException(String message) { super(message); }
    }

    /**
     * Field injection happens after the constructor returns, so remotePort is still null inside
     * the constructor and may only be used from methods.
     */
    @Inject private RemotePortProvider remotePort;

    protected SignUpApi() {
        HttpParams httpParameters = httpClient.getParams();
        // Both timeouts are 60000 ms, which is 60 seconds, for connecting and for each socket
        // read. They are set on the params of the client from HttpClientWrapper, so they affect
        // every user of that same client object.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);
    }

    /**
     * Returns a SignUpResponse parsed from the server's body. Every non-200/500 status, network
     * failure, protocol error or malformed URI becomes a SignUpApiException. A failed login after
     * a successful registration does not fail this call.
     */
    public SignUpResponse getSignUp(LoginApi loginApi, String deviceToken, String username, String firstName, String lastName, String email, String password) throws SignUpApiException {
        String resultStr=null;
        try {

            JSONObject jsonObject = new JSONObject();
            // Any failure while filling the object is only printed, and the request still goes out
            // carrying whichever fields were put before the failure.
            try {

                jsonObject.put("deviceToken", deviceToken);
                Log.d(TAG," @> deviceToken = " + deviceToken);
                jsonObject.put("username", username);
                Log.d(TAG," @> username = " + username);
                jsonObject.put("firstName", firstName);
                Log.d(TAG," @> firstName = " + firstName);
                jsonObject.put("lastName", lastName);
                Log.d(TAG," @> lastName = " + lastName);
                jsonObject.put("email", email);
                Log.d(TAG," @> email = " + email);
                jsonObject.put("password", password);

                String macAddress = AldevoConnectionV5.getMacAddress();
                jsonObject.put("macAddress", macAddress);
                Log.d(TAG," @> macAddress = " + macAddress);

            } catch (Exception e) { e.printStackTrace(); }


            HttpPost httpPost = new HttpPost(remotePort.getApiUrl("users/register"));
            httpPost.setHeader(new BasicHeader("Content-Type", "application/json"));
            // The body is encoded in UTF-8 ("UTF8" is a Java alias for it). A charset error would
            // be an IOException and is caught below.
            httpPost.setEntity(new ByteArrayEntity(jsonObject.toString().getBytes("UTF8")));

            Log.d(TAG,"SIGNUP ::>> httpPost = " + httpPost.toString());
            Log.d(TAG, "SIGNUP ::>> httpPost = " + httpPost);
            Log.d(TAG,"SIGNUP ::>> httpPost = "+httpPost.getRequestLine());
            Log.d(TAG,"SIGNUP ::>> httpPost = "+httpPost.getURI());

            // This adds a gzip Accept-Encoding header, and getUngzippedContent below unwraps a
            // gzip reply.
            AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpPost);
            HttpResponse httpResponse = httpClient.execute(httpPost);

            int code = httpResponse.getStatusLine().getStatusCode();

            // A 500 is handled like a 200: its body is read and parsed, and the login still
            // follows.
            if (!(code == 200 || code == 500)) {
                // The entity is consumed before throwing so the underlying connection is released
                // even though the body is ignored.
                EntityUtils.consume(httpResponse.getEntity());

                if (code == 400) {
                    throw new SignUpApiException("Already logged in");
                } else if (code == 405) {
                    throw new SignUpApiException("Validation exception(3)");
                } else if (code == 404) {
                    throw new SignUpApiException("LET IT GO");
                } else {
                    throw new SignUpApiException("Status code not expected7: " + code);
                }

            } else {

                InputStream is = AndroidHttpClient.getUngzippedContent(httpResponse.getEntity());
                byte[] data = ByteStreams.toByteArray(is);
                // The bytes are decoded with the platform default charset.
                resultStr = new String(data);

                // This logs in with the same username and password right after registering. A
                // LoginApiException is caught at the end of the outer try and only printed, so
                // resultStr, already set here, is still parsed.
                LoginResponse loginResponse = loginApi.getLogin(username, password);
                if(loginResponse != null) {
                    // These lines change shared state on BaseFragment.mActivity: the subscription
                    // flag, the tier and loggedIn. Both values are also stored through
                    // MyPreferences.
                    BaseFragment.mActivity.checkForGoogleSubscription = loginResponse.requiresSubscription();
                    MyPreferences.setPref(BaseFragment.mActivity, "requires_subscription", BaseFragment.mActivity.checkForGoogleSubscription);
                    BaseFragment.mActivity.currentTier = loginResponse.getCurrentTier();
                    MyPreferences.setPref(BaseFragment.mActivity, "", BaseFragment.mActivity.currentTier);
                    BaseFragment.mActivity.loggedIn = true;
                    BaseFragment.mActivity.callSendUserTierAPI(loginResponse.getUsername(), loginResponse.getCurrentTier(), "true");
                }

            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, "Failed to fetch data", e);
            throw new SignUpApiException("ClientProtocolException");
        } catch (IOException e) {
            Log.e(TAG, "Failed to fetch data", e);
            throw new SignUpApiException("Failed to connect please try again (10)");
        } catch (LoginApi.LoginApiException e){ e.printStackTrace(); }catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to fetch data", e);
            throw new SignUpApiException("Failed to connect please try again (10_1)");
        }

        // Every path that reaches this line has set resultStr, because every other status throws.
        return parseSignupResponse(resultStr);

    }

    /**
     * A body that is not JSON or has no "message" key still returns a SignUpResponse, just without
     * a message. The caller therefore cannot tell it apart by null.
     */
    private SignUpResponse parseSignupResponse(String resultStr) {
        SignUpResponse signUpResponse = new SignUpResponse();
        try {
            String message = new JSONObject(resultStr).getString("message");
            signUpResponse.setMessage(message);
        } catch (JSONException ex) {
            Log.e(TAG, "Failed to parse json", ex);
        }
        return signUpResponse;
    }

}
