/*
 * Stand-in for com.facebook.CallbackManager (Facebook sign-in service): holds the login callback
 * registered on it, which the stand-in LoginManager answers.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {
    FacebookCallback<LoginResult> callback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void setCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public FacebookCallback<LoginResult> getCallback() {
        return callback;
    }

    // The stand-in login answers without an activity, so no result is waited for here.
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
