/*
 * Updates a user's profile on the server. updateUser puts the given fields into a JSON object and
 * PUTs it to users/{username}, with the session id from preferences as a sessionId query
 * parameter. The reply body is read for every status, and any status other than 200 is then turned
 * into an UpdateUserApiException. parseUpdateUserResponse takes the "message" field from the body
 * text into an UpdateUserResponse.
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
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

import aldevo.android.wicisandroid.HttpClientWrapper;
import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.remote.RemotePortProvider;
import aldevo.android.wicisandroid.response.UpdateUserResponse;
import aldevo.android.wicisandroid.util.MyPreferences;

@Singleton
public class UpdateUserApi {

    private AndroidHttpClient httpClient = HttpClientWrapper.getClient();
    private String TAG = "UpdateUserApi";

    public static class UpdateUserApiException extends Exception {
        public UpdateUserApiException(String message) {super(message); }
    }

    /**
     * This is injected after construction, so it is only used inside updateUser, never in the
     * constructor.
     */
    @Inject private RemotePortProvider remotePort;

    /**
     * The constructor sets 60000 ms connect and socket timeouts on the params of the client
     * returned by HttpClientWrapper.
     */
    protected UpdateUserApi() {

        HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);

    }

    /**
     * The username is used twice: as a JSON field and as the path segment that picks which user is
     * updated.
     */
    public UpdateUserResponse updateUser(String username, String firstName, String lastName, String email, String userStatus) throws UpdateUserApiException {

        String resultStr=null;

        try {

            JSONObject jsonObject = new JSONObject();
            // Any failure while filling the object is only printed, and the PUT is still sent with
            // the fields put so far.
            try {

                jsonObject.put("username", username);
                jsonObject.put("firstName", firstName);
                jsonObject.put("lastName", lastName);
                jsonObject.put("email", email);
                jsonObject.put("userStatus", userStatus);

            } catch (Exception e) { e.printStackTrace(); }


            List<NameValuePair> params = new ArrayList<NameValuePair>(1);
            params.add(new BasicNameValuePair("sessionId", MyPreferences.getPref(AldevoApplication.getContext(), "session_id")));
            // The pair is URL-encoded in UTF-8. For example, a session value of "a b" becomes
            // "sessionId=a+b".
            String encodedParams = URLEncodedUtils.format(params, "utf-8");


            // The username is placed in the path unencoded. A username containing a space makes
            // HttpPut reject the URI with IllegalArgumentException, which maps to the "(21_1)"
            // message.
            HttpPut httpPut = new HttpPut(remotePort.getApiUrl("users/" + username + "?" + encodedParams));
            httpPut.setHeader(new BasicHeader("Content-Type", "application/json"));
            httpPut.setEntity(new ByteArrayEntity(jsonObject.toString().getBytes("UTF8")));

            Log.d(TAG, "UPDATEUSER ::>> httpPost = " + httpPut.toString());

            AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpPut);
            HttpResponse response = httpClient.execute(httpPut);

            // The body is read before the status check, so it is consumed and logged on every
            // path.
            InputStream inputStream = AndroidHttpClient.getUngzippedContent(response.getEntity());
            byte[] responseAsBytes = ByteStreams.toByteArray(inputStream);

            resultStr = new String(responseAsBytes);

            Log.d(TAG, "updateUser ::>> data = " + resultStr);
            // A 200 does nothing here and falls through to parsing after the try.
            if(response.getStatusLine().getStatusCode()==200) { //SUCCESS


            } else {

                if (response.getStatusLine().getStatusCode() == 403) {
                    throw new UpdateUserApiException("Forbidden to change another user");
                } else if(response.getStatusLine().getStatusCode()==404) {
                    throw new UpdateUserApiException("User not found");
                } else if(response.getStatusLine().getStatusCode()==405) {
                    throw new UpdateUserApiException("Validation exception(10)");
                } else {
                    throw new UpdateUserApiException("Status code not expected23: "+response.getStatusLine().getStatusCode());
                }

            }
        } catch (ClientProtocolException cpe) {
            Log.e(TAG, "Failed to fetch data", cpe);
            throw new UpdateUserApiException("ClientProtocolException");
        } catch (IOException ioe) {
            Log.e(TAG,"Failed to fetch data", ioe);
            throw new UpdateUserApiException("Failed to connect please try again (21)");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to fetch data", e);
            throw new UpdateUserApiException("Failed to connect please try again (21_1)");
        }

        // resultStr is non-null here, because any non-200 status has already thrown.
        return parseUpdateUserResponse(resultStr);

    }

    /**
     * A body without JSON or without "message" yields an UpdateUserResponse with no message rather
     * than null.
     */
    private UpdateUserResponse parseUpdateUserResponse(String resultStr) {
        UpdateUserResponse updateUserResponse = new UpdateUserResponse();
        try {
            String message = new JSONObject(resultStr).getString("message");

            updateUserResponse.setMessage(message);

        } catch (JSONException ex) {
            Log.e(TAG, "Failed to parse json",ex);
        }
        return updateUserResponse;
    }

}
