/*
 * Stand-in for com.twitter.sdk.android.Twitter (Twitter Kit, a sign-in service not on this
 * machine): logging out ends the active session.
 */
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterCore;

public class Twitter {
    public static void logOut() {
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }
}
