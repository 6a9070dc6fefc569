/*
 * Drives the login screen: it checks the typed credentials, authenticates through the login API on
 * a background task, and falls back to locally cached salted hashes when the service is
 * unreachable or the call fails with an IO error. The background function stores its result in
 * loginResponse and the UI function that runs afterwards reads it. The static username and
 * password fields, written during validation, are read by every later step. After a successful
 * login the flow either runs a Google Play in-app billing inventory check or calls goFurther
 * directly. goFurther applies the subscription gate and calls continueLogin, which persists
 * credentials and replaces the back stack with the welcome screen.
 */
package aldevo.android.wicisandroid.lrf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.mt.mtframework.MtThread;
import com.mt.mtframework.VoidFunction;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.inject.Inject;

import trikita.log.Log;

import aldevo.android.wicisandroid.NewMainActivity;
import aldevo.android.wicisandroid.R;
import aldevo.android.wicisandroid.SocialBaseFragment;
import aldevo.android.wicisandroid.WelcomeFragment;
import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.inapp.IabHelper;
import aldevo.android.wicisandroid.inapp.IabResult;
import aldevo.android.wicisandroid.inapp.Inventory;
import aldevo.android.wicisandroid.inapp.Purchase;
import aldevo.android.wicisandroid.model.SignUp;
import aldevo.android.wicisandroid.remote.ConnectionStatusProvider;
import aldevo.android.wicisandroid.response.LoggedInUserResponse;
import aldevo.android.wicisandroid.response.LoginResponse;
import aldevo.android.wicisandroid.util.CommonMethods;
import aldevo.android.wicisandroid.util.DateUtil;
import aldevo.android.wicisandroid.util.MyPreferences;
import aldevo.android.wicisandroid.webapi.LoggedInUserApi;
import aldevo.android.wicisandroid.webapi.LoginApi;
import aldevo.android.wicisandroid.webapi.SendUserTierApi;

/**
 * Fragment to handle login UI and action events
 */
public class LoginFragment extends SocialBaseFragment implements View.OnClickListener {

    /**
     * Tag used by the in-app billing log lines below.
     */
    private static final String TAG = LoginFragment.class.getSimpleName();

    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

    /**
     * Decides whether login runs through MyThread's satellite wait loop, and supplies the power
     * mode and link status that the loop polls.
     */
    @Inject
    private ConnectionStatusProvider connectionStatus;

    EditText et_username, et_password;

    Button btn_login, btn_fb_login, btn_twitter_login, btn_instagram_login;

    TextView tv_signup, tv_forgot;

    ImageView iv_login_bg;

    /**
     * Static, so every instance shares them: isValidationOk overwrites them on each login tap, and
     * the background login, cached-credential match, tier reports and continueLogin's hashing all
     * read these same values later.
     */
    static String username, password;

    @Inject
    private LoginApi loginApi;

    @Inject
    private LoggedInUserApi loggedInUserApi;

    @com.google.inject.Inject
    public SendUserTierApi sendUserTierApi;

    /**
     * Set only by the background function in callLoginAPI and reset to null at the start of each
     * attempt; the UI function treats null as "no fresh server answer" and uses cached preferences
     * instead.
     */
    private LoginResponse loginResponse;

    private boolean pendingPublishReauthorization = false;

    /**
     * Upper bound on MyThread's polling iterations; each iteration sleeps one second, so the
     * default of 70 waits roughly 70 seconds for a satellite link before giving up.
     */
    public int connectionWaitTimeout = 70;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        iv_login_bg = (ImageView) view.findViewById(R.id.iv_login_bg);

        // A stripped build shows the lite background image; any other build shows the full one.
        if (mActivity.isStripped) {
           iv_login_bg.setBackground(mActivity.getResources().getDrawable(R.drawable.final_login_lite));
        } else {
            iv_login_bg.setBackground(mActivity.getResources().getDrawable(R.drawable.final_login));
        }

