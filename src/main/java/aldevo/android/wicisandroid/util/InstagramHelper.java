package aldevo.android.wicisandroid.util;

import android.content.Context;
import android.net.Uri;

import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.R;

/**
 * Builds the Instagram authorization address that InstagramLoginActivity loads. Instagram answers
 * it by redirecting to the app's redirect address with the access token after "=". The service
 * address, client id and redirect address are resources.
 */
public class InstagramHelper {

    public static String getAuthurl() {
        Context context = AldevoApplication.getContext();
        return Uri.parse(context.getString(R.string.instagram_auth_url)).buildUpon()
                .appendQueryParameter("client_id", context.getString(R.string.instagram_client_id))
                .appendQueryParameter("redirect_uri", context.getString(R.string.instagram_redirect_uri))
                .appendQueryParameter("response_type", "token")
                .build().toString();
    }
}
