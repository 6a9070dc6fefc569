/*
 * Stand-in for com.facebook.login.LoginManager (Facebook sign-in service). A login signs in the
 * stand-in account named in FacebookSdk at once: it makes that account's token current and
 * answers the registered callback on the main thread.
 */
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private CallbackManager callbackManager;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setCallback(callback);
        this.callbackManager = callbackManager;
    }

    public void logInWithPublishPermissions(Fragment fragment, Collection<String> permissions) {
        final CallbackManager manager = callbackManager;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (manager == null || manager.getCallback() == null) {
                    return;
                }
                AccessToken token = new AccessToken(FacebookSdk.token, FacebookSdk.userId);
                AccessToken.setCurrentAccessToken(token);
                manager.getCallback().onSuccess(new LoginResult(token));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
