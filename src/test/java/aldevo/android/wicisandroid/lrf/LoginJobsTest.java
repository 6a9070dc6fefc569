/*
 * Drives the login, sign-up, forgot-password and subscription screens of the started app against
 * server state kept in RestApi.current and purchases set up with Paid. Helpers find the fragment
 * in the splash container, type into and click its views, and poll with waitFor, which idles the
 * main looper each round and names the latest toast when it times out. Tests put users into
 * RestApi.current under its lock and read results back from the same object. Before each test an
 * ANDROID_ID is set; after it, the app is told to exit, the social SDK sessions are ended and
 * StandIns is started again, since one test stops it.
 */
package aldevo.android.wicisandroid.lrf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.Paid;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.common.eventbus.EventBus;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.twitter.sdk.android.core.TwitterCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import aldevo.android.wicisandroid.AppStartTest;
import aldevo.android.wicisandroid.NewMainActivity;
import aldevo.android.wicisandroid.R;
import aldevo.android.wicisandroid.WelcomeFragment;
import aldevo.android.wicisandroid.util.ExitAppEvent;
import aldevo.android.wicisandroid.util.MyPreferences;
import roboguice.RoboGuice;
import stubs.RestApi;
import stubs.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login, sign-up, forgot-password and subscription jobs, from the app's start against the
 * stand-in server and the billing stand-in (unpaid unless a test owns a subscription).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Static, so names stay distinct across the tests of a run even when two nanoTime values agree
     * modulo 100000.
     */
    private static int serial;
    private NewMainActivity main;

    @Before
    public void phone() {
        // Every phone has an ANDROID_ID (the live link's device address here); Robolectric leaves it unset.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60719");
    }

    @After
    public void tearDown() throws Exception {
        // Only when the test started the app; ExitAppEvent goes through the application injector's
        // bus.
        if (main != null) {
            // Stops the app's background work (live link, data service), as leaving the app does.
            RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(EventBus.class).post(new ExitAppEvent());
        }
        Paid.none();
        // The sign-in stand-ins keep their session for the process, as the SDKs do.
        LoginManager.getInstance().logOut();
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
        // Started again after each test because the offline test calls StandIns.stop.
        StandIns.start();
    }

    private static String newName(String prefix) {
        // Lowercase prefix plus digits, which passes the lowercase, no-spaces rule; for example
        // "exp" with nanoTime % 100000 = 4821 and serial 0 gives "exp48210".
        return prefix + (System.nanoTime() % 100000) + (serial++);
    }

    /** A user the server knows; startDaysAgo null leaves the start date unset. */
    private static RestApi.User account(String username, String password, boolean requiresSubscription, Integer startDaysAgo) {
        RestApi.User u = new RestApi.User();
        u.username = username;
        u.password = password;
        u.firstName = "Robin";
        u.lastName = "Trail";
        u.email = username + "@example.org";
        u.requiresSubscription = requiresSubscription;
        // The long literal makes the product long: 30 days gives 2,592,000,000 ms, which would
        // overflow an int.
        u.subscriptionStartDate = startDaysAgo == null ? null : System.currentTimeMillis() - startDaysAgo * 86400000L;
        // RestApi.current is locked because it is also read and changed while the app's requests
        // are handled.
        synchronized (RestApi.current) {
            RestApi.current.users.put(username, u);
        }
        return u;
    }

    /**
     * Unlike the Bluetooth tests' waitFor this only idles the looper and advances no clock, so
     * delayed posts do not run; the deadline is 20 s and each round idles before checking.
     */
    private void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(main.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what + "; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    private Fragment top() {
        // Each screen in these flows is a fragment placed in fl_splash_container, so this returns
        // whichever is showing now.
        return main.getSupportFragmentManager().findFragmentById(R.id.fl_splash_container);
    }

    private View topView() {
        return top().getView();
    }

    private void type(int id, String text) {
        ((EditText) topView().findViewById(id)).setText(text);
    }

    private void click(int id) {
        topView().findViewById(id).performClick();
        // Idling after the click runs the work it posted, so the next step sees its result.
        shadowOf(main.getMainLooper()).idle();
    }

    private void waitForToast(final String text) throws Exception {
        waitFor("toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private void waitForTop(final Class<?> type) throws Exception {
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                // The view check matters because a fragment can be attached before its view is
                // created.
                return type.isInstance(top()) && top().getView() != null;
            }
        });
    }

    private void login(String username, String password) {
        type(R.id.et_username, username);
        type(R.id.et_password, password);
        click(R.id.btn_login);
    }

    /** Sign-up sends the token and guid the live link takes at the start. */
    private void waitForTheLink() throws Exception {
        waitFor("the live link's token and guid", new Callable<Boolean>() {
            public Boolean call() {
                // Both values must be set before sign-up, per the comment above; openSignUp and
                // the Facebook test wait for them.
                return main.guid != null && main.token != null;
            }
        });
    }

    private void openSignUp(int setupButton) throws Exception {
        waitForTheLink();
        // The sign-up link opens a dialog whose button picks the express or the advanced setup.
        click(R.id.tv_signup);
        ShadowDialog.getLatestDialog().findViewById(setupButton).performClick();
        shadowOf(main.getMainLooper()).idle();
    }

    private void fillStep1(String fname, String uname, String email, String password, String verify) {
        type(R.id.et_fname, fname);
        type(R.id.et_lname, "Trail");
        type(R.id.et_uname, uname);
        type(R.id.et_email, email);
        type(R.id.et_password, password);
        type(R.id.et_verify_password, verify);
        click(R.id.btn_next);
    }

    /** Lays the screen out so that list rows exist, then ticks the row showing text. */
    private void tick(final String text) throws Exception {
        waitFor("row " + text, new Callable<Boolean>() {
            public Boolean call() {
                // Lays the window out at a fixed 480 × 1600 on each poll so lists create their
                // rows; rows that appear later get laid out on a later round.
                View root = main.getWindow().getDecorView();
                root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 480, 1600);
                return find(topView(), text) != null;
            }
        });
        // Looked up again after the wait, because the row found inside the poll is not kept.
        find(topView(), text).performClick();
        shadowOf(main.getMainLooper()).idle();
    }

    /** Steps 2 to 6 of the advanced sign-up: the pulse oximeter, the track map, no OCENS, no logo. */
    private void advancedSteps() throws Exception {
        waitForTop(SignupStep2Fragment.class);
        tick("Pulse oximeter (Bluetooth)");
        click(R.id.btn_next);
        waitForTop(SignupStep3Fragment.class);
        tick("Map of your track");
        click(R.id.btn_next);
        waitForTop(SignupStep4Fragment.class);
        ((RadioButton) topView().findViewById(R.id.rb_no)).setChecked(true);
        click(R.id.btn_next);
        waitForTop(SignupStep6Fragment.class);
        ((RadioButton) topView().findViewById(R.id.rb_no)).setChecked(true);
        click(R.id.btn_submit);
        waitForTop(WelcomeFragment.class);
    }

    private void waitForSubscriptionDialog() throws Exception {
        waitFor("the subscription dialog", new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // Matched by message text, so another AlertDialog showing does not count.
                return d instanceof AlertDialog && d.isShowing()
                        && "A subscription is required to continue using this app."
                        .equals(((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString());
            }
        });
    }

    /**
     * Depth-first over the view tree, returning the first CheckBox whose text equals the given
     * string; contentEquals compares the CharSequence content.
     */
    private static CheckBox find(View view, String text) {
        if (view instanceof CheckBox && text.contentEquals(((CheckBox) view).getText())) {
            return (CheckBox) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckBox found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JsonObject dashboardOf(String username) {
        synchronized (RestApi.current) {
            // Dashboards are keyed by the user's guid, so the user is looked up first and must
            // exist.
            RestApi.User u = RestApi.current.user(username);
            assertNotNull("registered " + username, u);
            return RestApi.current.dataPart.dashboards.get(u.guid);
        }
    }

    /**
     * Returns the JSON text of the device's widgetNames, such as
     * ["HEART_RATE_WIDGET","SPO2_WIDGET"], or null when no device has that id.
     */
    private static String widgetsOf(JsonObject dashboard, String deviceId) {
        for (JsonElement d : dashboard.getAsJsonArray("devices")) {
            if (deviceId.equals(d.getAsJsonObject().get("deviceId").getAsString())) {
                return d.getAsJsonObject().get("widgetNames").toString();
            }
        }
        return null;
    }

    /** Starts the app and signs a new user up with the express setup, up to the welcome screen. */
    private String expressSignUp(String prefix) throws Exception {
        main = AppStartTest.start();
        String name = newName(prefix);
        openSignUp(R.id.express);
        fillStep1("Robin", name, name + "@example.org", "password1", "password1");
        waitForTop(WelcomeFragment.class);
        return name;
    }

    @Test
    public void expressSignUpLandsOnWelcome() throws Exception {
        String name = expressSignUp("exp");
        String widgets = widgetsOf(dashboardOf(name), "android");
        // The express setup is expected to give the phone's own device GPS and accelerometer
        // widgets and to give the user a weather key.
        assertTrue(widgets, widgets.contains("GPS_WIDGET") && widgets.contains("ACCELEROMETER_WIDGET"));
        assertNotNull(RestApi.current.user(name).weatherKey);
    }

    @Test
    public void advancedSignUpSendsTheChosenWearablesAndWidgets() throws Exception {
        main = AppStartTest.start();
        String name = newName("adv");
        openSignUp(R.id.advanced);
        fillStep1("Robin", name, name + "@example.org", "password1", "password1");
        advancedSteps();
        JsonObject board = dashboardOf(name);
        // Only the oximeter row was ticked, so the nonin device gets its two widgets and no md300
        // device appears on the board.
        assertEquals("[\"HEART_RATE_WIDGET\",\"SPO2_WIDGET\"]", widgetsOf(board, "nonin9560"));
        assertTrue(widgetsOf(board, "android").contains("MAP_WIDGET"));
        assertEquals(null, widgetsOf(board, "md300"));
    }

    @Test
    public void signUpRefusesBadEntriesWithTheirMessages() throws Exception {
        main = AppStartTest.start();
        openSignUp(R.id.advanced);
        // Each call clears the previous error and adds the next one: a too-short name, an
        // uppercase name, an email without "@", then passwords that differ.
        fillStep1("Robin", "abc", "abc@example.org", "password1", "password1");
        assertEquals(main.getString(R.string.val_uname_length), ShadowToast.getTextOfLatestToast());
        fillStep1("Robin", "Robin1", "robin1@example.org", "password1", "password1");
        assertEquals("User names must be all lowercase with no spaces", ShadowToast.getTextOfLatestToast());
        fillStep1("Robin", "robin1", "robin1-at-example", "password1", "password1");
        assertEquals(main.getString(R.string.val_valid_email), ShadowToast.getTextOfLatestToast());
        fillStep1("Robin", "robin1", "robin1@example.org", "password1", "password2");
        assertEquals(main.getString(R.string.val_match_passwords), ShadowToast.getTextOfLatestToast());
        // None of these entries passes, so the screen never leaves step 1.
        assertTrue(top() instanceof SignupStep1Fragment);
    }

    @Test
    public void loginWithTheRightPasswordOnlyAndLoginAgainAfterLogout() throws Exception {
        String name = newName("log");
        main = AppStartTest.start();
        account(name, "secret123", false, null);
        // A wrong password and an unknown user are answered by the server, so their toasts are
        // waited for.
        login(name, "wrong1234");
        waitForToast("Invalid password");
        login(newName("nobody"), "secret123");
        waitForToast("User not found");
        login("Robin", "secret123");
        // Checked straight after the click with no wait, so this refusal comes from the app's own
        // check before any request.
        assertEquals("User names must be all lowercase with no spaces", ShadowToast.getTextOfLatestToast());
        login(name, "secret123");
        waitForTop(WelcomeFragment.class);
        assertEquals("YES", MyPreferences.getPref(main, "is_user_logged_in"));

        // Log out from the settings tab; the app reopens on the login and the same user gets in.
        main.tl_footer.getTabAt(2).select();
        shadowOf(main.getMainLooper()).idle();
        main.findViewById(R.id.tv_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the logout", new Callable<Boolean>() {
            public Boolean call() {
                return main.isFinishing();
            }
        });
        assertEquals("NO", MyPreferences.getPref(main, "is_user_logged_in"));
        // Logging out finishes this activity and starts NewMainActivity again; the test starts a
        // fresh one itself to check the login screen.
        assertEquals(NewMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main = AppStartTest.start();
        assertTrue(top() instanceof LoginFragment);
        // The login screen opens with the last username already filled in.
        assertEquals(name, ((EditText) topView().findViewById(R.id.et_username)).getText().toString());
        login(name, "secret123");
        waitForTop(WelcomeFragment.class);
    }

    @Test
    public void withTheServerDownOnlyTheCachedCredentialsLogIn() throws Exception {
        String name = newName("off");
        main = AppStartTest.start();
        account(name, "secret123", false, null);
        login(name, "secret123");
        waitForTop(WelcomeFragment.class);
        // The phone keeps what checks the password, not the password.
        for (String key : new String[] {"password", "saved_password"}) {
            String kept = MyPreferences.getPref(main, key);
            // Each kept value must be non-empty and must not contain the plain password.
            assertTrue(key + " " + kept, !kept.isEmpty() && !kept.contains("secret123"));
        }

        main = AppStartTest.start();
        // The app is started again before the server stops, so only the cached check can decide:
        // the wrong password is refused and the right one still logs in.
        StandIns.stop();
        login(name, "other1234");
        waitForToast("No matching cached credentials found.  Please try later when a network is available.");
        assertTrue(top() instanceof LoginFragment);
        login(name, "secret123");
        waitForTop(WelcomeFragment.class);
    }

    @Test
    public void forgotPasswordReachesTheServerAndShowsItsAnswer() throws Exception {
        String name = newName("fgt");
        main = AppStartTest.start();
        RestApi.User u = account(name, "secret123", false, null);
        click(R.id.tv_forgot);
        assertTrue(top() instanceof ForgotPasswordFragment);
        type(R.id.et_uname, name);
        click(R.id.btn_submit);
        waitForToast("A new password was sent to " + u.email);
        // The password stored on the server was changed by the request.
        assertFalse("secret123".equals(u.password));
        assertTrue(top() instanceof LoginFragment);
    }

    @Test
    public void afterTheTrialAnUnpaidUserIsToldASubscriptionIsNeeded() throws Exception {
        String name = newName("sub");
        main = AppStartTest.start();
        // Start date 30 days back with a subscription required, which is past the 14-day trial
        // another test checks.
        account(name, "secret123", true, 30);
        login(name, "secret123");
        waitForSubscriptionDialog();
        assertEquals(NewMainActivity.NO_SUBS, main.subscriptionStatus);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForTop(SignupStep5Fragment.class);
        waitFor("the subscribe offer", new Callable<Boolean>() {
            public Boolean call() {
                return topView().findViewById(R.id.ll_neutral).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, topView().findViewById(R.id.ll_positive).getVisibility());
        click(R.id.btn_subscribe);
        // The subscribe button asks for the full SKU through the billing buy intent; nothing
        // answers that request, so the user stays on step 5 and isSubscribed stays false.
        Intent buy = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BillingService.BUY_ACTION, buy.getAction());
        assertEquals(NewMainActivity.ITEM_SKU_FULL, buy.getStringExtra("sku"));
        shadowOf(main.getMainLooper()).idle();
        assertTrue("the purchase does not complete", top() instanceof SignupStep5Fragment);
        assertFalse(main.isSubscribed);
    }

    @Test
    public void afterTheTrialAPaidUserGetsIn() throws Exception {
        String name = newName("paid");
        main = AppStartTest.start();
        final RestApi.User u = account(name, "secret123", true, 30);
        // The full SKU is owned for the user's email before login, so the check at login finds it.
        Paid.own(NewMainActivity.ITEM_SKU_FULL, u.email);
        login(name, "secret123");
        waitForTop(WelcomeFragment.class);
        assertEquals(NewMainActivity.FULL_SUBS, main.subscriptionStatus);
        // Polled under the lock because the server's copy of the user changes while the app's
        // request is handled.
        waitFor("the tier reaches the server", new Callable<Boolean>() {
            public Boolean call() {
                synchronized (RestApi.current) {
                    return RestApi.current.user(u.username).activeSubscription;
                }
            }
        });
    }

    @Test
    public void signUpWithATakenUserNameStopsWithTheServersRefusal() throws Exception {
        String name = newName("tkn");
        main = AppStartTest.start();
        account(name, "secret123", false, null);
        openSignUp(R.id.express);
        fillStep1("Robin", name, name + "@example.org", "password1", "password1");
        // The server refuses the taken name; the stored password is unchanged, so the existing
        // account was not overwritten.
        waitForToast("Validation exception(3)");
        assertTrue(top() instanceof SignupStep1Fragment);
        assertEquals("secret123", RestApi.current.user(name).password);
    }

    @Test
    public void forgotPasswordForAnUnknownUserShowsTheRefusalAndStays() throws Exception {
        main = AppStartTest.start();
        click(R.id.tv_forgot);
        type(R.id.et_uname, newName("nobody"));
        click(R.id.btn_submit);
        waitForToast("User not found");
        assertTrue(top() instanceof ForgotPasswordFragment);
    }

    @Test
    public void afterTheTrialTheLiteSubscriptionLetsTheLiteAppIn() throws Exception {
        String name = newName("lite");
        main = AppStartTest.start();
        // Set before login, so the login runs as the lite app and accepts the lite SKU.
        main.isStripped = true;
        RestApi.User u = account(name, "secret123", true, 30);
        Paid.own(NewMainActivity.ITEM_SKU_LITE, u.email);
        login(name, "secret123");
        waitForTop(WelcomeFragment.class);
        assertEquals(NewMainActivity.LITE_SUBS, main.subscriptionStatus);
        assertFalse(main.isSubscribed);
        assertEquals("TIER_TWO", main.currentTier);
    }

    @Test
    public void theTrialStartsAtSignUpAndEndsAfter14Days() throws Exception {
        String name = expressSignUp("trl");
        synchronized (RestApi.current) {
            // 15 days later.
            RestApi.current.user(name).subscriptionStartDate -= 15 * 86400000L;
        }
        main = AppStartTest.start();
        login(name, "password1");
        waitForSubscriptionDialog();
    }

    @Test
    public void twitterLogInOfAKnownAccountOpensItsSession() throws Exception {
        main = AppStartTest.start();
        String name = newName("twt");
        RestApi.User u = account(name, "secret123", true, null);
        synchronized (RestApi.current) {
            // Links the account to the token and user id the Twitter SDK reports, so the Twitter
            // log-in finds this user.
            u.authTokens.put("twitter", new String[] {TwitterCore.token, String.valueOf(TwitterCore.userId)});
        }
        // The session id an earlier password log-in left on the phone.
        MyPreferences.setPref(main, "session_id", "earlier-" + name);
        click(R.id.btn_twitter_login);
        final String email = u.email;
        waitFor("the account's details", new Callable<Boolean>() {
            public Boolean call() {
                // Success is judged by the account's email reaching the activity.
                return email.equals(main.userEmail);
            }
        });
    }

    @Test
    public void signUpAfterAFacebookLogInLinksTheFacebookAccount() throws Exception {
        main = AppStartTest.start();
        String name = newName("fbk");
        waitForTheLink();
        // No account is linked to the Facebook id, so the log-in leads to step 1 of sign-up.
        click(R.id.btn_fb_login);
        waitForTop(SignupStep1Fragment.class);
        fillStep1("Fay", name, name + "@example.org", "password1", "password1");
        advancedSteps();
        synchronized (RestApi.current) {
            // Element 1 of the stored Facebook entry is compared with the SDK's user id.
            assertEquals(FacebookSdk.userId, RestApi.current.user(name).authTokens.get("facebook")[1]);
        }
    }

    @Test
    public void aSecondSignUpOnThePhoneGetsItsDashboard() throws Exception {
        for (String prefix : new String[] {"one", "two"}) {
            // Each round restarts the app and signs up a new user, so the second sign-up runs on
            // the same phone after the first.
            assertNotNull(dashboardOf(expressSignUp(prefix)));
        }
    }
}
