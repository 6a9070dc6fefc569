/*
 * Robolectric tests that start the app, register a fresh user on the RestApi.current test server
 * and log in through the login screen, then drive three areas of the app. These are the messages
 * dialog and list, the weather screen's forecast paging and position editing, and the social
 * networks' connect, disconnect and check-in sharing. Every test except the last calls loggedIn
 * first, which sets the shared main and user fields. The helpers advance the paused main looper
 * and poll conditions through waitFor, and tearDown resets the SDK sessions and calls
 * StandIns.start() after each test.
 */
package aldevo.android.wicisandroid;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.twitter.sdk.android.core.TwitterCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import aldevo.android.wicisandroid.util.MyPreferences;
import aldevo.android.wicisandroid.util.WeatherCache;
import stubs.RestApi;
import stubs.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The messages, weather and social-sharing jobs, from the app's start, logged in against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesWeatherSocialTest {
    /**
     * Static counter appended to each username, so two users made when System.nanoTime() % 100000
     * repeats still get different names.
     */
    private static int serial;
    /**
     * The running activity, set by loggedIn; screen(), shown() and top() all read through it.
     */
    private NewMainActivity main;
    /**
     * The user registered at the server for this test; tests change its weatherKey and read its
     * authTokens while the app runs.
     */
    private RestApi.User user;

    @After
    public void tearDown() throws Exception {
        // The sign-in stand-ins keep their session for the process, as the SDKs do.
        LoginManager.getInstance().logOut();
        // Without this the next test would start with Twitter already connected, and
        // eachNetworkConnectsWithItsTokenAtTheServerAndDisconnects asserts that every status
        // begins as not connected.
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
        StandIns.start();
    }

    /**
     * Advances the paused main looper's clock by 50 ms, running posted tasks and delayed ones that
     * fall due in that window.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Polls until condition holds. Each round runs the main looper for 50 ms, checks, and sleeps
     * 20 ms in real time so work off the main thread can progress. After 40 s of wall-clock time
     * the test fails with the given description, and an exception from the condition ends the wait
     * at once.
     */
    private void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Returns the fragment now in the given container, or null when it holds none.
     */
    private Fragment top(int container) {
        return main.getSupportFragmentManager().findFragmentById(container);
    }

    /**
     * Throws NullPointerException if the main container holds no fragment, so call it only once
     * the main screen is up.
     */
    private View screen() {
        return top(R.id.fl_main_container).getView();
    }

    private String shown() {
        // Reads the whole window's text, including the footer tabs, not just the main container.
        return AppStartTest.screenText(main.getWindow().getDecorView());
    }

    private void waitForText(final String text) throws Exception {
        waitFor("\"" + text + "\" on the screen", new Callable<Boolean>() {
            public Boolean call() {
                return shown().contains(text);
            }
        });
    }

    /**
     * Waits until the most recent dialog is showing and its text contains the given string, then
     * returns that latest dialog.
     */
    private Dialog waitForDialog(final String text) throws Exception {
        waitFor("a dialog saying " + text, new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && AppStartTest.screenText(d.getWindow().getDecorView()).contains(text);
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Start (with the GPS switch saved on, and a fix at lat/lng when given), log in as a new user
     * through the login screen, start from the welcome screen and wait for the live link.
     */
    private void loggedIn(Double lat, Double lng) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Saved before AppStartTest.start() so the app finds the GPS switch on as it starts.
        app.getSharedPreferences("gps_accell", Context.MODE_PRIVATE).edit().putBoolean("gps_on", true).commit();
        main = AppStartTest.start();
        // The forecast cache lives as long as the process: a new phone has none.
        WeatherCache.getInstance(main).setWeatherList(new java.util.ArrayList<aldevo.android.wicisandroid.remote.model.WeatherForecast>());
        Intent next;
        // Drains every activity the app started. Only GpsAccelActivity is built and run, while any
        // others are dropped, so later getNextStartedActivity calls see only what follows.
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(GpsAccelActivity.class.getName())) {
                Robolectric.buildActivity(GpsAccelActivity.class, next).setup();
            }
        }
        // With lat null no fix is simulated, which weatherWithoutAPositionSaysSo relies on. The
        // 1200 m altitude is what the weather screen later shows as "Altitude: 1200(m)".
        if (lat != null) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(lng);
            fix.setAltitude(1200);
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        }
        user = new RestApi.User();
        // String concatenation, not arithmetic: a nanoTime remainder of 12345 with serial 3 gives
        // "sw123453".
        user.username = "sw" + System.nanoTime() % 100000 + serial++;
        user.password = "secret123";
        user.firstName = "Robin";
        user.lastName = "Trail";
        user.email = user.username + "@example.org";
        user.requiresSubscription = false;
        // A weather key unique to this user; weatherWithoutAKeyAtTheServerIsRefusedWithItsMessage
        // sets it back to null.
        user.weatherKey = "wk-" + user.username;
        // The users map is changed under the same lock on RestApi.current that the other server
        // accesses in this class take.
        synchronized (RestApi.current) {
            RestApi.current.users.put(user.username, user);
        }
        View login = top(R.id.fl_splash_container).getView();
        ((EditText) login.findViewById(R.id.et_username)).setText(user.username);
        ((EditText) login.findViewById(R.id.et_password)).setText(user.password);
        // Login runs asynchronously, so the welcome screen is awaited rather than expected right
        // after the click.
        login.findViewById(R.id.btn_login).performClick();
        waitFor("the welcome screen", new Callable<Boolean>() {
            public Boolean call() {
                return top(R.id.fl_splash_container) instanceof WelcomeFragment
                        && top(R.id.fl_splash_container).getView() != null;
            }
        });
        top(R.id.fl_splash_container).getView().findViewById(R.id.btn_start).performClick();
        idle();
        // Footer tab 0 holds the home tiles that messageDialog and openSocial click.
        main.tl_footer.getTabAt(0).select();
        waitFor("the live link", new Callable<Boolean>() {
            public Boolean call() {
                // The guid is needed below to reset its server data, so the helper waits for a
                // non-empty guid as well as the connection.
                return main.guid != null && !main.guid.isEmpty() && main.isAldevoConnected();
            }
        });
        // Earlier tests' users had this phone: it is now this user's, with no chat or posts yet.
        synchronized (RestApi.current) {
            // Clearing the guid's owner, chats and all posts makes the row and post-count
            // assertions start from empty.
            RestApi.current.dataPart.guidOwner.remove(main.guid);
            RestApi.current.dataPart.chats.remove(main.guid);
            RestApi.current.posts.clear();
        }
    }

    /**
     * Idles after the click so dialogs and fragment changes it triggers have run before the caller
     * looks.
     */
    private void click(View screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /**
     * which is one of the AlertDialog.BUTTON_* constants; the cast needs a support-library
     * AlertDialog.
     */
    private void button(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** Opens the send-message dialog from the home tiles; Send with text, or View Messages. */
    private void messageDialog(String text) {
        click(screen(), R.id.rl_messages);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (text == null) {
            button(dialog, AlertDialog.BUTTON_NEUTRAL);
        } else {
            ((EditText) dialog.findViewById(R.id.edt_message)).setText(text);
            button(dialog, AlertDialog.BUTTON_POSITIVE);
        }
    }

    private String rows() {
        RecyclerView list = (RecyclerView) screen().findViewById(R.id.messages_recycler_view);
        // The list is measured and laid out at 480×4000 so the RecyclerView binds its rows into
        // child views; without a layout pass it has no children and the text would be empty.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return AppStartTest.screenText(list);
    }

    private void waitForRows(final String expected) throws Exception {
        waitFor("the rows " + expected, new Callable<Boolean>() {
            public Boolean call() {
                // The regex strips timestamp lines such as "Tue 09:30\n", so "team\nTue
                // 09:30\nFirst\n" compares as "team\nFirst\n". The check also requires
                // MessagesFragment to be on top.
                return top(R.id.fl_main_container) instanceof MessagesFragment && rows().replaceAll("[A-Z][a-z][a-z] \\d\\d:\\d\\d\n", "").equals(expected);
            }
        });
    }

    @Test
    public void messagesListInOrderAndASentMessageJoinsThem() throws Exception {
        loggedIn(null, null);
        RestApi.current.dataPart.post(main.guid, "team", "Welcome to the trail");
        RestApi.current.dataPart.post(main.guid, "team", "Call us at noon");
        // The two server posts must first raise the messages notification, which shows the app has
        // fetched them before the list is opened.
        waitFor("the new-messages notification", new Callable<Boolean>() {
            public Boolean call() {
                NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
                return shadowOf(notifications).getNotification(NotificationHandler.MESSAGES_NOTIFICATION_ID) != null;
            }
        });
        messageDialog(null);
        waitForRows("team\nWelcome to the trail\nteam\nCall us at noon\n");

        // Back closes the list so the home tiles are on top again for the next messageDialog call.
        main.onBackPressed();
        idle();
        messageDialog("Leaving camp now");
        waitForToast("Message sent");
        messageDialog(null);
        // The user's own message follows the two earlier ones, listed under the username as
        // sender.
        waitForRows("team\nWelcome to the trail\nteam\nCall us at noon\n" + user.username + "\nLeaving camp now\n");
    }

    @Test
    public void aMessageTheServerAddsLaterShowsAfterItsNotification() throws Exception {
        loggedIn(null, null);
        RestApi.current.dataPart.post(main.guid, "team", "First");
        messageDialog(null);
        waitForRows("team\nFirst\n");
        // Posted while the list is open; the list must gain the row without being reopened.
        RestApi.current.dataPart.post(main.guid, "team", "Storm coming, turn back");
        waitForRows("team\nFirst\nteam\nStorm coming, turn back\n");
    }

    @Test
    public void aMessageWithoutTextIsRefusedWithItsMessage() throws Exception {
        loggedIn(null, null);
        // Spaces only, so the text is blank once trimmed.
        messageDialog("   ");
        // The toast must match exactly, since waitForToast compares with equals.
        waitForToast("exception bad request should not see");
    }

    private void waitForToast(final String text) throws Exception {
        waitFor("toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                // Only the most recent toast counts; an earlier matching toast followed by another
                // one does not satisfy it.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Opens the social screen from its home tile. */
    private void openSocial() throws Exception {
        // Clicks the tile on whatever screen is on top, so the home tiles must be showing.
        click(screen(), R.id.rl_social);
        waitFor("the social screen", new Callable<Boolean>() {
            public Boolean call() {
                return top(R.id.fl_main_container) instanceof SocialFragment && screen() != null;
            }
        });
    }

    /** Checks in from the social screen, leaving the dashboard private. */
    private void checkIn() throws Exception {
        // Two dialogs come in order: the public-dashboard question is declined with the negative
        // button, then the share prompt is confirmed with the positive one.
        click(screen(), R.id.btn_check_in);
        button(waitForDialog(main.getString(R.string.ask_enable_public_dashboard)), AlertDialog.BUTTON_NEGATIVE);
        button(waitForDialog(main.getString(R.string.share_message)), AlertDialog.BUTTON_POSITIVE);
    }

    private void openWeather() throws Exception {
        // Tab 2 holds the tile that opens the weather screen.
        main.tl_footer.getTabAt(2).select();
        idle();
        click(screen(), R.id.rl_oceans_spotcast);
    }

    @Test
    public void weatherForThePositionIsCachedAndPaged() throws Exception {
        loggedIn(46.5, 7.9);
        openWeather();
        // The degree sign appears only once a forecast is displayed; before that the fields show
        // "---".
        waitForText(" ℃");
        String first = shown();
        assertTrue(first, first.contains("Latitude: 46.5000") && first.contains("Longitude: 7.9000") && first.contains("Altitude: 1200(m)"));
        List<?> cached = WeatherCache.getInstance(main).getWeatherList();
        assertEquals(5, cached.size());
        // The fourth entry (18 h ahead) is shown first.
        assertTrue(first, first.contains("Total Cloud Percent: 60%") && first.contains("Precipitation Type: SNOW"));

        // Paging from the fourth of five entries: next goes to the fifth (10%), next again stays
        // on the last, and two prev presses reach the third (80%).
        click(screen(), R.id.next);
        assertTrue(shown(), shown().contains("Total Cloud Percent: 10%"));
        click(screen(), R.id.next);
        assertTrue("the last entry stays", shown().contains("Total Cloud Percent: 10%"));
        click(screen(), R.id.prev);
        click(screen(), R.id.prev);
        assertTrue(shown(), shown().contains("Total Cloud Percent: 80%"));
    }

    @Test
    public void aPositionChosenByDistanceAndBearingIsForecast() throws Exception {
        loggedIn(46.5, 7.9);
        openWeather();
        waitForText(" ℃");
        click(screen(), R.id.edit);
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("46.5000", ((EditText) edit.findViewById(R.id.et_latitude)).getText().toString());
        // One degree of a 6371 km sphere due north, from 1000 m up.
        ((EditText) edit.findViewById(R.id.et_distance)).setText("111.195");
        ((EditText) edit.findViewById(R.id.et_bearing)).setText("0");
        ((EditText) edit.findViewById(R.id.et_altitude)).setText("1000");
        button(edit, AlertDialog.BUTTON_POSITIVE);
        waitForText("Latitude: 47.5000");
        assertTrue(shown(), shown().contains("Longitude: 7.9000") && shown().contains("Altitude: 1000(m)"));
        // After a chosen position the latitude text is drawn in colorPrimary.
        assertEquals(main.getResources().getColor(R.color.colorPrimary),
                ((TextView) screen().findViewById(R.id.lat_text)).getCurrentTextColor());
    }

    @Test
    public void withADecimalCommaThePositionIsKeptAsTheAppReadsIt() throws Exception {
        loggedIn(46.5, 7.9);
        // The default locale is swapped only for this test and restored in the finally block, so
        // later tests format numbers as before.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            openWeather();
            waitForText(" ℃");
            // The saved preference keeps a dot even under a German locale, and so does the edit
            // field, while the displayed latitude uses a comma, as in "47,5000".
            assertEquals("46.5000", MyPreferences.getPref(main, "custom_latitude"));
            click(screen(), R.id.edit);
            Dialog edit = ShadowDialog.getLatestDialog();
            assertEquals("7.9000", ((EditText) edit.findViewById(R.id.et_longitude)).getText().toString());
            ((EditText) edit.findViewById(R.id.et_distance)).setText("111.195");
            ((EditText) edit.findViewById(R.id.et_bearing)).setText("0");
            button(edit, AlertDialog.BUTTON_POSITIVE);
            waitForText("Latitude: 47,5000");
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void forecastIsForThePositionAskedInTheUnitTheAppReads() throws Exception {
        // At 19° latitude and 1200 m the server's corrections cancel: the table's 5.0 degrees.
        loggedIn(19.0, 7.9);
        openWeather();
        waitForText("Air Temperature: 5.0 ℃");
        String chill = status(R.id.wind_chill);
        // The text after "Wind Chill: " must parse as a number no higher than the 5.0 air
        // temperature.
        assertTrue(chill, Double.parseDouble(chill.substring("Wind Chill: ".length())) <= 5.0);
        click(screen(), R.id.edit);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_latitude)).setText("-54.8019");
        ((EditText) edit.findViewById(R.id.et_longitude)).setText("-68.3030");
        button(edit, AlertDialog.BUTTON_POSITIVE);
        waitForText("Latitude: -54.8019");
        // A position far from the GPS fix must give a different forecast.
        assertFalse(shown(), shown().contains("Air Temperature: 5.0 ℃"));
        // Update returns to the GPS fix at 19.0, and with it the 5.0 degree reading.
        click(screen(), R.id.update);
        waitForText("Latitude: 19.0000");
        assertTrue(shown(), shown().contains("Air Temperature: 5.0 ℃"));
    }

    @Test
    public void weatherWithoutAKeyAtTheServerIsRefusedWithItsMessage() throws Exception {
        loggedIn(46.5, 7.9);
        // Cleared after login, so the key is gone at the server when the forecast is requested.
        user.weatherKey = null;
        openWeather();
        waitForToast("Couldn't find an api key for a guid, please ensure a weather widget is setup");
        // On refusal the fields keep their "---" placeholders.
        assertTrue(shown(), shown().contains("Air Temperature: ---"));
    }

    @Test
    public void weatherWithoutAPositionSaysSo() throws Exception {
        loggedIn(null, null);
        openWeather();
        // With no fix the app shows a dialog instead of requesting a forecast.
        waitForDialog("GPS coordinates are not available");
        assertTrue(shown(), shown().contains("Air Temperature: ---"));
    }

    private String status(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    /**
     * Returns the network's pair of token and user id stored at the server for this user, or null,
     * read under the server lock.
     */
    private String[] tokenAtServer(String type) {
        synchronized (RestApi.current) {
            return user.authTokens.get(type);
        }
    }

    private void waitForToken(final String type, final String token, final String id) throws Exception {
        waitFor(type + " token at the server", new Callable<Boolean>() {
            public Boolean call() {
                String[] t = tokenAtServer(type);
                // t[0] is the token and t[1] the network's user id.
                return t != null && t[0].equals(token) && t[1].equals(id);
            }
        });
    }

    /** What Android does for the Instagram sign-in page: load it, follow Instagram's redirect. */
    private void signInOnInstagram() throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(InstagramLoginActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(InstagramLoginActivity.class, started.intent).setup().get();
        WebView web = (WebView) login.findViewById(R.id.webView);
        // Opens the page the WebView loaded with a real HTTP request and does not follow
        // redirects, so the 302's Location header can be handed to the WebViewClient as the
        // WebView itself would.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
        // The redirect must finish the login activity; its result code and intent are then passed
        // back to main.
        assertTrue(login.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        idle();

    }

    @Test
    public void eachNetworkConnectsWithItsTokenAtTheServerAndDisconnects() throws Exception {
        loggedIn(null, null);
        main.tl_footer.getTabAt(2).select();
        idle();
        String connected = main.getString(R.string.connected);
        String notConnected = main.getString(R.string.not_connected);

        assertEquals(notConnected, status(R.id.tv_twitter_status));
        click(screen(), R.id.rl_twitter);
        // Each network counts as connected only once the server holds the SDK's token and user id
        // for it.
        waitForToken("twitter", TwitterCore.token, String.valueOf(TwitterCore.userId));
        assertEquals(connected, status(R.id.tv_twitter_status));

        click(screen(), R.id.rl_facebook);
        waitForToken("facebook", com.facebook.FacebookSdk.token, com.facebook.FacebookSdk.userId);
        assertEquals(connected, status(R.id.tv_facebok_status));

        click(screen(), R.id.rl_instagram);
        signInOnInstagram();
        waitForToken("instagram", stubs.InstagramStandIn.TOKEN, "1001");
        assertEquals(connected, status(R.id.tv_instagram_status));

        // A second click on each tile disconnects it; the SDK sessions must be cleared too.
        click(screen(), R.id.rl_twitter);
        click(screen(), R.id.rl_facebook);
        click(screen(), R.id.rl_instagram);
        assertEquals(notConnected, status(R.id.tv_twitter_status));
        assertEquals(notConnected, status(R.id.tv_facebok_status));
        assertEquals(notConnected, status(R.id.tv_instagram_status));
        assertNull(TwitterCore.getInstance().getSessionManager().getActiveSession());
        assertNull(com.facebook.AccessToken.getCurrentAccessToken());
    }

    @Test
    public void aCheckInIsSharedToTheChosenNetworksOnly() throws Exception {
        loggedIn(46.5, 7.9);
        main.tl_footer.getTabAt(2).select();
        idle();
        click(screen(), R.id.rl_twitter);
        waitForToken("twitter", TwitterCore.token, String.valueOf(TwitterCore.userId));
        click(screen(), R.id.rl_facebook);
        waitForToken("facebook", com.facebook.FacebookSdk.token, com.facebook.FacebookSdk.userId);

        main.tl_footer.getTabAt(0).select();
        idle();
        click(main.getSupportFragmentManager().findFragmentByTag(MeFragment.class.getName()).getView(), R.id.rl_social);
        waitFor("the social screen", new Callable<Boolean>() {
            public Boolean call() {
                return top(R.id.fl_main_container) instanceof SocialFragment && screen() != null;
            }
        });
        // Registering a launcher for the WhatsApp package makes the app see it as installed.
        ResolveInfo whatsApp = new ResolveInfo();
        whatsApp.activityInfo = new ActivityInfo();
        whatsApp.activityInfo.packageName = "com.whatsapp";
        whatsApp.activityInfo.name = "com.whatsapp.Main";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.whatsapp"), whatsApp);
        ((SwitchCompat) screen().findViewById(R.id.s_twitter)).setChecked(true);
        ((SwitchCompat) screen().findViewById(R.id.s_whatsapp)).setChecked(true);
        idle();
        // Drains started activities so the next one fetched after the check-in is the share
        // intent.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // nothing else is opened before the check-in
        }
        checkIn();
        waitFor("the post at the server", new Callable<Boolean>() {
            public Boolean call() {
                synchronized (RestApi.current) {
                    return !RestApi.current.posts.isEmpty();
                }
            }
        });
        synchronized (RestApi.current) {
            assertEquals(1, RestApi.current.posts.size());
            // Facebook is connected but not chosen, and WhatsApp shares through an intent, so the
            // server post names Twitter alone.
            assertEquals("TWITTER", RestApi.current.posts.get(0).get("networks").getAsString());
            String message = RestApi.current.posts.get(0).get("message").getAsString();
            assertTrue(message, message.startsWith("Checking in with #IStreme") && message.contains("Lat: 46.5"));
            assertEquals(TwitterCore.secret, RestApi.current.posts.get(0).get("twitterTokenSecret").getAsString());
        }
        Intent whatsAppShare = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, whatsAppShare.getAction());
        assertEquals("com.whatsapp", whatsAppShare.getPackage());
        assertTrue(whatsAppShare.getStringExtra(Intent.EXTRA_TEXT).startsWith("Checking in with #IStreme"));
        // After a check-in the button reads as the update string.
        assertEquals(main.getString(R.string.update), ((TextView) screen().findViewById(R.id.btn_check_in)).getText().toString());
        assertFalse(((SwitchCompat) screen().findViewById(R.id.s_facebook)).isChecked());
    }

    @Test
    public void facebookChosenOnTheSocialScreenSignsInAndTheCheckInReachesIt() throws Exception {
        loggedIn(46.5, 7.9);
        openSocial();
        ((SwitchCompat) screen().findViewById(R.id.s_facebook)).setChecked(true);
        waitForToken("facebook", com.facebook.FacebookSdk.token, com.facebook.FacebookSdk.userId);
        checkIn();
        waitFor("the post to Facebook at the server", new Callable<Boolean>() {
            public Boolean call() {
                synchronized (RestApi.current) {
                    return !RestApi.current.posts.isEmpty() && RestApi.current.posts.get(0).get("networks").getAsString().contains("FACEBOOK");
                }
            }
        });
    }

    @Test
    public void allNetworksAskForTheInstagramSignInOnce() throws Exception {
        loggedIn(46.5, 7.9);
        openSocial();
        ((SwitchCompat) screen().findViewById(R.id.s_all)).setChecked(true);
        idle();
        int instagramPages = 0;
        ShadowActivity.IntentForResult started;
        // Consumes every started-for-result intent and counts only those for
        // InstagramLoginActivity.
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() != null && started.intent.getComponent().getClassName().equals(InstagramLoginActivity.class.getName())) {
                instagramPages++;
            }
        }
        assertEquals(1, instagramPages);
        // WhatsApp off: "all" is off too.
        ((SwitchCompat) screen().findViewById(R.id.s_whatsapp)).setChecked(false);
        idle();
        assertFalse(((SwitchCompat) screen().findViewById(R.id.s_all)).isChecked());
    }

    @Test
    public void aRefusedInstagramSignInEndsWithoutAToken() throws Exception {
        // Built without an intent, as a lone activity, to test the refused redirect by itself.
        Activity login = Robolectric.buildActivity(InstagramLoginActivity.class).setup().get();
        WebView web = (WebView) login.findViewById(R.id.webView);
        // The redirect URI carries error parameters instead of a code, as when the user refuses.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, login.getString(R.string.instagram_redirect_uri)
                + "?error_reason=user_denied&error=access_denied&error_description=The+user+denied+your+request.");
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
    }
}
