/*
 * Stand-in for com.twitter.sdk.android.core.TwitterCore (Twitter Kit sign-in service). It names
 * the one Twitter account the stand-in signs in.
 */
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static final TwitterCore INSTANCE = new TwitterCore();

    // The account a stand-in login hands back; tests may change it.
    public static long userId = 2000002L;
    public static String userName = "wicis_tweets";
    public static String token = "tw-token-2000002";
    public static String secret = "tw-secret-2000002";

    private final SessionManager<TwitterSession> sessionManager = new SessionManager<TwitterSession>();

    public static TwitterCore getInstance() {
        return INSTANCE;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
