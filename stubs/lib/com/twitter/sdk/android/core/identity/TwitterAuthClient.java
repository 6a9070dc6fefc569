/*
 * Stand-in for com.twitter.sdk.android.core.identity.TwitterAuthClient (Twitter Kit sign-in
 * service). authorize signs in the stand-in account named in TwitterCore at once: it makes the
 * session active and answers the callback on the main thread.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity must not be null.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Callback must not be null.");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TwitterSession session = new TwitterSession(
                        new TwitterAuthToken(TwitterCore.token, TwitterCore.secret),
                        TwitterCore.userId, TwitterCore.userName);
                TwitterCore.getInstance().getSessionManager().setActiveSession(session);
                callback.success(new Result<TwitterSession>(session));
            }
        });
    }

    // The stand-in answers without an activity, so no result is waited for here.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
