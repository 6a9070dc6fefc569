/*
 * Runs an Instagram sign-in page in a WebView and hands the access token back to the activity that
 * started this one. onCreate sets the dialog title, installs a WebView client and loads the
 * authorization URL from InstagramHelper, with a spinner shown until a page finishes. Each
 * navigation goes through handleUri, which intercepts the redirect URL and passes the token to
 * getInstagramAccessToken to be returned. Any other URL loads normally.
 */
package aldevo.android.wicisandroid;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import javax.inject.Inject;

import roboguice.inject.InjectView;

import trikita.log.Log;

import aldevo.android.wicisandroid.response.InstagramResponse;
import aldevo.android.wicisandroid.util.InstagramHelper;
import aldevo.android.wicisandroid.webapi.InstagramUserDetailsApi;

public class InstagramLoginActivity extends BaseActivity
{
    @InjectView(R.id.pb_dialog_loading)
    ProgressBar pb_dialog_loading;

    @InjectView(R.id.tv_dialog_title)
    TextView tv_dialog_title;

    @InjectView(R.id.webView)
    WebView webView;

    @Inject
    InstagramUserDetailsApi instagramUserDetailsApi;

    private static final String TAG = InstagramLoginActivity.class.getSimpleName();
    InstagramResponse instagramResponse;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_webview);
        tv_dialog_title.setText("Connect instagram");
        webView.requestFocus(View.FOCUS_DOWN);




        // Declared locally so its handlers can reach the activity's views and finish() directly.
        // Both shouldOverrideUrlLoading overloads route to the same handleUri: the String form
        // serves older platforms, and the WebResourceRequest form serves API 24 and later.
        class CustomWebViewClient extends WebViewClient {
            public void onPageFinished(WebView view, String url) {
                // Runs on every finished page, not just the first, so the spinner stays hidden
                // after later navigations.
                pb_dialog_loading.setVisibility(View.GONE);
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Uri uri = Uri.parse(url);
                return handleUri(uri);
            }
            @RequiresApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                Uri uri = request.getUrl();
                return handleUri(uri);
            }

            /**
             * Returning true stops the WebView from loading the URL, and false lets it load as
             * usual.
             */
            private boolean handleUri(final Uri uri)
            {
                boolean intercepted = false;
                Log.i(TAG, "Uri =" + uri);
                final String host = uri.getHost();
                final String scheme = uri.getScheme();
                final String url = uri.toString();

                // The redirect URL carries the access token after "#access_token="; intercept it instead of loading it.
                if (url.startsWith("http://www.redirect-host.example"))
                {
                    // parts[1] is the token: "...#access_token=abc" gives "abc". A refused sign-in
                    // redirects with "?error=..." and no token, and ends with no result.
                    String[] parts = url.split("#access_token=");

                    // Finishing without setResult leaves the caller with the default canceled
                    // result.
                    if (parts.length > 1) getInstagramAccessToken(parts[1]); else finish();
                    intercepted = true;
                }
                else
                {
                    intercepted = false;
                }
                return intercepted;
            }
        }

        CustomWebViewClient webViewClient = new CustomWebViewClient();
        webView.setWebViewClient(webViewClient);
        // Set before loadUrl so the first sign-in page already runs with JavaScript enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        String url = InstagramHelper.getAuthurl();
        Log.i("Authorize","Loading Auth Url: "+ url);
        webView.loadUrl(url);

        // Shown after the load is queued; onPageFinished hides it again.
        pb_dialog_loading.setVisibility(View.VISIBLE);

    }

    /**
     * The caller receives result code 1 with the token under the extra "token". finish() right
     * after means the WebView never loads the intercepted redirect page.
     */
    private void getInstagramAccessToken(String token) {

        Log.d(TAG, "InstagramLoginActivity.getInstagramAccessToken + token = [" + token + "]");
        Intent intent = new Intent();
        intent.putExtra("token", token);
        setResult(1, intent);
        finish();
    }

}
