/*
 * Connects the user's Facebook, Twitter and Instagram accounts, tracks a streaming flag per
 * network, and posts location updates built from GPS data, heart rate and the public dashboard
 * URL. Each login path fills the shared socialType, socialId and socialToken fields and then calls
 * callUserExistAPI. That call either sends a "login" caller to sign-up or the welcome screen, or
 * registers the token with the server through setAuthTokenAPI. Results from the two SDKs and from
 * the Instagram login screen all come back through onActivityResult, so it must receive every
 * result. doSocialSharing fans one update out to the server share API, WhatsApp and Instagram
 * under a single progress dialog.
 */
package aldevo.android.wicisandroid;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.common.eventbus.EventBus;
import com.mt.mtframework.MtThread;
import com.mt.mtframework.VoidFunction;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthException;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.json.JSONObject;

import trikita.log.Log;

import twitter4j.Twitter;

import aldevo.android.wicisandroid.local.mobile.GpsDataProvider;
import aldevo.android.wicisandroid.lrf.LoginFragment;
import aldevo.android.wicisandroid.lrf.SignupStep5Fragment;
import aldevo.android.wicisandroid.model.SignUp;
import aldevo.android.wicisandroid.remote.ConnectionStatusProvider;
import aldevo.android.wicisandroid.remote.FacebookEvent;
import aldevo.android.wicisandroid.remote.InstagramEvent;
import aldevo.android.wicisandroid.remote.TwitterEvent;
import aldevo.android.wicisandroid.response.InstagramResponse;
import aldevo.android.wicisandroid.response.LoggedInUserResponse;
import aldevo.android.wicisandroid.response.SetAuthTokenResponse;
import aldevo.android.wicisandroid.util.MyPreferences;
import aldevo.android.wicisandroid.webapi.InstagramUserDetailsApi;
import aldevo.android.wicisandroid.webapi.IsUserExistApi;
import aldevo.android.wicisandroid.webapi.LoggedInUserApi;
import aldevo.android.wicisandroid.webapi.MapApi;
import aldevo.android.wicisandroid.webapi.SetAuthTokenApi;
import aldevo.android.wicisandroid.webapi.SocialShareApi;

public class SocialBaseFragment extends BaseFragment {

    /**
     * Caller tag for the current login. "login" builds a SignUp and may lead to sign-up or the
     * welcome screen. "social" toggles the matching SocialFragment switch. Any other value takes
     * neither branch and goes on to token registration after the existence check.
     */
    String isFrom = "";
    /**
     * Identity from the most recent successful login on any network; each success overwrites all
     * three. callUserExistAPI and setAuthTokenAPI read them when their requests are sent.
     */
    String socialType = "";
    String socialId = "";
    String socialToken = "";
    /**
     * Public per-network streaming flags, set by the streamTo and stopStreamTo methods and by
     * login outcomes when isFrom is "social". In this class doSocialSharing reads the
     * SocialFragment switches, not these flags.
     */
    public boolean whatsappStreaming = false;
    public boolean facebookStreaming = false;
    public boolean twitterStreaming = false;
    public boolean instagramStreaming = false;
    String twitterTokenSecret = "";
    /**
     * Last text built by getShareText or getTwitterShareText; both overwrite it, so it holds only
     * the most recent of the two.
     */
    String shareText = "";
    LoginManager loginManager;
    InstagramResponse instagramResponse;
    /**
     * Captioned map produced on the worker in doInstagramShare and read by its UI step; it is set
     * to null when a map fetch fails.
     */
    Bitmap bitmapMapResponse = null;

    /**
     * Created anew by each connectTwitter call; onActivityResult forwards results to it only once
     * it is non-null.
     */
    TwitterAuthClient mTwitterAuthClient;
    Twitter twitter;
    /**
     * Created in onViewCreated. connectFacebook registers its login callback on it, and
     * onActivityResult passes it the activity results the SDK needs.
     */
    CallbackManager callbackManager;
    @Inject
    EventBus eventBus;
    @Inject
    Application application;
    @Inject
    InstagramUserDetailsApi instagramUserDetailsApi;
    @Inject
    private SocialShareApi socialShareApi;
    @Inject
    private MapApi mapApi;
    @Inject
    private IsUserExistApi isUserExistApi;
    /**
     * Built only for a "login" caller by a successful Facebook, Twitter or Instagram login.
     * callUserExistAPI adds the social type and hands it to sign-up when the server has no such
     * user.
     */
    private SignUp signUp;

    @Inject
    private LoggedInUserApi loggedInUserApi;
    @Inject
    private ConnectionStatusProvider connectionStatus;
    @Inject
    private SetAuthTokenApi setAuthTokenApi;
    /**
     * Holds the last setAuthToken reply; it is written on the worker and set to null on failure.
     */
    private SetAuthTokenResponse setAuthTokenResponse;

    @com.google.inject.Inject
    private GpsDataProvider gpsProvider;

