/*
 * Holds one AndroidHttpClient with user agent "android", created when the class loads and shared
 * through the static getter.
 */
package aldevo.android.wicisandroid;

import android.net.http.AndroidHttpClient;

import com.google.inject.Singleton;

@Singleton
public class HttpClientWrapper {
    private static AndroidHttpClient httpClient = AndroidHttpClient.newInstance("android");

    public static AndroidHttpClient getClient() {
        return httpClient;
    }
}
