/*
 * Stand-in for com.facebook.GraphRequest (Facebook Graph service). A "me" request answers, on the
 * main thread, with the profile of the stand-in account named in FacebookSdk.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Parameters such as fields are stored but ignored, and the answer always holds id, first_name
     * and last_name, unlike the Graph API, which returns only the requested fields.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = null;
                if (accessToken != null && accessToken.getToken().equals(FacebookSdk.token)) {
                    try {
                        me = new JSONObject();
                        me.put("id", FacebookSdk.userId);
                        me.put("first_name", FacebookSdk.firstName);
                        me.put("last_name", FacebookSdk.lastName);
                    } catch (JSONException e) {
                        me = null;
                    }
                }
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }
}