    /**
     * Registers this fragment on the event bus and sets up the Facebook SDK. Every connect method
     * relies on what is created here, so this must run before any of them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        eventBus.register(this);

        FacebookSdk.sdkInitialize(mActivity);
        // callbackManager must exist before connectFacebook registers on it and before
        // onActivityResult forwards to it.
        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * Starts a fresh Facebook login that asks for publish permission. An existing token is logged
     * out first, so a stored token is never reused here. The outcome reaches the callback below
     * only after onActivityResult hands it to callbackManager. On success, the user's profile is
     * requested from the Graph API before anything else happens.
     */
    public void connectFacebook(final String is_from) {
        isFrom = is_from;
        loginManager = LoginManager.getInstance();
        if (isFbLogin()) {
            disConnectFacebook();
        }
        // The callback uses the captured is_from argument, not the isFrom field, so a later
        // connect call for another network doesn't change how this result is handled.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        // A null object means the profile request failed. Only a
                                        // toast is shown, and none of the social fields change.
                                        if (object != null) {
                                            // The connected event is posted before any JSON key is
                                            // read, so listeners get it even if a missing key
                                            // throws below.
                                            eventBus.post(new FacebookEvent(true));
                                            try {
                                                socialType = "facebook";
                                                socialId = object.getString("id");
                                                socialToken = loginResult.getAccessToken().getToken();
                                                // For a login, only the first and last names are
                                                // stored; email, birthday, gender and picture are
                                                // requested but not kept here.
                                                if (is_from.equalsIgnoreCase("login")) {
                                                    signUp = new SignUp();
                                                    signUp.setSocialId(object.getString("id"));
                                                    signUp.setFname(object.getString("first_name"));
                                                    signUp.setLname(object.getString("last_name"));
                                                }
                                                if (is_from.equalsIgnoreCase("social")) {
                                                    facebookStreaming = true;
                                                    SocialFragment.s_facebook.setChecked(true);
                                                }
                                                // Runs with socialType "facebook" and the Graph id
                                                // for every caller tag.
                                                callUserExistAPI();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            Toast.makeText(mActivity, "Facebook login failed", Toast.LENGTH_SHORT).show();
                                        }
                                        android.util.Log.v("LoginActivity", response.toString());
                                    }
                                });
                        Bundle parameters = new Bundle();
                        // Graph field list; picture.type(large) asks for the large profile image.
                        parameters.putString("fields", "id, first_name, last_name, email, birthday, gender, picture.type(large)");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    // Cancel and error reset the streaming state only for a "social" caller. A
                    // "login" caller gets no feedback from either.
                    @Override
                    public void onCancel() {
                        if (is_from.equalsIgnoreCase("social")) {
                            facebookStreaming = false;
                            SocialFragment.s_facebook.setChecked(false);
                        }
                    }

                    @Override
                    public void onError(FacebookException e) {
                        if (is_from.equalsIgnoreCase("social")) {
                            facebookStreaming = false;
                            SocialFragment.s_facebook.setChecked(false);
                        }
                    }
                });
        // Must come after registerCallback so the outcome has a receiver. Passing this fragment
        // routes the result to onActivityResult here.
        loginManager.logInWithPublishPermissions(this, Arrays.asList("publish_actions"));
    }

    /**
     * Does nothing without a current token; otherwise it logs out and posts a disconnected event.
     * loginManager is fetched here as well because connectFacebook may never have run.
     */
    public void disConnectFacebook() {
        if (isFbLogin()) {
            if (loginManager == null) {
                loginManager = LoginManager.getInstance();
            }
            loginManager.logOut();
            eventBus.post(new FacebookEvent(false));
        }
    }

    /**
     * Judged only by the SDK's current access token, not by any field of this fragment.
     */
    public boolean isFbLogin() {
        return (AccessToken.getCurrentAccessToken() != null);
    }

    /**
     * With a token, streaming is turned on at once. Without one, a "social" login starts on the UI
     * thread, and its callback sets the flag and the switch only if it succeeds.
     */
    public void streamToFacebook() {
        if (isFbLogin()) {
            facebookStreaming = true;
            SocialFragment.s_facebook.setChecked(true);
        } else {
            this.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectFacebook("social");
                }
            });
        }
    }

    public void stopStreamToFacebook() {
        facebookStreaming = false;
        SocialFragment.s_facebook.setChecked(false);
    }

    /**
     * Returns a copy of the map with the share caption drawn in its top-left corner, wrapped to
     * the image width. The copy keeps the source's pixel config and falls back to ARGB_8888 when
     * the source reports none. It runs on the worker in doInstagramShare, and because it calls
     * getShareText it also refreshes shareText.
     */
    private Bitmap getFinalBitmap(Bitmap b) {
        Bitmap.Config bitmapConfig = (b == null)? null : b.getConfig();
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // createBitmap is static, so calling it through b only supplies the size and config; the
        // source pixels arrive with the drawBitmap below.
        Bitmap b2 = b.createBitmap(b.getWidth(), b.getHeight(), bitmapConfig);
        Canvas canvas = new Canvas(b2);
        canvas.drawBitmap(b, 0, 0, null);
        String caption = getShareText();

        if (caption != null) {
            TextPaint mTextPaint = new TextPaint();
            mTextPaint.setAntiAlias(true);
            mTextPaint.setTextSize(20);

            mTextPaint.setColor(mActivity.getResources().getColor(R.color.colorPrimary));
            // Lines break at each newline in the caption and wherever a line would run past the
            // canvas width.
            StaticLayout mTextLayout = new StaticLayout(caption, mTextPaint,
                    canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0F, 1.0F, false);

            canvas.save();
            // Save, translate and restore keep the 6 px inset from affecting any later drawing on
            // this canvas.
            canvas.translate(6, 6);
            mTextLayout.draw(canvas);
            canvas.restore();

        } else {
            // With no caption, the original bitmap is returned and the copy is dropped.
            b2 = b;
        }
        return b2;
    }

    /**
     * Measures the tight bounding box of the whole string, so the height depends on the glyphs:
     * text without descenders measures shorter than text of the same size with them.
     */
    private float getTextHeight(String text, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.height();
    }

    /**
     * Starts a Twitter login for the given caller tag. It returns null when authorize was called
     * without error, or the exception text when authorize threw at once. The login outcome itself
     * arrives later in twitterCallBack, after onActivityResult forwards the result to
     * mTwitterAuthClient.
     */
    public String connectTwitter(final String is_from) {
        String retString = null;

        mTwitterAuthClient = new TwitterAuthClient();
        isFrom = is_from;
        if (isTwitterLogin()) {
            disConnectTwitter();
        }
        try {
            mTwitterAuthClient.authorize(mActivity, twitterCallBack);
        } catch (IllegalArgumentException ex) {
            retString = ex.toString();
        } catch (TwitterAuthException ex) {
            retString = ex.toString();
        }

        return retString;
    }

    /**
     * Besides the shared social fields, keeps the token secret, which doShareViaAldevoApi sends for
     * Twitter posts.
     */
    Callback<TwitterSession> twitterCallBack = new Callback<TwitterSession>() {
        @Override
        public void success(final Result<TwitterSession> twitterSessionResult) {
            // Reads the isFrom field at callback time, so it follows the tag of the most recent
            // connect call.
            eventBus.post(new TwitterEvent(true));
            TwitterSession session = twitterSessionResult.data;
            socialType = "twitter";
            socialId = String.valueOf(session.getUserId());
            socialToken = session.getAuthToken().token;
            if (isFrom.equalsIgnoreCase("login")) {
                signUp = new SignUp();
                signUp.setSocialId(String.valueOf(session.getUserId()));
                signUp.setUname(session.getUserName());
            }
            if (isFrom.equalsIgnoreCase("social")) {
                twitterStreaming = true;
                SocialFragment.s_twitter.setChecked(true);
            }
            // The secret is stored before the existence check, so the later server calls and
            // shares use this session's token and secret together.
            twitterTokenSecret = session.getAuthToken().secret;
            callUserExistAPI();
        }

        @Override
        public void failure(TwitterException e) {
            // Failure shows the SDK message for every caller but resets the switch only for a
            // "social" caller.
            if (isFrom.equalsIgnoreCase("social")) {
                twitterStreaming = false;
                SocialFragment.s_twitter.setChecked(false);
            }
            Log.d("TwitterKit", "Login with Twitter failure", e);
            Toast.makeText(AldevoApplication.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Clears the stored session through both the TwitterCore session manager and the Twitter
     * logOut call, then tells listeners. Does nothing when no session is active.
     */
    public void disConnectTwitter() {
        if (isTwitterLogin()) {
            TwitterCore.getInstance().getSessionManager().clearActiveSession();
            com.twitter.sdk.android.Twitter.logOut();
            eventBus.post(new TwitterEvent(false));
        }
    }

    /**
     * Has a side effect. While a Twitter session is active, it overwrites socialToken and
     * twitterTokenSecret with that session's values, even if the last login was on another
     * network. This is how the secret gets filled for doShareViaAldevoApi when no login ran in this
     * fragment.
     */
    public boolean isTwitterLogin() {
        boolean status = false;
        if (TwitterCore.getInstance().getSessionManager().getActiveSession() != null) {
            socialToken = TwitterCore.getInstance().getSessionManager().getActiveSession().getAuthToken().token;
            twitterTokenSecret = TwitterCore.getInstance().getSessionManager().getActiveSession().getAuthToken().secret;
            status = true;
        }
        return status;
    }

    /**
     * With an active session only the flag is set, and the s_twitter switch is left as the caller
     * had it. Otherwise a "social" login runs on the UI thread, and twitterCallBack sets both the
     * flag and the switch on success.
     */
    public void streamToTwitter() {
        if (isTwitterLogin()) {
            twitterStreaming = true;
        } else {
            this.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectTwitter("social");
                }
            });
        }
    }

    /**
     * Unlike the Facebook and Instagram stop methods, only the flag is cleared here.
     */
    public void stopStreamToTwitter() {
        twitterStreaming = false;
    }

    protected void stopStreamToWhatsApp() {
        whatsappStreaming = false;
    }

    /**
     * The flag is set even when WhatsApp is missing. In that case the store page opens and the
     * flag stays on.
     */
    protected void streamToWhatsApp() {
        whatsappStreaming = true;
        ensureWhatsAppInstalled();
    }

    /**
     * WhatsApp counts as installed when the package manager has a launch intent for its package.
     * When it doesn't, the store app's details page opens, with the web store page as the fallback
     * when no app handles the market scheme.
     */
    public void ensureWhatsAppInstalled() {
        Intent launchIntent = mActivity.getPackageManager().getLaunchIntentForPackage("com.whatsapp");
        if (launchIntent == null) {
            //APPLICATION NOT FOUND!
            //OPEN PAGE TO PUT APP ON DEVICE
            try {
                Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                storeIntent.setData(Uri.parse("market://details?id=" + "com.whatsapp"));
                startActivity(storeIntent);
            } catch (android.content.ActivityNotFoundException anfe) {
                Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                storeIntent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + "com.whatsapp"));
                startActivity(storeIntent);
            }
        }
    }

    /**
     * Opens InstagramLoginActivity with request code 1, which onActivityResult treats as the
     * Instagram login result. A stored token is removed first, so a new token is always requested.
     */
    public void connectInstagram(String is_from) {
        isFrom = is_from;
        if (isInstagramLogin()) {
            disConnectInstagram();
        }
        Intent intent = new Intent(mActivity, InstagramLoginActivity.class);
        startActivityForResult(intent, 1);
    }

    public void disConnectInstagram() {
        if (isInstagramLogin()) {
            MyPreferences.removePref(mContext, "instagram_token");
            eventBus.post(new InstagramEvent(false));
        }
    }

    /**
     * A login exists when the preference holds a non-empty token; removing that preference is the
     * only disconnect.
     */
    public boolean isInstagramLogin() {
        String insta_token = MyPreferences.getPref(mContext, "instagram_token");
        return (insta_token != null && insta_token.length() > 0);
    }

    /**
     * Same pattern as streamToFacebook: a stored token turns streaming on at once, otherwise a
     * "social" login starts on the UI thread.
     */
    public void streamToInstagram() {
        if (isInstagramLogin()) {
            instagramStreaming = true;
            SocialFragment.s_instagram.setChecked(true);
        } else {
            this.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectInstagram("social");
                }
            });
        }
    }

    public void stopStreamToInstagram() {
        instagramStreaming = false;
        SocialFragment.s_instagram.setChecked(false);
    }

    /**
     * Takes the token returned by the login screen and fetches the user's details with it. The
     * reply carries the user id, full name, username and access token that become the shared
     * social fields. The blocking request runs in threadFunction. uiFunction then closes the
     * spinner and either reports the error or continues into callUserExistAPI.
     */
    public void getInstagramAccessToken(final String authorizationToken) {
        final ProgressDialog progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The exception passes from the worker step to the UI step through this holder, because
        // locals captured by the anonymous classes must be final.
        final AtomicReference<InstagramUserDetailsApi.InstagramUserDetailsApiException> exception = new AtomicReference<>();
        VoidFunction threadFunction = new VoidFunction() {
            @Override
            public void Function() {
                try {
                    instagramResponse = instagramUserDetailsApi.getUserDetails(authorizationToken);
                } catch (InstagramUserDetailsApi.InstagramUserDetailsApiException ex) {
                    exception.set(ex);
                    // Clears any earlier reply so a response left from a previous login isn't
                    // read.
                    if (instagramResponse != null) instagramResponse = null;
                }
            }
        };

        VoidFunction uiFunction = new VoidFunction() {
            @Override
            public void Function() {
                progressDialog.dismiss();
                if (exception.get() != null) {
                    if (isFrom.equalsIgnoreCase("social")) {
                        instagramStreaming = false;
                        SocialFragment.s_instagram.setChecked(false);
                    }
                    handleError(exception.get());
                } else {
                    socialType = "instagram";
                    // socialToken becomes the access token from the reply, not the
                    // authorizationToken argument.
                    socialId = instagramResponse.getUser().getId();
                    socialToken = instagramResponse.getAccess_token();

                    if (isFrom.equalsIgnoreCase("login")) {
                        signUp = new SignUp();
                        signUp.setSocialId(instagramResponse.getUser().getId());
                        // The name is split on single spaces: "Ann Marie Lee" gives first name
                        // "Ann" and last name "Lee", and the middle part is dropped. "Ann" alone
                        // sets no last name.
                        String[] name = instagramResponse.getUser().getFull_name().split(" ");
                        signUp.setFname(name[0]);
                        if (name.length > 1) {
                            signUp.setLname(name[name.length - 1]);
                        }
                        signUp.setUname(instagramResponse.getUser().getUsername());
                    }
                    if (isFrom.equalsIgnoreCase("social")) {
                        instagramStreaming = true;
                        SocialFragment.s_instagram.setChecked(true);
                    }
                    callUserExistAPI();
                }
            }

            private void handleError(InstagramUserDetailsApi.InstagramUserDetailsApiException e) {
                Toast.makeText(AldevoApplication.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
        new MtThread().execute(threadFunction, uiFunction);
    }

    /**
     * Hands the last saved map image to Instagram through ACTION_SEND. The file name comes from
     * mActivity.current_image_name, which doInstagramShare sets just before writing the file. The
     * caption goes on the clipboard as well as into EXTRA_TITLE, so the user can paste it.
     */
    public void shareOnInstagram() {
        String type = "image/*";

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(type);
        String mediaPath = Environment.getExternalStorageDirectory() + "/" + "ALDEVO" + "/" + mActivity.current_image_name;

        File media = new File(mediaPath);
        Uri uri = null;
        // When connectionStatus reports onSatNetwork, the app's bundled logo is shared instead of
        // the saved map. It is addressed as an android.resource URI built from the drawable's
        // package, type and entry names.
        if (connectionStatus.onSatNetwork()) {
            uri = Uri.parse("android.resource://" + getResources().getResourcePackageName(R.drawable.logo_small) + '/' + getResources().getResourceTypeName(R.drawable.logo_small) + '/' + getResources().getResourceEntryName(R.drawable.logo_small));
        } else {
            uri = Uri.fromFile(media);
        }
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_TITLE, getShareText());
        share.setPackage("com.instagram.android");

        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("shareText", getShareText());
        clipboard.setPrimaryClip(clip);

        // Instagram counts as installed when any activity resolving this package-bound intent has
        // "instagram" in its class name; otherwise the store page opens.
        List<ResolveInfo> activityLists = mActivity.getPackageManager().queryIntentActivities(share, 0);
        boolean instagramInstalled = false;
        for (ResolveInfo app : activityLists) {
            if ((app.activityInfo.name).contains("instagram")) {
                instagramInstalled = true;
            }
        }
        if (instagramInstalled) {
            mActivity.startActivity(share);
        } else {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.instagram.android&hl=en")));
        }
    }

    /**
     * Builds the multi-line caption from the current time, latitude, longitude, rounded altitude,
     * an optional heart rate and a closing line. SocialFragment.whatAction picks the opening: 0
     * for check-in, 1 for update, 2 for check-out. For any other value, shareText keeps the text
     * from the previous call. The result is also stored in shareText.
     */
    private String getShareText() {
        String heartRateUpdate = "";

        // A heart rate older than 30 minutes is dropped and reset to 0 in the application. A
        // timestamp 45 minutes old gives 2,700,000 ms, which is over the 1,800,000 ms limit, so no
        // HR line is added. With no stored timestamp the rate is always shown.
        if (((AldevoApplication) application).heartRate != 0) {
            if (MyPreferences.getPref(mActivity, "heartRateTimeStamp") != null) {
                long timeDiff = Calendar.getInstance().getTimeInMillis() - Long.parseLong(MyPreferences.getPref(mActivity, "heartRateTimeStamp"));
                if (timeDiff > (30 * 60 * 1000)) {
                    ((AldevoApplication) application).heartRate = 0;
                    heartRateUpdate = "";
                } else {
                    heartRateUpdate = " \nHR: " + ((AldevoApplication) application).heartRate;
                }
            } else {
                heartRateUpdate = " \nHR: " + ((AldevoApplication) application).heartRate;
            }
        }


        // The text ends with the live link only when a public URL exists and the dashboard is
        // shared. Otherwise every action ends with a line saying the URL is unavailable.
        if (mActivity.publicURL != null && !mActivity.publicURL.isEmpty() && mActivity.dashboardIsShared) {
            if (SocialFragment.whatAction == 0) {
                // Altitude is parsed as a float and printed with no decimals, so "123.6" becomes
                // "124"; latitude and longitude are used as given.
                shareText = "Checking in with #IStreme \nTime: " + new SimpleDateFormat("hh:mm a").format(new Date(System.currentTimeMillis())) + " \nLat: " + gpsProvider.getLatitude() + " \nLong: " + gpsProvider.getLongitude() + " \nAlt: " + String.format("%.0f", Float.parseFloat(gpsProvider.getAltitude())) + "m" + heartRateUpdate + " \nFollow me live at: " + mActivity.publicURL;
            } else if (SocialFragment.whatAction == 1) {
                shareText = "Updating my current location with #IStreme \nTime: " + new SimpleDateFormat("hh:mm a").format(new Date(System.currentTimeMillis())) + " \nLat: " + gpsProvider.getLatitude() + " \nLong: " + gpsProvider.getLongitude() + " \nAlt: " + String.format("%.0f", Float.parseFloat(gpsProvider.getAltitude())) + "m" + heartRateUpdate + " \nFollow me live at: " + mActivity.publicURL;
            } else if (SocialFragment.whatAction == 2) {
                // Check-out says the live data link was deactivated instead of giving the URL.
                shareText = "Checking out with #IStreme \nTime: " + new SimpleDateFormat("hh:mm a").format(new Date(System.currentTimeMillis())) + " \nLat: " + gpsProvider.getLatitude() + " \nLong: " + gpsProvider.getLongitude() + " \nAlt: " + String.format("%.0f", Float.parseFloat(gpsProvider.getAltitude())) + "m" + heartRateUpdate + " \nMy last live data link has been deactivated.";
            }
        } else {
            if (SocialFragment.whatAction == 0) {
                shareText = "Checking in with #IStreme \nTime: " + new SimpleDateFormat("hh:mm a").format(new Date(System.currentTimeMillis())) + " \nLat: " + gpsProvider.getLatitude() + " \nLong: " + gpsProvider.getLongitude() + " \nAlt: " + String.format("%.0f", Float.parseFloat(gpsProvider.getAltitude())) + "m" + heartRateUpdate + " \nPublic URL is not available.";
            } else if (SocialFragment.whatAction == 1) {
                shareText = "Updating my correct location with #IStreme \nTime: " + new SimpleDateFormat("hh:mm a").format(new Date(System.currentTimeMillis())) + " \nLat: " + gpsProvider.getLatitude() + " \nLong: " + gpsProvider.getLongitude() + " \nAlt: " + String.format("%.0f", Float.parseFloat(gpsProvider.getAltitude())) + "m" + heartRateUpdate + " \nPublic URL is not available.";
            } else if (SocialFragment.whatAction == 2) {
                shareText = "Checking out with #IStreme \nTime: " + new SimpleDateFormat("hh:mm a").format(new Date(System.currentTimeMillis())) + " \nLat: " + gpsProvider.getLatitude() + " \nLong: " + gpsProvider.getLongitude() + " \nAlt: " + String.format("%.0f", Float.parseFloat(gpsProvider.getAltitude())) + "m" + heartRateUpdate + " \nPublic URL is not available.";
            }
        }
        return shareText;
    }

    /**
     * Builds a one-line variant for the short message and cuts it to at most 117 characters.
     * Coordinates are shown to four decimals and altitude to whole meters; each stays "---" when
     * the provider value is "---". Like getShareText, it overwrites shareText, but the stored
     * value is the untruncated text.
     */
    private String getTwitterShareText() {
        String lat = gpsProvider.getLatitude();
        String lon = gpsProvider.getLongitude();
        String alt = gpsProvider.getAltitude();
        String dlat = "---", dlon = "---", dalt = "---", action = "", finalAction = "";
        finalAction = " Public URL: " + mActivity.publicURL;
        String heartRateUpdate = "";

        if (((AldevoApplication) application).heartRate != 0) {
            // Unlike getShareText, this uses the heart rate without checking its timestamp.
            heartRateUpdate = " HR: " + ((AldevoApplication) application).heartRate;
        }

        if (lat != "---") {
            // For example, "51.507351" becomes "51.5074".
            dlat = String.format("%.4f", Float.parseFloat(lat));
        }
        if (lon != "---") {
            dlon = String.format("%.4f", Float.parseFloat(lon));
        }
        if (alt != "---") {
            dalt = String.format("%.0f", Float.parseFloat(alt));
        }
        if (SocialFragment.whatAction == 0) {
            action = "CheckIn ";
        } else if (SocialFragment.whatAction == 1) {
            action = "Update ";
        } else if (SocialFragment.whatAction == 2) {
            action = "CheckOut ";
            // Check-out replaces the URL ending even when a URL exists.
            finalAction = " Live data link has been deactivated.";
        }
        if (mActivity.publicURL != null && !mActivity.publicURL.isEmpty() && mActivity.dashboardIsShared) {
            shareText = "#IStreme " + action + " " + new SimpleDateFormat("hh:mm a").format(new Date(System.currentTimeMillis())) + ". Lat " + dlat + " Long " + dlon + " Alt " + dalt + "m" + heartRateUpdate + finalAction;
        } else {
            shareText = "#IStreme " + action + " " + new SimpleDateFormat("hh:mm a").format(new Date(System.currentTimeMillis())) + ". Lat " + dlat + " Long " + dlon + " Alt " + dalt + "m" + heartRateUpdate + " Public URL is not available";
        }
        // A 140-character text returns its first 117 characters; shorter text is returned whole.
        return shareText.substring(0, Math.min(shareText.length(), 117));
    }

    /**
     * Forwards every result to both SDK clients when they exist, then handles request code 1 from
     * the Instagram login screen. Result code 1 with a "token" extra counts as success. Anything
     * else resets the Instagram switch for a "social" caller. All exceptions from these steps are
     * caught and printed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, intent);
            }
            if (mTwitterAuthClient != null) {
                mTwitterAuthClient.onActivityResult(requestCode, resultCode, intent);
            }

            if (requestCode == 1) {
                if (resultCode == 1 && intent != null && intent.hasExtra("token")) {
                    String token = intent.getStringExtra("token");
                    // The token is saved before the details fetch, so isInstagramLogin is true
                    // even if that fetch fails. The connected event is likewise posted while the
                    // fetch is still running.
                    MyPreferences.setPref(mContext, "instagram_token", token);
                    getInstagramAccessToken(token);
                    eventBus.post(new InstagramEvent(true));
                } else {
                    if (isFrom.equalsIgnoreCase("social")) {
                        instagramStreaming = false;
                        SocialFragment.s_instagram.setChecked(false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server whether an account exists for socialType and socialId, then branches on the
     * outcome. The API reports a missing user by throwing with the message "User not found". A
     * "login" caller then goes to sign-up with the SignUp built by the login callback, and any
     * other caller registers the token. A found user sends a "login" caller to goFurther and any
     * other caller to setAuthTokenAPI. Other errors only show a toast.
     */
    public void callUserExistAPI() {
        final ProgressDialog progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
        final AtomicReference<IsUserExistApi.IsUserExistApiException> exception = new AtomicReference<>();
        VoidFunction threadFunction = new VoidFunction() {
            @Override
            public void Function() {
                try {
                    isUserExistApi.checkIsUserExist(socialType, socialId);
                } catch (IsUserExistApi.IsUserExistApiException ex) {
                    exception.set(ex);
                }
            }
        };

        VoidFunction uiFunction = new VoidFunction() {
            @Override
            public void Function() {
                progressDialog.dismiss();
                if (exception.get() != null) {
                    if (exception.get().getMessage().equalsIgnoreCase("User not found")) {
                        if (isFrom.equalsIgnoreCase("login")) {
                            // signUp is built only for "login" callers, which is why only this
                            // branch reads it.
                            signUp.setSocialType(socialType);
                            LoginFragment.goForSignUp(signUp);
                        } else {
                            setAuthTokenAPI();
                        }
                    } else {
                        handleError(exception.get());
                    }
                } else {
                    if (isFrom.equalsIgnoreCase("login")) {
                        goFurther();
                    } else {
                        setAuthTokenAPI();
                    }
                }
            }

            private void handleError(IsUserExistApi.IsUserExistApiException e) {
                Toast.makeText(AldevoApplication.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
        new MtThread().execute(threadFunction, uiFunction);
    }

    /**
     * Loads the logged-in user's name and email on a plain thread and, without waiting for it,
     * routes by subscription. Subscribed users land on WelcomeFragment with the back stack
     * cleared. Others get a dialog offering the subscription step or exit. A failed detail fetch
     * is caught on that thread and leaves the activity's fields unchanged.
     */
    public void goFurther() {
        Thread loggedInUserDetailsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LoggedInUserResponse response = null;
                AtomicReference<LoggedInUserApi.LoggedInUserApiException> exception = new AtomicReference<>();
                try {
                    response = loggedInUserApi.getLoggedInUserDetails();
                    mActivity.firstName = response.getFirstName();
                    mActivity.lastName = response.getLastName();
                    mActivity.userEmail = response.getEmail();
                } catch (LoggedInUserApi.LoggedInUserApiException ex) {
                    exception.set(ex);
                }
            }
        });
        loggedInUserDetailsThread.start();

        if (mActivity.isSubscribed) {
            FragmentManager fm = mActivity.getSupportFragmentManager();
            // Popping with null and POP_BACK_STACK_INCLUSIVE removes every back-stack entry, so
            // pressing back on the welcome screen doesn't return to login.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.fl_splash_container, new WelcomeFragment(), WelcomeFragment.class.getName());
            transaction.commit();
        } else {
            new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme)
                    .setMessage("A subscription is required to continue using this app.(3)")
                    .setCancelable(false)
                    .setPositiveButton("Subscribe", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            FragmentManager fm = mActivity.getSupportFragmentManager();
                            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            Bundle b = new Bundle();
                            b.putString("isFrom", "login");
                            SignupStep5Fragment signupStep5Fragment = new SignupStep5Fragment();
                            signupStep5Fragment.setArguments(b);
                            FragmentTransaction transaction = fm.beginTransaction();
                            transaction.replace(R.id.fl_splash_container, signupStep5Fragment, WelcomeFragment.class.getName());
                            transaction.commit();
                        }
                    })
                    .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Exit only marks the user as logged out in preferences and closes the
                            // dialog; the screen underneath stays.
                            MyPreferences.setPref(mActivity, "is_user_logged_in", "NO");
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Sends socialType, socialToken and socialId to the server so the account is linked to this
     * network. Success is silent; only a failure shows a toast.
     */
    private void setAuthTokenAPI() {
        final ProgressDialog progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        final AtomicReference<SetAuthTokenApi.SetAuthTokenApiException> exception = new AtomicReference<>();
        VoidFunction threadFunction = new VoidFunction() {
            @Override
            public void Function() {
                try {
                    setAuthTokenResponse = setAuthTokenApi.setAuthToken(socialType, socialToken, socialId);
                } catch (SetAuthTokenApi.SetAuthTokenApiException ex) {
                    exception.set(ex);
                    if (setAuthTokenResponse != null) setAuthTokenResponse = null;
                }
            }
        };

        VoidFunction uiFunction = new VoidFunction() {
            @Override
            public void Function() {
                progressDialog.dismiss();
                if (exception.get() != null) {
                    handleError(exception.get());
                }
            }

            private void handleError(SetAuthTokenApi.SetAuthTokenApiException e) {
                Toast.makeText(AldevoApplication.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
        // From API 11 on, the task is handed to AsyncTask's shared thread pool rather than the
        // plain execute path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new MtThread().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, threadFunction, uiFunction);
        } else {
            new MtThread().execute(threadFunction, uiFunction);
        }
    }

    /**
     * Sends one update to every network whose switch is on. The server share for Twitter and
     * Facebook and the Instagram share run asynchronously, and each dismisses the shared dialog
     * when it finishes. WhatsApp is started straight away. On the onSatNetwork path, Instagram is
     * skipped, setInReachPaused(false) is called, and the dialog is closed here unless the server
     * share is still running.
     */
    public void doSocialSharing() {
        final ProgressDialog progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Must run before the Instagram step, which needs to know whether a server share will
        // close the dialog.
        boolean otherShareInProgress = doShareViaAldevoApi(progressDialog);
        doWhatsappShare();

        if (!connectionStatus.onSatNetwork()) {
            doInstagramShare(progressDialog, otherShareInProgress);
        } else {
            connectionStatus.getPowerModeManager().getPowerMode().setInReachPaused(false);
            if (!otherShareInProgress) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Sends the share text as plain text straight to WhatsApp when its switch is on. If WhatsApp
     * has no launch intent, nothing is sent and no message is shown.
     */
    private void doWhatsappShare() {
        if (SocialFragment.s_whatsapp.isChecked()) {
            Intent sendWhatsApp = mActivity.getPackageManager().getLaunchIntentForPackage("com.whatsapp");

            if (sendWhatsApp != null) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setPackage("com.whatsapp");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getShareText());
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        }
    }

    /**
     * Builds one server request carrying the long caption, the 117-character short text and a
     * 512x512 map URL, lists the networks whose switches are on, and sends it on a worker. Returns
     * true only when at least one network was listed, meaning a send is running that will close
     * the dialog. With no networks nothing is sent and false is returned.
     */
    private boolean doShareViaAldevoApi(final ProgressDialog progressDialog) {
        final SocialShareApi.SocialShareRequest request = socialShareApi.newRequest();
        request.setMessage(getShareText());
        request.setShortMessage(getTwitterShareText());
        request.setImageUrl(mapApi.getMapUrl(mActivity, mActivity.guid.trim(), 512, 512));

        boolean isShareApiNeeded = false;
        List<String> networks = new ArrayList<>();


        // Twitter sends the token secret stored by twitterCallBack or isTwitterLogin. Facebook is
        // additionally gated on mActivity.facebookEnabled.
        if (twitterTokenSecret != null && SocialFragment.s_twitter.isChecked()) {
            networks.add("TWITTER");
            request.setTwitterTokenSecret(twitterTokenSecret);
        }

        if (mActivity.facebookEnabled && SocialFragment.s_facebook.isChecked()) {
            networks.add("FACEBOOK");
        }

        if (networks.size() != 0) {
            isShareApiNeeded = true;
            // Joined with commas, so both switches on gives "TWITTER,FACEBOOK".
            request.setNetworks(roboguice.util.Strings.join(",", networks));
            final AtomicReference<SocialShareApi.SocialShareApiException> exception = new AtomicReference<>();
            VoidFunction threadFunction = new VoidFunction() {
                @Override
                public void Function() {
                    try {
                        request.send();
                    } catch (SocialShareApi.SocialShareApiException e) {
                        exception.set(e);
                    }
                }
            };

            VoidFunction uiFunction = new VoidFunction() {
                @Override
                public void Function() {
                    // setInReachPaused(false) is called only on failure here; the dialog is closed
                    // in both cases.
                    if (exception.get() != null) {
                        handleError(exception.get());
                        connectionStatus.getPowerModeManager().getPowerMode().setInReachPaused(false);
                    }
                    progressDialog.dismiss();
                }

                private void handleError(SocialShareApi.SocialShareApiException e) {
                    Toast.makeText(AldevoApplication.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            };

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new MtThread().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, threadFunction, uiFunction);
            } else {
                new MtThread().execute(threadFunction, uiFunction);
            }
        }
        return isShareApiNeeded;
    }

    /**
     * Fetches a 512x512 map on a worker, captions it, saves it as a PNG under the ALDEVO folder on
     * external storage and opens Instagram with it. When the Instagram switch is off, it only
     * closes the dialog, and only if no server share is running.
     */
    private void doInstagramShare(final ProgressDialog progressDialog, final boolean otherShareInProgress) {
        if (!SocialFragment.s_instagram.isChecked()) {
            if (!otherShareInProgress) {
                progressDialog.dismiss();
            }
        } else {
            final AtomicReference<MapApi.MapApiException> exception = new AtomicReference<>();
            VoidFunction threadFunction = new VoidFunction() {
                @Override
                public void Function() {
                    // Checked again on the worker because the network state can change between
                    // doSocialSharing and this point; on that network no map is fetched.
                    if (!connectionStatus.onSatNetwork()) {
                        try {
                            Log.d("SOCIAL:", "Getting  Map");
                            Bitmap b = mapApi.getMap(mActivity, mActivity.guid.trim(), 512, 512);
                            // getFinalBitmap runs here on the worker, so the captioning work stays
                            // off the UI thread.
                            bitmapMapResponse = getFinalBitmap(b);
                        } catch (MapApi.MapApiException ex) {
                            exception.set(ex);
                            Log.d("SOCIAL:", "Exception Getting  Map : " + ex.getMessage().toString());
                            if (bitmapMapResponse != null) bitmapMapResponse = null;
                            connectionStatus.getPowerModeManager().getPowerMode().setInReachPaused(false);
                        }
                    } else {
                        connectionStatus.getPowerModeManager().getPowerMode().setInReachPaused(false);
                    }
                }
            };

            VoidFunction uiFunction = new VoidFunction() {
                @Override
                public void Function() {
                    if (exception.get() != null) {
                        progressDialog.dismiss();
                        handleError(exception.get());
                        connectionStatus.getPowerModeManager().getPowerMode().setInReachPaused(false);
                    } else {
                        if (bitmapMapResponse != null) {
                            String foldername = "ALDEVO";
                            // The name is "aldevo" plus the current millisecond count, with no
                            // extension. It is stored in current_image_name before the file is
                            // written, so shareOnInstagram builds the same path.
                            String filename = "aldevo" + System.currentTimeMillis();
                            mActivity.current_image_name = filename;
                            try {
                                File file = new File(Environment.getExternalStorageDirectory(), foldername);
                                // File.delete removes only an empty directory. When earlier images
                                // are in the folder, the delete fails, mkdir then fails too, and
                                // the existing folder is reused.
                                if (!file.exists()) {
                                    file.mkdir();
                                } else {
                                    file.delete();
                                    file.mkdir();
                                }
                                FileOutputStream fos = null;
                                try {
                                    fos = new FileOutputStream(String.format(Environment.getExternalStorageDirectory() + "/" + foldername + "/" + filename));
                                    if (fos != null) {
                                        // PNG is lossless, so the quality argument 50 doesn't
                                        // change the output.
                                        bitmapMapResponse.compress(Bitmap.CompressFormat.PNG, 50, fos);
                                        fos.close();
                                    }
                                } catch (Exception ex) {
                                    Log.d("SOCIAL:", "Exception1 building image : " + ex.getMessage().toString());
                                    connectionStatus.getPowerModeManager().getPowerMode().setInReachPaused(false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d("SOCIAL:", "Exception2 building image : " + e.getMessage().toString());
                                connectionStatus.getPowerModeManager().getPowerMode().setInReachPaused(false);
                            }
                            // The network and the switch are checked once more, since either may
                            // have changed while the map was loading.
                            if (!connectionStatus.onSatNetwork() && SocialFragment.s_instagram.isChecked()) {
                                shareOnInstagram();
                            }
                            connectionStatus.getPowerModeManager().getPowerMode().setInReachPaused(false);
                        } else {
                            connectionStatus.getPowerModeManager().getPowerMode().setInReachPaused(false);
                        }
                    }
                    // Closes the dialog on every path, including when the server share is still
                    // running.
                    progressDialog.dismiss();
                }

                private void handleError(MapApi.MapApiException e) {
                    Toast.makeText(AldevoApplication.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            };

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new MtThread().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, threadFunction, uiFunction);
            } else {
                new MtThread().execute(threadFunction, uiFunction);
            }
        }
    }
}
