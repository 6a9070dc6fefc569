/*
 * Stand-in for com.facebook.AccessToken (Facebook sign-in service): the token of the signed-in
 * account, and the current one.
 */
package com.facebook;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The current token lives only in this static field, so it is lost when the process ends, unlike
 * the Facebook SDK, which caches it.
 */
public final class AccessToken implements Parcelable {
    private static AccessToken current;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeString(userId);
    }

    public static final Creator<AccessToken> CREATOR = new Creator<AccessToken>() {
        @Override
        public AccessToken createFromParcel(Parcel in) {
            return new AccessToken(in.readString(), in.readString());
        }

        @Override
        public AccessToken[] newArray(int size) {
            return new AccessToken[size];
        }
    };
}
