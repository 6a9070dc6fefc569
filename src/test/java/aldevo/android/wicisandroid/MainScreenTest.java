/*
 * End-to-end Robolectric tests of the main screen, running the real app against the test server
 * (RestApi) and the live data link (DeviceLink). Each test starts through AppStartTest.start() and
 * logs in with home(); when it needs the live link, it also waits in linkedHome(). waitFor polls
 * the main looper while real background threads do the app's network work. Static state is reset
 * around every test: the command queue is drained before and after, and an ExitAppEvent stops the
 * app's background work. The click, press and openTab helpers idle the looper, so the UI has
 * settled before the next assertion.
 */
package aldevo.android.wicisandroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.Paid;
import com.google.common.eventbus.EventBus;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import roboguice.RoboGuice;
import stubs.DeviceLink;
import stubs.RestApi;
import stubs.RestApiData;

import aldevo.android.wicisandroid.remote.AldevoConnection;
import aldevo.android.wicisandroid.remote.AldevoConnectionV5;
import aldevo.android.wicisandroid.remote.ConnectionStatusProvider;
import aldevo.android.wicisandroid.local.satphones.thuraya.ThurayaConnection;
import aldevo.android.wicisandroid.util.CommonMethods;
import aldevo.android.wicisandroid.util.DefaultExceptionHandler;
import aldevo.android.wicisandroid.util.ExitAppEvent;
import aldevo.android.wicisandroid.util.MyPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen from the app's start: log in against the stand-in server, the welcome screen's
 * Start, then the footer tabs, the home tiles and the settings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    /**
     * The account that home() makes sure the server knows; every login in these tests uses it.
     */
    static final String USER = "hiker", PASSWORD = "secret1";

    /** Stops the app's background work (its link and data timers), as the app's exit does. */
    @After
    public void stopTheApp() {
        // Posted on the app's injected EventBus, so the app's own exit subscribers shut down the
        // work of this test before the next one starts in the same JVM.
        RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(EventBus.class).post(new ExitAppEvent());
        emptyCommandQueue();
    }

    /** The command queue is static: a new process would start with it empty. */
    @Before
    public void emptyCommandQueue() {
        // markCommandCompleted is called until getQueuedCommands reports null, then once more; the
        // do-while makes at least one call even when the queue is already empty.
        do {
            CommonMethods.markCommandCompleted();
        } while (CommonMethods.getQueuedCommands() != null);
        CommonMethods.markCommandCompleted();
    }

    /** Idles the main looper until the condition holds (the app's background work runs for real). */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 40 seconds of wall time. Each round runs every due main-looper message,
        // checks the condition, then sleeps 20 ms to let the background threads progress.
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // On timeout the message carries the live mode, the network state, the link state and the
        // recent-send flag, which show where the app stopped.
        ConnectionStatusProvider cs = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(ConnectionStatusProvider.class);
        throw new AssertionError("timed out waiting for " + what + " live=" + cs.getPowerModeManager().isLiveMode() + " net=" + cs.isConnectedToNetwork() + " state=" + cs.currentState() + " recent=" + cs.isDataSentRecently());
    }

    /** The start, logged in as a user the stand-in knows, past the welcome screen's Start. */
    static NewMainActivity home() throws Exception {
        return home(R.id.btn_start);
    }

    /**
     * welcomeButton is the welcome screen's button to press after login: R.id.btn_start for the
     * home tiles, R.id.btn_pair for wearables.
     */
    static NewMainActivity home(int welcomeButton) throws Exception {
        // Every phone has an ANDROID_ID; Robolectric leaves it unset.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        final NewMainActivity main = AppStartTest.start();
        // The link read its address before the test could set ANDROID_ID; when the phone showed no
        // hardware address it has none, so give it the phone's address as resetDevice would.
        RoboGuice.getInjector(main).getInstance(AldevoConnection.class).setDevice("android", AldevoConnectionV5.getMacAddress());
        // The stand-in server lives as long as the JVM; each test's phone registers afresh.
        if (RestApi.current.user(USER) == null || RestApi.current.user(USER).deviceToken != null) {
            // A fresh user is put in when none exists or when the stored one already holds a
            // device token, so this test's phone starts unregistered.
            RestApi.User u = new RestApi.User();
            u.username = USER;
            u.password = PASSWORD;
            u.firstName = "Robin";
            u.lastName = "Trail";
            u.email = "robin@127.0.0.1";
            u.requiresSubscription = false;
            RestApi.current.users.put(USER, u);
        }
        ((EditText) main.findViewById(R.id.et_username)).setText(USER);
        ((EditText) main.findViewById(R.id.et_password)).setText(PASSWORD);
        // Login runs in the background, so the welcome screen is awaited by polling rather than by
        // a single idle.
        main.findViewById(R.id.btn_login).performClick();
        waitFor("the welcome screen", new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.btn_start) != null;
            }
        });
        // One idle after the click lets the chosen screen's fragment work finish before the
        // activity is returned.
        main.findViewById(welcomeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** home(), then waits until the live link is up and the tiles are enabled. */
    static NewMainActivity linkedHome() throws Exception {
        final NewMainActivity main = home();
        waitFor("the live link", new Callable<Boolean>() {
            public Boolean call() {
                // Both a guid and an enabled SOS tile are needed; tests that post, upload or share
                // use main.guid to find their data at the server.
                return main.guid != null && main.findViewById(R.id.rl_sos).isEnabled();
            }
        });
        return main;
    }

    /** Android opens the activity that the main screen started to switch the saved sensors back on. */
    static void replayProviders(NewMainActivity main) {
        Intent started;
        // Every started intent is drained, and only those for GpsAccelActivity are built and set
        // up, so none are left over for later getNextStartedActivity checks.
        while ((started = shadowOf(main).getNextStartedActivity()) != null) {
            if (GpsAccelActivity.class.getName().equals(started.getComponent().getClassName()))
                Robolectric.buildActivity(GpsAccelActivity.class, started).setup();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment tab(NewMainActivity main, Class<? extends Fragment> type) {
        // Looks a fragment up by its class name as tag; null if that screen was never added.
        return main.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    static boolean shown(Fragment f) {
        // Counts a fragment as shown only when it is added, not hidden and has a view; a null
        // fragment counts as not shown, so the checks also work before a tab exists.
        return f != null && f.isAdded() && !f.isHidden() && f.getView() != null;
    }

    static AlertDialog dialog() {
        // The latest dialog is cast to the support AlertDialog; any other dialog type throws
        // ClassCastException here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(int button) {
        // Takes a DialogInterface constant such as BUTTON_POSITIVE and idles afterwards, so the
        // click's effects can be seen at once.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    static void click(NewMainActivity main, int id) {
        // Fails with NullPointerException when the id is not in the current view tree, which marks
        // a screen that is not showing.
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts the text to the dashboard from its home tile. */
    static void post(NewMainActivity main, String text) {
        // Opens the post dialog from its tile, types the text and confirms it; the post then
        // travels on the live link, not through the chat store.
        click(main, R.id.rl_text_post_to_dashboard);
        type(dialog(), R.id.edt_message, text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static String text(NewMainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static void openTab(NewMainActivity main, int position) {
        // Positions used here are 0 for the home tiles, 1 for Batt/Sig and 2 for settings; the
        // idle lets the switch finish.
        main.tl_footer.getTabAt(position).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RestApiData server() {
        // dataPart holds the server's chats, dashboards, patients, images and guid owners that the
        // tests fill and inspect.
        return RestApi.current.dataPart;
    }

    @Test
    public void footerTabsSwitchBetweenHomeBattSigAndSettings() throws Exception {
        NewMainActivity main = home();
        assertTrue(shown(tab(main, MeFragment.class)));
        // A Wi-Fi-only tablet: no mobile radio.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // The Batt/Sig tab is opened only after the mobile network info is removed, so its first
        // fill reads no mobile radio.
        openTab(main, 1);
        assertTrue(shown(tab(main, BattSigFragment.class)));
        // The phone's panels are filled as the tab first shows; no mobile radio is no signal.
        assertEquals("80%", text(main, R.id.tv_android_battery));
        assertEquals("No Signal", text(main, R.id.tv_android_signal));
        assertFalse(shown(tab(main, MeFragment.class)));
        openTab(main, 2);
        assertTrue(shown(tab(main, SettingsFragment.class)));
        assertFalse(shown(tab(main, BattSigFragment.class)));
        assertEquals("Settings", main.toolbar_header.getTitle().toString());
        openTab(main, 0);
        assertTrue(shown(tab(main, MeFragment.class)));
        assertFalse(shown(tab(main, SettingsFragment.class)));

        // When the Batt/Sig screen ends (as with its activity), the Thuraya link no longer calls it.
        main.getSupportFragmentManager().beginTransaction().remove(tab(main, BattSigFragment.class)).commitNow();
        // Nothing is asserted here: the test passes when publishing to the battery listeners after
        // the removal throws nothing.
        RoboGuice.getInjector(main).getInstance(ThurayaConnection.class).publishToBatteryListeners();
    }

    @Test
    public void anUncaughtErrorSchedulesTheMainScreenAndReachesTheHandlerBefore() {
        // A one-element array lets the anonymous handler hand out the throwable it received.
        final Throwable[] handed = new Throwable[1];
        // The JVM-wide default handler is saved here and put back in finally, or later tests would
        // keep the recording handler.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable ex) {
                handed[0] = ex;
            }
        });
        try {
            // The test requires install to chain to the handler set just above: the crash must
            // reach it, and an alarm must be set that would reopen NewMainActivity.
            new DefaultExceptionHandler(Robolectric.buildActivity(Activity.class).get()).install();
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(crash, handed[0]);
            AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
            // The alarm's PendingIntent is unwrapped through its shadow to read the intent it
            // would start.
            Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
            assertEquals(NewMainActivity.class.getName(), restart.getComponent().getClassName());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** The screen on top in the main container. */
    static Fragment top(NewMainActivity main) {
        // Gives whatever fragment occupies the main container, which differs from the tab fragment
        // when a screen is opened over the tiles.
        return main.getSupportFragmentManager().findFragmentById(R.id.fl_main_container);
    }

    @Test
    public void startShowsTheHomeTilesAndTheGpsTileAWorkingGpsScreen() throws Exception {
        NewMainActivity main = home();
        assertTrue(top(main) instanceof MeFragment);
        click(main, R.id.rl_gps);
        assertTrue(top(main) instanceof GpsPositionFragment);
        // The GPS switch is found by its view tag; the click must store gps_on in the gps_accell
        // preferences, the flag homeWithGpsFix sets before a start.
        top(main).getView().findViewWithTag("GPS").performClick();
        assertTrue(main.getSharedPreferences("gps_accell", Context.MODE_PRIVATE).getBoolean("gps_on", false));
    }

    @Test
    public void pairOpensTheWearablesOverTheHomeTiles() throws Exception {
        // Pressing Pair instead of Start must open the wearables screen over the hidden home
        // tiles.
        NewMainActivity main = home(R.id.btn_pair);
        assertTrue(top(main) instanceof WearablesFragment);
        assertTrue(shown(tab(main, WearablesFragment.class)));
        assertFalse(shown(tab(main, MeFragment.class)));
        // Back must pop the wearables screen and bring the home tiles back on top.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(main) instanceof MeFragment);
        assertTrue(shown(tab(main, MeFragment.class)));
    }

    @Test
    public void aMessageAndAPostReachTheServer() throws Exception {
        final NewMainActivity main = linkedHome();
        click(main, R.id.rl_messages);
        // View Messages opens the conversation; coming back opens the message dialog again.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(shown(tab(main, MessagesFragment.class)));
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(tab(main, MeFragment.class)));
        // After returning from the conversation, the message dialog is open again, so the message
        // is typed into that same dialog.
        assertTrue(dialog().isShowing());
        type(dialog(), R.id.edt_message, "All fine at camp 2");
        press(DialogInterface.BUTTON_POSITIVE);
        // A message is awaited in the server's chat store and a post on the live link, since each
        // goes a different way.
        post(main, "Summit at noon");
        waitFor("the message at the server", new Callable<Boolean>() {
            public Boolean call() {
                // Chats are kept under the phone's guid, and the check searches their JSON text
                // for the message.
                List<JsonObject> chat = server().chats.get(main.guid);
                return chat != null && chat.toString().contains("All fine at camp 2");
            }
        });
        waitFor("the post on the live link", new Callable<Boolean>() {
            public Boolean call() {
                return "Summit at noon".equals(DeviceLink.latest("android", "text"));
            }
        });
        openTab(main, 2);
        click(main, R.id.tv_activity_log);
        String log = AppStartTest.screenText(dialog().getWindow().getDecorView());
        // The log text is gathered from the dialog's views and also serves as the failure message,
        // so a failure shows what the log held.
        assertTrue(log, log.contains("Message queued.") && log.contains("Post queued."));
    }

    @Test
    public void aBlankPostDoesNotHoldUpTheNextOne() throws Exception {
        final NewMainActivity main = linkedHome();
        // A post of only spaces goes first; the test passes only when the following post still
        // reaches the link.
        post(main, "   ");
        post(main, "Camp 3 reached");
        waitFor("the post after the blank one on the live link", new Callable<Boolean>() {
            public Boolean call() {
                return "Camp 3 reached".equals(DeviceLink.latest("android", "text"));
            }
        });
    }

    @Test
    public void publicSharingAndTheDashboardTile() throws Exception {
        final NewMainActivity main = linkedHome();
        final String url = "http://127.0.0.1:18080/mobile/dashboards/public/7";
        // The dashboard is registered under this phone's guid, with owner and user linked both
        // ways; isPublic starts false so the sharing switch has something to change.
        JsonObject board = new JsonObject();
        board.addProperty("id", "7");
        board.addProperty("guid", main.guid);
        board.addProperty("publicDashboardUrl", url);
        board.addProperty("isPublic", false);
        server().dashboards.put(main.guid, board);
        server().guidOwner.put(main.guid, USER);
        RestApi.current.user(USER).guid = main.guid;

        click(main, R.id.rl_dashboard);
        waitFor("the dashboard in the browser", new Callable<Boolean>() {
            public Boolean call() {
                Intent view = shadowOf(main).getNextStartedActivity();
                // The token's number differs per request, so the pattern allows any digits; the
                // fragment must name this phone's guid.
                return view != null && Intent.ACTION_VIEW.equals(view.getAction())
                        && view.getDataString().matches("http://127.0.0.1:18080/\\?token=token-\\d+#metrics_fullscreen;guid=" + main.guid);
            }
        });

        openTab(main, 2);
        waitFor("the sharing switch", new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.s_sharing).isEnabled();
            }
        });
        // The switch is clicked only once it is enabled, since clicking a disabled switch would do
        // nothing.
        click(main, R.id.s_sharing);
        waitFor("the public dashboard", new Callable<Boolean>() {
            public Boolean call() {
                // Both the server's isPublic flag and the local public_url_enabled preference must
                // flip before the shown URL is checked.
                return server().dashboards.get(main.guid).get("isPublic").getAsBoolean()
                        && MyPreferences.getBooleanPref(main, "public_url_enabled");
            }
        });
        assertEquals(url, text(main, R.id.tv_dashboard_url));
    }

    @Test
    public void aPictureFromTheGalleryIsUploaded() throws Exception {
        final NewMainActivity main = linkedHome();
        // A 64x48 PNG is registered as the content behind a gallery URI, so when the app reads the
        // picked picture it gets these bytes.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));

        click(main, R.id.rl_send_pic);
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        // The gallery button starts an ACTION_PICK for a result, and the test answers it directly
        // with the registered URI.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        final byte[][] received = new byte[1][];
        waitFor("the picture at the server", new Callable<Boolean>() {
            public Boolean call() {
                // Only whole images for this phone's guid count; when several match, the last one
                // seen is kept.
                for (RestApiData.Image image : server().images.values()) {
                    if (image.whole != null && main.guid.equals(image.guid))
                        received[0] = image.whole;
                }
                return received[0] != null;
            }
        });
        // The JPEG's last bytes are its end marker, with nothing after it.
        int n = received[0].length;
        // Sent as a PNG, the picture must arrive as a JPEG; checking its last two bytes catches an
        // upload that is cut short or padded.
        assertTrue("ends " + received[0][n - 2] + " " + received[0][n - 1], received[0][n - 2] == (byte) 0xFF && received[0][n - 1] == (byte) 0xD9);
    }

    @Test
    public void sosMailsThePositionToTheAddressSet() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final NewMainActivity main = homeWithGpsFix();

        // No address yet: asked for one, then the SOS goes on.
        click(main, R.id.rl_sos);
        // With no SOS address stored, confirming the SOS shows the validation toast and then asks
        // for an address.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.validation_sos), ShadowToast.getTextOfLatestToast());
        type(dialog(), R.id.edt_message, "rescue@127.0.0.1");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("the SOS mail", new Callable<Boolean>() {
            public Boolean call() {
                // The outbox holds the mails the server has sent; the newest must give the
                // coordinates that homeWithGpsFix simulated.
                for (JsonObject mail : RestApi.current.outbox) {
                    if (mail.toString().contains("rescue@127.0.0.1"))
                        return true;
                }
                return false;
            }
        });
        String text = RestApi.current.outbox.get(RestApi.current.outbox.size() - 1).get("text").getAsString();
        assertTrue(text, text.contains("lat 46.5 long 8.25"));
        // With the fix known, the Social tile opens the social screen.
        click(main, R.id.rl_social);
        waitFor("the social screen", new Callable<Boolean>() {
            public Boolean call() {
                return shown(tab(main, SocialFragment.class));
            }
        });
        // The success toast may come after the social screen, so it is awaited on its own.
        waitFor("the success message", new Callable<Boolean>() {
            public Boolean call() {
                return main.getString(R.string.sos_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void aBadOrEmptySosAddressOrHotspotListIsRefused() throws Exception {
        NewMainActivity main = home();
        openTab(main, 2);
        click(main, R.id.tv_sos_email);
        type(dialog(), R.id.edt_message, "not an address");
        press(DialogInterface.BUTTON_POSITIVE);
        // An invalid address is refused with the email toast while the dialog stays open.
        assertEquals(main.getString(R.string.validation_email), ShadowToast.getTextOfLatestToast());
        // The dialog stays open with the text, to be put right.
        assertTrue(dialog().isShowing());
        assertEquals("not an address", ((EditText) dialog().findViewById(R.id.edt_message)).getText().toString());
        click(main, R.id.tv_sos_email);
        // An empty address is refused as well, and both the stored sos preference and the settings
        // row must stay empty.
        type(dialog(), R.id.edt_message, "");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.validation_email), ShadowToast.getTextOfLatestToast());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("sos", ""));
        assertEquals("", text(main, R.id.tv_sos_email));

        // An empty hotspot list gets its own toast; the dialog stays open and nothing is stored.
        click(main, R.id.tv_hotspots);
        type(dialog(), R.id.edt_message, "");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.validation_hotspot_list), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        assertEquals("", MyPreferences.getPref(main, "hotspot_list"));
    }

    @Test
    public void settingsAreSavedShownAfterARestartAndActedOn() throws Exception {
        NewMainActivity main = home();
        openTab(main, 2);
        // Each switch is toggled once. After the restart, notifications read off and the other
        // three read on, so notifications start on and the rest off.
        click(main, R.id.s_show_notification);
        click(main, R.id.s_smartMode);
        click(main, R.id.s_units);
        click(main, R.id.s_inReachMode);
        click(main, R.id.tv_sos_email);
        type(dialog(), R.id.edt_message, "rescue@127.0.0.1");
        press(DialogInterface.BUTTON_POSITIVE);
        click(main, R.id.tv_hotspots);
        type(dialog(), R.id.edt_message, "camp-wifi,hut-wifi");
        press(DialogInterface.BUTTON_POSITIVE);
        click(main, R.id.rl_offline_priod);
        // The period is typed in minutes: 30 is read back as 30 * 60 = 1800 seconds from the power
        // mode.
        type(dialog(), R.id.et_period, "30");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("30", text(main, R.id.tv_offline_value));

        // A second home() acts as a restart: a new main activity in the same process has to show
        // the saved values.
        NewMainActivity again = home();
        openTab(again, 2);
        assertFalse(((android.widget.Checkable) again.findViewById(R.id.s_show_notification)).isChecked());
        assertTrue(((android.widget.Checkable) again.findViewById(R.id.s_smartMode)).isChecked());
        assertTrue(((android.widget.Checkable) again.findViewById(R.id.s_units)).isChecked());
        assertTrue(((android.widget.Checkable) again.findViewById(R.id.s_inReachMode)).isChecked());
        assertEquals("30", text(again, R.id.tv_offline_value));
        assertEquals("rescue@127.0.0.1", text(again, R.id.tv_sos_email));
        assertEquals("camp-wifi,hut-wifi", text(again, R.id.tv_hotspots));
        assertEquals("Transmission Interval", text(again, R.id.tv_offline_period));

        // The saved settings must reach the live objects too: inReach mode and the offline period
        // in the power mode, smart network mode, and the activity's units flag.
        ConnectionStatusProvider status = RoboGuice.getInjector(again).getInstance(ConnectionStatusProvider.class);
        assertTrue(status.getPowerModeManager().getPowerMode().getInReachMode());
        assertEquals(30 * 60, status.getPowerModeManager().getPowerMode().getOfflinePeriodSeconds());
        assertTrue(status.smartNetworkMode());
        assertTrue(again.isUSAUnits);
    }

    @Test
    public void personalDataRoundTripsThroughTheServer() throws Exception {
        final NewMainActivity main = linkedHome();
        JsonObject patient = new JsonObject();
        patient.addProperty("firstName", "Robin");
        patient.addProperty("lastName", "Trail");
        patient.addProperty("age", 39);
        patient.addProperty("gender", "Female");
        // The server holds a patient record for this guid, owned by the test user, which the
        // dialog must load.
        server().patients.put(main.guid, patient);
        server().guidOwner.put(main.guid, USER);
        openTab(main, 2);
        click(main, R.id.tv_perinfo);
        final Dialog d = dialog();
        // The dialog is filled from the server in the background, so the age field is polled until
        // it reads 39.
        waitFor("the server's data in the dialog", new Callable<Boolean>() {
            public Boolean call() {
                return "39".equals(((EditText) d.findViewById(R.id.edt_age)).getText().toString());
            }
        });
        assertEquals("Robin", ((EditText) d.findViewById(R.id.edt_fn)).getText().toString());
        type(d, R.id.edt_age, "40");
        type(d, R.id.edt_weight, "71.5");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("the new age at the server", new Callable<Boolean>() {
            public Boolean call() {
                return server().patients.get(main.guid).get("age").getAsInt() == 40;
            }
        });
        // The weight is checked in the local weight preference, saved with a decimal point.
        assertEquals("71.5", MyPreferences.getPref(main, "weight"));
        // A phone set to a decimal comma shows the weight as Save and the next opening read it.
        Locale locale = Locale.getDefault();
        // Under a German locale, whose decimal separator is a comma, the dialog must still show
        // 71.5 as saved; the old default is put back in finally so later tests are not affected.
        Locale.setDefault(Locale.GERMANY);
        try {
            click(main, R.id.tv_perinfo);
            assertEquals("71.5", ((EditText) dialog().findViewById(R.id.edt_weight)).getText().toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** GPS was switched on before; it comes back on at the start and reports a fix. */
    static NewMainActivity homeWithGpsFix() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // gps_on is committed before the start, so the app finds GPS already on.
        app.getSharedPreferences("gps_accell", Context.MODE_PRIVATE).edit().putBoolean("gps_on", true).commit();
        // Fine location permission is granted before the start, while the app is switching GPS
        // back on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NewMainActivity main = linkedHome();
        // After the sensor activity runs, a fix at 46.5, 8.25 and 100 m is simulated; the SOS test
        // expects these coordinates in its mail.
        replayProviders(main);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.5);
        fix.setLongitude(8.25);
        fix.setAltitude(100);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void unitsSwitchChangesHowTheGpsReadingsShow() throws Exception {
        final NewMainActivity main = homeWithGpsFix();
        click(main, R.id.rl_gps);
        waitFor("the altitude in metres", new Callable<Boolean>() {
            public Boolean call() {
                return AppStartTest.screenText(main.getWindow().getDecorView()).contains("Altitude(m)");
            }
        });
        // Back leaves the GPS screen; after the units switch, the same screen must label altitude
        // in feet.
        main.onBackPressed();
        openTab(main, 2);
        click(main, R.id.s_units);
        openTab(main, 0);
        click(main, R.id.rl_gps);
        waitFor("the altitude in feet", new Callable<Boolean>() {
            public Boolean call() {
                return AppStartTest.screenText(main.getWindow().getDecorView()).contains("Altitude(f)");
            }
        });
    }

    @Test
    public void logoutEndsTheSessionAtTheServer() throws Exception {
        final NewMainActivity main = home();
        // The session saved at login must be known to the server before logout and gone after it.
        String session = MyPreferences.getPref(main, "session_id");
        assertTrue(RestApi.current.sessions.containsKey(session));
        openTab(main, 2);
        click(main, R.id.tv_logout);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("the restart", new Callable<Boolean>() {
            public Boolean call() {
                return main.isFinishing();
            }
        });
        assertFalse(RestApi.current.sessions.containsKey(session));
        // Logout must store NO under is_user_logged_in and restart at NewMainActivity.
        assertEquals("NO", MyPreferences.getPref(main, "is_user_logged_in"));
        assertEquals(NewMainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unsubscribeConsumesALitePurchaseAndLogsOut() throws Exception {
        // The lite subscription is set up as owned before the start, so the status row reads
        // Subscribed; finally clears purchases again for later tests.
        Paid.none();
        Paid.own(NewMainActivity.ITEM_SKU_LITE, "");
        try {
            final NewMainActivity main = home();
            openTab(main, 2);
            assertEquals("Subscribed", text(main, R.id.tv_subscription_status));
            click(main, R.id.tv_subscription_status);
            press(DialogInterface.BUTTON_POSITIVE);
            waitFor("the restart", new Callable<Boolean>() {
                public Boolean call() {
                    return main.isFinishing();
                }
            });
            // After unsubscribing, the billing service's list of subs purchases must be empty,
            // which shows that the lite purchase was consumed.
            assertTrue(BillingService.bind(main).getPurchases(3, main.getPackageName(), "subs", null)
                    .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
            assertEquals("NO", MyPreferences.getPref(main, "is_user_logged_in"));
        } finally {
            Paid.none();
        }
    }

    @Test
    public void exitEndsTheAppsProcessNotTheRun() throws Exception {
        final NewMainActivity main = home();
        openTab(main, 2);
        click(main, R.id.tv_exit);
        waitFor("the app's end", new Callable<Boolean>() {
            public Boolean call() {
                // ShadowProcess records the kill instead of ending the JVM, so the test run goes
                // on after the app's exit.
                return ShadowProcess.wasKilled(android.os.Process.myPid());
            }
        });
        assertTrue(main.isFinishing());
    }
}

