/*
 * Starts the whole app through AppStartTest.start against the local server (StandIns, DeviceLink,
 * RestApi) and the Phone settings, then polls with waitFor until the server or the notification
 * manager shows the expected effect. waitFor moves the Robolectric main looper forward and also
 * sleeps in real time, so both main-thread work and the app's own threads make progress. The
 * session token held by AldevoConnection keys the record counts on DeviceLink. After each test,
 * stopTheApp ends the app and puts back the shared settings that tests change, so the next test
 * starts from them.
 */
package aldevo.android.wicisandroid.remote;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import roboguice.RoboGuice;

import aldevo.android.wicisandroid.AppStartTest;
import aldevo.android.wicisandroid.NotificationHandler;
import aldevo.android.wicisandroid.config.ConfigManager;
import aldevo.android.wicisandroid.remote.model.TokenResult;
import aldevo.android.wicisandroid.util.ExitAppEvent;
import aldevo.android.wicisandroid.util.MyPreferences;
import com.google.common.eventbus.EventBus;
import stubs.DeviceLink;
import stubs.Phone;
import stubs.RestApi;
import stubs.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live link from the app's start: the phone's readings reach the server, notifications the
 * server holds reach the phone, the link rides out a server outage, and the power mode's offline
 * periods pause the posting.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveLinkTest {

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the app run (main looper and its own threads) until the condition holds, at most s seconds. */
    private static boolean waitFor(int seconds, Check check) throws Exception {
        // Four 250 ms rounds per second give the bound: waitFor(30) checks at most 120 times, plus
        // the final check.
        for (int i = 0; i < seconds * 4; i++) {
            if (check.ok()) {
                return true;
            }
            // Idling the shadow main looper runs the main-thread work due within the next 250 ms.
            // The real sleep lets the app's other threads move on, because the looper does not
            // drive them.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(250);
        }
        // One last check after time runs out, so a condition met during the final pause still
        // counts.
        return check.ok();
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** The app's session on the server. */
    private String token() {
        TokenResult token = RoboGuice.getInjector(app()).getInstance(AldevoConnection.class).getTokenResult();
        // Returns "" until a token exists, so callers can call isEmpty or pass it to
        // DeviceLink.records without a null check.
        return token == null ? "" : token.getToken();
    }

    @After
    public void stopTheApp() throws Exception {
        // Posting ExitAppEvent stops the app's work. Then the multiplier goes back to 60 (the
        // offline test sets it to 1), failing records are switched off, and the server is started
        // again (one test stops it).
        RoboGuice.getInjector(app()).getInstance(EventBus.class).post(new ExitAppEvent());
        ConfigManager.multiplier = 60;
        DeviceLink.failRecords(false);
        StandIns.start();
    }

    @Test
    public void batteryReadingArrivesAtTheServer() throws Exception {
        // The level is set before the start so that the app's first readings already carry it.
        Phone.setBatteryLevel(64);
        AppStartTest.start();
        assertTrue("the server gets the battery level", waitFor(30, new Check() {
            public boolean ok() {
                // Double.equals matches only a Double, so the server must hold the reading as the
                // number 64.0.
                return Double.valueOf(64).equals(DeviceLink.latest("android", "batterystatus"));
            }
        }));
    }

    @Test
    public void notificationHeldByTheServerReachesTheNotificationList() throws Exception {
        MyPreferences.setPref(app(), "is_user_logged_in", "YES");
        DeviceLink.hold("Check in", "Please check in with the team");
        AppStartTest.start();
        final NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("the notification is shown", waitFor(30, new Check() {
            public boolean ok() {
                for (Notification n : shadowOf(notifications).getAllNotifications()) {
                    // String.valueOf turns a missing text into "null" instead of throwing, so a
                    // notification without text just fails to match.
                    if ("Please check in with the team".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                        return true;
                    }
                }
                return false;
            }
        }));
    }

    @Test
    public void chatMessagePostedOnTheServerBringsANewMessagesNotification() throws Exception {
        MyPreferences.setPref(app(), "is_user_logged_in", "YES");
        AppStartTest.start();
        RestApi.User user = new RestApi.User();
        user.username = "pat";
        // User "pat" and the session "session-pat" are registered on the server after the start,
        // and then the session id is stored where the app reads it.
        RestApi.current.users.put("pat", user);
        RestApi.current.sessions.put("session-pat", "pat");
        MyPreferences.setPref(app(), "session_id", "session-pat");
        final AldevoConnection connection = RoboGuice.getInjector(app()).getInstance(AldevoConnection.class);
        // The token is awaited because its guid is what ties the data part to pat.
        assertTrue(waitFor(30, new Check() {
            public boolean ok() {
                return connection.getTokenResult() != null;
            }
        }));

        String guid = connection.getTokenResult().getGuid();
        // The guid is given to pat before the message is posted, so the message belongs to this
        // device's user.
        RestApi.current.dataPart.guidOwner.put(guid, "pat");
        RestApi.current.dataPart.post(guid, "team", "Please call us");

        final NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("the new messages are announced", waitFor(30, new Check() {
            public boolean ok() {
                // The notification is looked up by MESSAGES_NOTIFICATION_ID, and its title must
                // read "New Messages".
                Notification n = shadowOf(notifications).getNotification(NotificationHandler.MESSAGES_NOTIFICATION_ID);
                return n != null && "New Messages".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
            }
        }));
    }

    @Test
    public void linkRetriesWhileTheServerIsDownAndRecovers() throws Exception {
        AppStartTest.start();
        assertTrue(waitFor(30, new Check() {
            public boolean ok() {
                return DeviceLink.records(token()) > 0;
            }
        }));
        // The server is stopped only after at least one record has arrived. A check that never
        // succeeds turns waitFor into a 3-second wait that keeps the main looper running, which a
        // plain sleep would not.
        StandIns.stop();
        waitFor(3, new Check() {
            public boolean ok() {
                return false;
            }
        });
        // The baseline is taken after the outage, so only a post made after the restart can pass
        // the next assertion.
        final int before = DeviceLink.records(token());
        StandIns.start();
        assertTrue("posting resumes once the server is back", waitFor(30, new Check() {
            public boolean ok() {
                return DeviceLink.records(token()) > before;
            }
        }));
    }

    @Test
    public void readingsTheServerFailedToTakeAreSentAgain() throws Exception {
        Phone.setBatteryLevel(57);
        // Record posts are refused from the very start, so the first readings are the ones that
        // get refused.
        DeviceLink.failRecords(true);
        AppStartTest.start();
        assertTrue(waitFor(30, new Check() {
            public boolean ok() {
                return !token().isEmpty();
            }
        }));
        // The first posts, which carry the battery level, are answered 500.
        waitFor(4, new Check() {
            public boolean ok() {
                return false;
            }
        });
        // Once posts are accepted again, the test passes only if the app sends the 57 it failed to
        // deliver.
        DeviceLink.failRecords(false);
        assertTrue("the server gets the level it failed to take", waitFor(30, new Check() {
            public boolean ok() {
                return Double.valueOf(57).equals(DeviceLink.latest("android", "batterystatus"));
            }
        }));
    }

    @Test
    public void linkTakesANewTokenWhenTheServerForgetsItsSession() throws Exception {
        AppStartTest.start();
        assertTrue(waitFor(30, new Check() {
            public boolean ok() {
                return DeviceLink.records(token()) > 0;
            }
        }));
        final String old = token();
        // Records are counted per token, so earlier posts under the old token cannot satisfy the
        // check.
        DeviceLink.forgetSessions();
        assertTrue("posting goes on under a new token", waitFor(30, new Check() {
            public boolean ok() {
                return !old.equals(token()) && DeviceLink.records(token()) > 0;
            }
        }));
    }

    @Test
    public void offlinePeriodsPauseThePosting() throws Exception {
        AppStartTest.start();
        final PowerModeManager power = RoboGuice.getInjector(app()).getInstance(PowerModeManager.class);
        // One second per configured "minute": online 3 s, then offline 4 s, as the settings say.
        ConfigManager.multiplier = 1;
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putInt("online_period", 3).putInt("offline_period", 4).commit();
        // The settings only take effect once the multiplier and the periods are written, so
        // waiting here shows the mode switched under the new timing.
        assertTrue("the link goes offline", waitFor(20, new Check() {
            public boolean ok() {
                return !power.isLiveMode();
            }
        }));
        // The second of delay lets a post still arriving after the switch count in the baseline
        // instead of as an offline post.
        Thread.sleep(1000);
        final int paused = DeviceLink.records(token());
        // Read every 5 ms; a count is kept only when the link is still offline after it was read,
        // so the first post of the next online period is not counted.
        int offline = paused;
        // The count is read before the mode is checked. When the link is live again the loop exits
        // without saving that count, and after at most 20 s it ends anyway.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            int count = DeviceLink.records(token());
            if (power.isLiveMode()) {
                break;
            }
            offline = count;
        }
        assertTrue("the link comes back online", power.isLiveMode());
        // If the link never came back online, the line before fails first, so this comparison only
        // covers a complete offline period.
        assertEquals("nothing is posted while offline", paused, offline);
        assertTrue("posting resumes", waitFor(20, new Check() {
            public boolean ok() {
                return DeviceLink.records(token()) > paused;
            }
        }));
    }
}