        et_username = (EditText) view.findViewById(R.id.et_username);
        et_password = (EditText) view.findViewById(R.id.et_password);
        btn_login = (Button) view.findViewById(R.id.btn_login);
        btn_fb_login = (Button) view.findViewById(R.id.btn_fb_login);
        btn_twitter_login = (Button) view.findViewById(R.id.btn_twitter_login);
        btn_instagram_login = (Button) view.findViewById(R.id.btn_instagram_login);
        tv_signup = (TextView) view.findViewById(R.id.tv_signup);
        tv_forgot = (TextView) view.findViewById(R.id.tv_forgot);
        btn_login.setOnClickListener(this);
        btn_fb_login.setOnClickListener(this);
        btn_twitter_login.setOnClickListener(this);
        btn_instagram_login.setOnClickListener(this);
        tv_signup.setOnClickListener(this);
        tv_forgot.setOnClickListener(this);
        // Prefills the user name saved by continueLogin on the last successful login, so a
        // returning user only has to type the password.
        et_username.setText(MyPreferences.getPref(AldevoApplication.getContext(), "user_name"));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle bundle) {
        super.onActivityCreated(bundle);
        Log.d("LOGIN HERE @>>");
        try {
            // Logs a SHA digest of each signing certificate of the named package; any exception,
            // including a missing package, only prints a stack trace, so the login screen keeps
            // working.
            PackageInfo info = mActivity.getPackageManager().getPackageInfo("aldevo.android.wicisandroid_dev", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures)
            {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                android.util.Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
                System.out.println("KeyHash = " + Base64.encodeToString(md.digest(),0));
            }
        }

        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // Validation also stores the trimmed text into the static username and password
                // fields, which callLoginAPI relies on.
                if (isValidationOk()) {
                    mActivity.hideKeyboard();
                    // With the service reachable, login starts at once; otherwise a dialog offers
                    // choices, and every path except the three-button dialog's plain OK still ends
                    // in callLoginAPI, so the cached-credential fallback can run.
                    if (mActivity.aldevoIsAvailable()) {
                        callLoginAPI();
                    } else {
                        // When no satellite network or equipment is present, only an OK button is
                        // shown, and pressing it still attempts login so the offline path can
                        // match cached credentials.
                        if (!connectionStatus.onSatNetwork() && !mActivity.networksIsConnectedToSatEquipment()) {
                            new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme)
                                    .setMessage(getString(R.string.network_is_not_available)).setCancelable(false)
                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            callLoginAPI();
                                        }
                                    }).show();
                        } else {
                            // Satellite gear is available, so the dialog offers three choices: OK
                            // just closes it, the neutral button switches to satellite, and the
                            // negative button selects no satellite (rb_none) and retries.
                            new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme)
                                    .setMessage(getString(R.string.network_is_not_available)).setCancelable(false)
                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    }).setNeutralButton(getString(R.string.try_sat), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Picks the first available satellite option in a fixed order;
                                    // if none is flagged available, no network is selected, but
                                    // login is still attempted.
                                    if (mActivity.ThurayaIsAvailable) {
                                        mActivity.selectNetwork(R.id.rb_thuraya);
                                    } else if (mActivity.IGoIsAvailable) {
                                        mActivity.selectNetwork(R.id.rb_iridium_go);
                                    } else if (mActivity.SidekickIsAvailable) {
                                        mActivity.selectNetwork(R.id.rb_iridium);
                                    }
                                    dialog.dismiss();

                                    callLoginAPI();

                                }
                            }).setNegativeButton(getString(R.string.try_terra), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mActivity.selectNetwork(R.id.rb_none);
                                    dialog.dismiss();

                                    callLoginAPI();
                                }
                            }).show();
                        }
                    }
                }
                break;
            case R.id.btn_fb_login:
                connectFacebook("login");
                break;
            case R.id.btn_twitter_login:
                connectTwitter("login");
                break;
            case R.id.btn_instagram_login:
                connectInstagram("login");
                break;
            case R.id.tv_signup:
                // The sign-up chooser dialog's express and advanced buttons both open step one of
                // sign-up and differ only in the flag passed to goToSignUp.
                final Dialog setupDialog = new Dialog(mActivity);
                setupDialog.setContentView(R.layout.dialog_setup);
                setupDialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        setupDialog.dismiss();
                    }
                });
                setupDialog.findViewById(R.id.express).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        setupDialog.dismiss();
                        goToSignUp(true);
                    }
                });
                setupDialog.findViewById(R.id.advanced).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        setupDialog.dismiss();
                        goToSignUp(false);
                    }
                });
                setupDialog.setCancelable(true);
                setupDialog.show();
                break;
            case R.id.tv_forgot:
                FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // The forgot-password screen is added on top of login rather than replacing it,
                // and goes on the back stack, so Back returns to the login form.
                fragmentTransaction.add(R.id.fl_splash_container, new ForgotPasswordFragment());
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                fragmentTransaction.addToBackStack(SignupStep1Fragment.class.getName());
                fragmentTransaction.commit();
                break;
        }
    }

    private void goToSignUp(boolean isExpressSetup) {
        FragmentManager signupFragmentManager = mActivity.getSupportFragmentManager();
        Bundle bundle = new Bundle();
        // Step one of sign-up reads the express-setup choice from the "IES" argument.
        bundle.putBoolean("IES", isExpressSetup);
        FragmentTransaction signupFragmentTransaction = signupFragmentManager.beginTransaction();
        SignupStep1Fragment signupStep1Fragment = new SignupStep1Fragment();
        signupStep1Fragment.setArguments(bundle);
        signupFragmentTransaction.add(R.id.fl_splash_container, signupStep1Fragment);
        signupFragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        signupFragmentTransaction.addToBackStack(SignupStep1Fragment.class.getName());
        signupFragmentTransaction.commit();

    }

    /**
     * Validates user credentials.
     * @return true if all credentials are correct otherwise return false
     */
    private boolean isValidationOk() {
        // Checks run in order and stop at the first failure, showing only that failure's toast.
        // For example, " Bob1 " is trimmed to "Bob1", passes both non-empty checks, then fails the
        // lowercase rule.
        boolean retVal = false;

        username = et_username.getText().toString().trim();
        password = et_password.getText().toString().trim();

        if (!commonMethods.isValidString(username)) {
            commonMethods.showToast(mActivity, getString(R.string.val_uname));

        } else if (!commonMethods.isValidString(password)) {
            commonMethods.showToast(mActivity, getString(R.string.val_password));

        } else if (!isLowerCaseAlphanumeric(username)) {
            commonMethods.showToast(mActivity, "User names must be all lowercase with no spaces");

        } else {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Checks that the string contains only lowercase letters and digits
     * @param str receives the string
     * @return true if every character is a lowercase letter or a digit otherwise return false
     */
    public static boolean isLowerCaseAlphanumeric(String str) {
        // An empty string returns true because the loop never runs; callers rule that case out
        // first. Character.isLowerCase also accepts non-ASCII lowercase letters such as 'é'.
        // "abc9" passes, while "ab_c" fails at '_'.
        boolean ok = true;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (Character.isLowerCase(c) || Character.isDigit(c)) {
                continue;
            }
            ok = false;
            break;
        }
        return ok;
    }


    private ProgressDialog progressDialog;
    /**
     * Calls the login API to authenticate the user
     */
    public void callLoginAPI() {
        // Shown for the whole attempt and dismissed first thing in the UI function; on the
        // satellite path MyThread also shows its own separate dialog.
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Carries a login failure from the worker thread to the UI function, which runs later on
        // the main thread.
        final AtomicReference<LoginApi.LoginApiException> exception = new AtomicReference<>();

        // When this is done, check google subscription; and call checkForSubscription()
        // From there, do go further.
        VoidFunction threadFunction = new VoidFunction() {
            public void Function() {
                // Clears any response left by an earlier attempt, so the UI function cannot
                // mistake stale data for a fresh login.
                loginResponse = null;

                    // If the service is unavailable, no request is made and loginResponse stays
                    // null, which the UI function treats as offline.
                    if (mActivity.aldevoIsAvailable()) {
                        try {
                            loginResponse = loginApi.getLogin(username, password);
                        } catch (LoginApi.LoginApiException ex) {
                            exception.set(ex);
                            // Connection error; try cached credentials
                            if (loginResponse != null) {
                                loginResponse = null;
                            }
                        }
                    }

            }
        };

        VoidFunction uiFunction = new VoidFunction() {
            public void Function() {
                boolean proceedWithLogin = false;

                progressDialog.dismiss();

                // Three cases enter this block: an IO error, a successful response, or an
                // unreachable service. Any other API error skips it and only shows the error
                // message. For example, a rejected login with the service reachable gives a non-IO
                // exception and a null response, so handleError runs.
                if ((exception.get() != null && exception.get().getMessage().compareTo(LoginApi.IO_ERROR) == 0) ||
                        loginResponse != null || !mActivity.aldevoIsAvailable()) {
                    // Try cached credentials
                    mActivity.sessionId = MyPreferences.getPref(AldevoApplication.getContext(), "session_id");

                    mActivity.checkForGoogleSubscription =
                            MyPreferences.getBooleanPref(AldevoApplication.getContext(), "requires_subscription");

                    mActivity.currentTier = mActivity.isStripped ? "TIER_TWO" :
                            MyPreferences.getPref(mActivity, "");

                    mActivity.subscriptionStartDate =
                            MyPreferences.getLongPref(mActivity, "subscription_start_date");

                    // The user name is compared case-insensitively with either stored pair, and
                    // the password is verified by re-hashing it with each stored value's own salt,
                    // never compared as plain text.
                    if ((username.equalsIgnoreCase(MyPreferences.getPref(AldevoApplication.getContext(), "user_name")) &&
                            matchesStored(password, MyPreferences.getPref(AldevoApplication.getContext(), "password"))) ||
                            (username.equalsIgnoreCase(MyPreferences.getPref(AldevoApplication.getContext(), "saved_user_name")) &&
                                    matchesStored(password, MyPreferences.getPref(AldevoApplication.getContext(), "saved_password")))) {

                        // An offline match keeps the cached values and warns the user; an online
                        // match refreshes the subscription fields from the server and persists
                        // them.
                        if (loginResponse == null) {
                            Toast.makeText(
                                    AldevoApplication.getContext(),
                                    "No Network found. Logging in with cached credentials.  Functionality may be reduced...",
                                    Toast.LENGTH_LONG).show();
                        } else {
                            mActivity.checkForGoogleSubscription = loginResponse.requiresSubscription();
                            MyPreferences.setPref(mActivity, "requires_subscription", mActivity.checkForGoogleSubscription);
                            mActivity.currentTier = mActivity.isStripped ? "TIER_TWO" : loginResponse.getCurrentTier();
                            MyPreferences.setPref(mActivity, "", mActivity.currentTier);
                            mActivity.subscriptionStartDate = loginResponse.getSubscriptionStartDate();
                            MyPreferences.setPref(mActivity, "subscription_start_date", mActivity.subscriptionStartDate);
                            mActivity.loggedIn = true;

                        }

                        proceedWithLogin = true;
                    } else if (loginResponse != null) {
                        proceedWithLogin = true;
                        MyPreferences.removePref(mActivity);

                        MyPreferences.setPref(AldevoApplication.getContext(), "session_id", mActivity.sessionId);
                        mActivity.checkForGoogleSubscription = loginResponse.requiresSubscription();
                        MyPreferences.setPref(mActivity, "requires_subscription", mActivity.checkForGoogleSubscription);
                        mActivity.currentTier = mActivity.isStripped ? "TIER_TWO" : loginResponse.getCurrentTier();
                        MyPreferences.setPref(mActivity, "", mActivity.currentTier);
                        mActivity.subscriptionStartDate = loginResponse.getSubscriptionStartDate();
                        MyPreferences.setPref(mActivity, "subscription_start_date", mActivity.subscriptionStartDate);
                        mActivity.loggedIn = true;

                    } else {
                        Toast.makeText(
                                AldevoApplication.getContext(),
                                "No matching cached credentials found.  Please try later when a network is available.",
                                Toast.LENGTH_LONG).show();
                    }

                    // Set whenever this block runs, even when no cached credentials matched and
                    // login does not proceed.
                    mActivity.loginAttemptComplete = true;
                } else if (exception.get() != null) {
                    handleError(exception.get());
                }

                if (proceedWithLogin) {
                    if (loginResponse != null) {
                        // Analytics events are sent only for a fresh server login, not for cached
                        // offline logins.
                        if (mActivity.enableAppsFlyer) {
                            AppsFlyerLib.getInstance().setCustomerUserId(username);
                            Map<String, Object> inApp_eventValue = new HashMap<String, Object>();
                            inApp_eventValue.put("af_level", 2);
                            inApp_eventValue.put("af_score", 100);
                            AppsFlyerLib.getInstance().trackEvent(mActivity, "af_level_achieved",
                                    inApp_eventValue);
                        }
                    }

                    // The billing check runs only when the service is reachable, a subscription is
                    // required, and it started more than 14 days ago. A start 20 days back runs
                    // checkForSubscription, while 10 days back marks the user subscribed, reports
                    // tier "true" and goes straight on.
                    if (mActivity.aldevoIsAvailable() && mActivity.checkForGoogleSubscription &&
                            (DateUtil.dateDifferenceInDays(mActivity.subscriptionStartDate,
                                    System.currentTimeMillis()) > 14)) {
                        checkForSubscription();
                    } else {
                        mActivity.isSubscribed = true;
                        if(mActivity.aldevoIsAvailable()) {
                            mActivity.callSendUserTierAPI(username, mActivity.currentTier, "true");
                        }
                        goFurther();
                    }
                }

            }

            // Shows the API exception's message as the only feedback for non-IO login failures.
            private void handleError(LoginApi.LoginApiException exception) {
                Toast.makeText(AldevoApplication.getContext(), exception.getMessage(), Toast.LENGTH_LONG).show();
            }

        };

        // On a satellite link (Thuraya too), use MyThread so progress can be reported while waiting for a connection
        if (connectionStatus.onSatNetwork()) {
            // On a satellite link MyThread waits for connectivity before running the background
            // function. From Honeycomb on, both task types run on the shared thread pool so they
            // are not queued behind other AsyncTasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new MyThread().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, threadFunction, uiFunction);
            } else {
                new MyThread().execute(threadFunction, uiFunction);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new MtThread().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, threadFunction, uiFunction);
            } else {
                new MtThread().execute(threadFunction, uiFunction);
            }
        }
    }

    /**
     * Tracks the login, fetches the logged in user details such as email, firstname, lastname
     * in the background and moves on to the welcome or subscription screen
     */
    @Override
    public void goFurther() {

        // Turns analytics off in the activity for the rest of the session once the service is
        // found unreachable.
        if (!mActivity.aldevoIsAvailable()) {
            mActivity.enableAppsFlyer = false;
        }

        // The same map is sent twice: first as a level-3 event, then, with af_success added, as
        // the login event.
        if (mActivity.enableAppsFlyer) {
            Map<String, Object> inApp_eventValue = new HashMap<>();
            inApp_eventValue.put("af_level", 3);
            inApp_eventValue.put("af_score", 100);
            AppsFlyerLib.getInstance().trackEvent(mActivity, "af_level_achieved",
                    inApp_eventValue);
            inApp_eventValue.put("af_success", "true");
            AppsFlyerLib.getInstance().trackEvent(mActivity, "af_login", inApp_eventValue);
        }
        // Get logged in user details. but does not need to block

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final AtomicReference<LoggedInUserApi.LoggedInUserApiException> exception = new AtomicReference<>();

                LoggedInUserResponse loggedInUserResponse = null;

                // Fetches the user's name and email on a plain thread; the results go to activity
                // fields and preferences, and any API exception is caught so it cannot block
                // login.
                if (mActivity.aldevoIsAvailable()) {
                    try {
                        loggedInUserResponse = loggedInUserApi.getLoggedInUserDetails();

                        mActivity.firstName = loggedInUserResponse.getFirstName();
                        mActivity.lastName = loggedInUserResponse.getLastName();
                        mActivity.userEmail = loggedInUserResponse.getEmail();

                        MyPreferences.setPref(mActivity, "first_name", mActivity.firstName);
                        MyPreferences.setPref(mActivity, "last_name", mActivity.lastName);
                        MyPreferences.setPref(mActivity, "user_email", mActivity.userEmail);

                    } catch (LoggedInUserApi.LoggedInUserApiException ex) {
                        exception.set(ex);
                    }
                }
            }
        });
        // The thread is not joined, so navigation below may finish before the name and email
        // fields are filled.
        t.start();

        // Full build: continue if the start date is not -1 and is either ≤ 0 or within 14 days,
        // else continue if subscribed, else ask. A start of 0 continues; -1 defers to
        // isSubscribed; 30 days old and unsubscribed shows the dialog.
        if (!mActivity.isStripped) {
            if ((mActivity.subscriptionStartDate != -1) && (mActivity.subscriptionStartDate <= 0 ||
                    DateUtil.dateDifferenceInDays(mActivity.subscriptionStartDate, System.currentTimeMillis()) <= 14)) {
                continueLogin();
            } else if (mActivity.isSubscribed) {
                continueLogin();
            } else {
                // Subscribe clears the whole back stack and shows sign-up step five marked as
                // coming from login; Exit only records the user as logged out and closes the
                // dialog, leaving the login form in place.
                new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme)
                        .setMessage("A subscription is required to continue using this app.").setCancelable(false)
                        .setPositiveButton("Subscribe", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                Bundle b = new Bundle();
                                b.putString("isFrom", "login");
                                SignupStep5Fragment signupStep5Fragment = new SignupStep5Fragment();
                                signupStep5Fragment.setArguments(b);
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.replace(R.id.fl_splash_container, signupStep5Fragment, WelcomeFragment.class.getName());
                                fragmentTransaction.commit();
                            }
                        }).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        MyPreferences.setPref(mActivity, "is_user_logged_in", "NO");
                        dialog.dismiss();
                    }
                }).show();
            }
        } else {
            // Stripped build: the gate applies only when the start date is positive and more than
            // 14 days old; then a subscription or any status other than NO_SUBS, such as a lite
            // purchase, lets login continue.
            if (mActivity.subscriptionStartDate > 0 &&
                    DateUtil.dateDifferenceInDays(mActivity.subscriptionStartDate, System.currentTimeMillis()) > 14) {

                if (mActivity.isSubscribed || mActivity.subscriptionStatus != NewMainActivity.NO_SUBS) {
                    continueLogin();
                } else {
                    new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme)
                            .setMessage("A subscription is required to continue using this app.(1)").setCancelable(false)
                            .setPositiveButton("Subscribe", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                                    fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    Bundle b = new Bundle();
                                    b.putString("isFrom", "login");
                                    SignupStep5Fragment signupStep5Fragment = new SignupStep5Fragment();
                                    signupStep5Fragment.setArguments(b);
                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                    fragmentTransaction.replace(R.id.fl_splash_container, signupStep5Fragment, WelcomeFragment.class.getName());
                                    fragmentTransaction.commit();
                                }
                            }).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            MyPreferences.setPref(mActivity, "is_user_logged_in", "NO");
                            dialog.dismiss();
                        }
                    }).show();
                }
            } else {
                continueLogin();
            }
        }
    }

    private void continueLogin() {
        // Each hashOf call draws a new salt, so the two stored password strings differ, yet either
        // one matches the same password in matchesStored.
        MyPreferences.setPref(mActivity, "is_user_logged_in", "YES");
        MyPreferences.setPref(mActivity, "user_name", username);
        MyPreferences.setPref(mActivity, "password", hashOf(password, null));

        MyPreferences.setPref(mActivity, "saved_user_name", username);
        MyPreferences.setPref(mActivity, "saved_password", hashOf(password, null));

        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        try {
            // Popping the whole stack leaves the welcome screen as the only entry. An
            // IllegalStateException, which this call throws once state has been saved, is only
            // logged; committing with state loss lets the replace still happen from an
            // asynchronous callback.
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fl_splash_container, new WelcomeFragment(), WelcomeFragment.class.getName());

        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * What the cached log-in keeps of a password: "salt:hash", the PBKDF2 hash of the password with
     * that salt (a new random one when salt is null), never the password itself.
     */
    private static String hashOf(String password, String salt) {
        // PBKDF2-HMAC-SHA1 with 10000 iterations and a 256-bit key. A new salt is 16 random bytes
        // as 24 Base64 characters, and the UTF-8 bytes of that text feed the KDF. The 32-byte hash
        // becomes 44 characters, giving "salt:hash". Any failure is rethrown unchecked.
        try {
            if (salt == null) {
                byte[] random = new byte[16];
                new SecureRandom().nextBytes(random);
                salt = Base64.encodeToString(random, Base64.NO_WRAP);
            }
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt.getBytes("UTF-8"), 10000, 256)).getEncoded();
            return salt + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when stored is hashOf(password) with stored's own salt.
     */
    private static boolean matchesStored(String password, String stored) {
        // Base64 never contains ':', so the first colon separates the salt from the hash. A value
        // with no colon (-1) or an empty salt (0) fails; otherwise the password is re-hashed with
        // that salt and the whole string is compared.
        int colon = stored.indexOf(':');
        return colon > 0 && stored.equals(hashOf(password, stored.substring(0, colon)));
    }

    /**
     * Checks the user's Google Play subscription
     */
    private IabHelper mHelper;

    /**
     * Setup and the inventory query are both asynchronous. goFurther runs only from the inventory
     * listener after a successful query; a setup or query failure is just logged, so the login
     * flow stops there.
     */
    private void checkForSubscription() {
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);
        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);
        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                } else {
                    Log.d(TAG, "Hooray, IAB is fully set up: " + result);
                    // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                    Log.d(TAG, "Setup successful. Querying inventory.");
                    try {
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        Log.e(TAG, "Error querying inventory. Another async operation in progress.");
                    }
                }
            }
        });
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Results are ignored once mHelper is null. A purchase state of 0 counts as owned. In a
        // stripped build, lite ownership leaves isSubscribed false but sets LITE_SUBS, which
        // goFurther's stripped gate still accepts; a full build accepts the old or full item.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;
            // Is it a failure?
            if (result.isFailure()) {
                Log.e(TAG, "Failed to query inventory: " + result);
            } else {
                Log.d(TAG, "Query inventory was successful.");
                // Do we have the subscription?
                if (mActivity.isStripped) {
                    Purchase fullPurchase = inventory.getPurchase(NewMainActivity.ITEM_SKU_FULL);
                    Purchase litePurchase = inventory.getPurchase(NewMainActivity.ITEM_SKU_LITE);
                    if ((fullPurchase != null) && (fullPurchase.getPurchaseState() == 0)) {
                        mActivity.isSubscribed = true;
                        mActivity.callSendUserTierAPI(username, mActivity.currentTier, "true");
                        mActivity.subscriptionStatus = NewMainActivity.FULL_SUBS;

                    } else if ((litePurchase != null) && (litePurchase.getPurchaseState() == 0)) {
                        mActivity.isSubscribed = false;
                        mActivity.callSendUserTierAPI(username, mActivity.currentTier, "true");
                        mActivity.subscriptionStatus = NewMainActivity.LITE_SUBS;
                    } else {
                        mActivity.isSubscribed = false;
                        mActivity.callSendUserTierAPI(username, mActivity.currentTier, "false");
                        mActivity.subscriptionStatus = NewMainActivity.NO_SUBS;
                    }
                } else {
                    Purchase premiumPurchase = inventory.getPurchase(NewMainActivity.ITEM_SKU_OLD);
                    Purchase fullPurchase = inventory.getPurchase(NewMainActivity.ITEM_SKU_FULL);

                    if (((premiumPurchase != null) && (premiumPurchase.getPurchaseState() == 0)) ||
                            ((fullPurchase != null) && (fullPurchase.getPurchaseState() == 0))) {
                        mActivity.isSubscribed = true;
                        mActivity.callSendUserTierAPI(username, mActivity.currentTier, "true");
                        mActivity.subscriptionStatus = NewMainActivity.FULL_SUBS;

                    } else {
                        mActivity.isSubscribed = false;
                        mActivity.callSendUserTierAPI(username, mActivity.currentTier, "false");
                        mActivity.subscriptionStatus = NewMainActivity.NO_SUBS;
                    }
                }
                goFurther();
            }
        }

    };

    /**
     * Static entry point that opens step one of sign-up with a partially filled SignUp under the
     * "SIGNUP" key, added on top of the current screen with a back-stack entry.
     */
    public static void goForSignUp(SignUp partialSignUp) {
        SignupStep1Fragment signupStep1Fragment = new SignupStep1Fragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("SIGNUP", partialSignUp);
        signupStep1Fragment.setArguments(bundle);
        FragmentManager signupFragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction signupFragmentTransaction = signupFragmentManager.beginTransaction();
        signupFragmentTransaction.add(R.id.fl_splash_container, signupStep1Fragment);
        signupFragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        signupFragmentTransaction.addToBackStack(SignupStep1Fragment.class.getName());
        signupFragmentTransaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs functions[0] on a worker thread after an optional wait for a satellite link, then runs
     * functions[1] on the main thread in onPostExecute, only when doQuery is true.
     */
    class MyThread extends AsyncTask<VoidFunction, String, Long> {

        VoidFunction mUIFunction;
        ProgressDialog progressDialog;
        /**
         * Becomes true inside the wait loop when internet status reaches 4, and is set true again
         * after the loop or when no waiting is needed.
         */
        Boolean doQuery = false;

        public MyThread() {
        }

        @Override
        protected void onPreExecute() {
            // If the device is in in-reach mode, that mode is paused and live mode is switched on
            // before waiting, so the link can come up.
            if (connectionStatus.getPowerModeManager().getPowerMode().getInReachMode()) {
                connectionStatus.getPowerModeManager().getPowerMode().setInReachPaused(true);
                connectionStatus.getPowerModeManager().setLiveMode(true);
            }

            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setMessage("Please wait...");
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Long doInBackground(VoidFunction... functions) {
            // Waits only on a satellite network without smart network mode; otherwise the request
            // runs immediately.
            if (connectionStatus.onSatNetwork() && !connectionStatus.smartNetworkMode()) {
                connectionStatus.getPowerModeManager().setLiveMode(true);

                boolean waitForConnection = false;
                int countSinceStatusChange = 0;

                // Polls once a second until the timeout count is reached, doQuery is set, or live
                // mode is switched off elsewhere.
                for (int i = 0; i < connectionWaitTimeout && !doQuery && connectionStatus.getPowerModeManager().isLiveMode();
                     i++) {
                    // Only internet status exactly 4 sets doQuery. Signal strength ≤ 3 reports low
                    // signal, and not being connected reports that the connection is still being
                    // established.
                    if (connectionStatus.getInternetStatus() >= 4 ||
                            connectionStatus.getSignalStrength() <= 3 || connectionStatus.connectedState()) {
                        countSinceStatusChange = 0;

                        if (connectionStatus.getSignalStrength() <= 3) {
                            publishProgress("Signal Strength(" + connectionStatus.getSignalStrength() + ") is too low to connect");
                        } else if (!connectionStatus.connectedState()) {
                            publishProgress("Connection establishing..");
                        } else if (connectionStatus.getInternetStatus() == 4) {
                            doQuery = true;
                        }
                    } else {
                        if (!waitForConnection) {
                            publishProgress("Connecting sat phone to the Internet.  Please wait... (" + i + ")");
                        }

                        waitForConnection = true;
                    }

                    try {
                        TimeUnit.SECONDS.sleep(1);
                        publishProgress(connectionStatus.getSatelliteConnectionDescription() + " (" + i + ")");

                        // After more than 10 polls with internet status 0, live mode is requested
                        // again and the counter resets, so a new attempt starts roughly every 11
                        // seconds.
                        if (++countSinceStatusChange > 10 && connectionStatus.getInternetStatus() == 0) {
                            connectionStatus.getPowerModeManager().setLiveMode(true);
                            Log.d("Satellite:  Trying to connect again");
                            countSinceStatusChange = 0;
                        }
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }

                // On timeout the user is told, live mode is dropped in in-reach mode, and after a
                // pause doQuery is forced true. The request is tried anyway, and a failure there
                // can still lead to cached-credential login.
                if (connectionStatus.getInternetStatus() != 4) {
                    publishProgress("Connection attempt timed out..");

                    if (connectionStatus.getPowerModeManager().getPowerMode().getInReachMode()) {
                        connectionStatus.getPowerModeManager().setLiveMode(false);
                    }

                    CommonMethods.mySleep(1);
                }

                doQuery = true;
            } else {
                doQuery = true;
            }

            // Stores the UI function for onPostExecute, which runs it on the main thread after
            // this worker returns.
            VoidFunction f = functions[0];

            if (doQuery) {
                publishProgress("Processing request...");
                CommonMethods.mySleep(1);
                f.Function();
            } else {
                progressDialog.dismiss();
            }

            mUIFunction = functions[1];
            return 0L;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Each progress message replaces this task's own dialog text and re-shows it.
            if (progressDialog != null) {
                progressDialog.setMessage(progress[0]);
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Long result) {
            // Dismisses only this task's dialog; the UI function then dismisses the one created in
            // callLoginAPI.
            progressDialog.dismiss();

            if (doQuery) {
                mUIFunction.Function();
            }
        }

    }
}
