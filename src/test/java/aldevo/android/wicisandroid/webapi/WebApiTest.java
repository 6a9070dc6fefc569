package aldevo.android.wicisandroid.webapi;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.common.eventbus.EventBus;
import com.hypertrack.hyperlog.HyperLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import aldevo.android.wicisandroid.AppStartTest;
import aldevo.android.wicisandroid.BaseFragment;
import aldevo.android.wicisandroid.NewMainActivity;
import aldevo.android.wicisandroid.model.ConfigureDashboard;
import aldevo.android.wicisandroid.remote.AldevoConnection;
import aldevo.android.wicisandroid.remote.ConnectionStatusProvider;
import aldevo.android.wicisandroid.remote.WeatherApi;
import aldevo.android.wicisandroid.remote.image.ImageUploader;
import aldevo.android.wicisandroid.remote.image.ImageUploaders;
import aldevo.android.wicisandroid.remote.image.ProgressListener;
import aldevo.android.wicisandroid.remote.model.DeviceAssociationResponse;
import aldevo.android.wicisandroid.remote.model.WeatherForecast;
import aldevo.android.wicisandroid.response.DashboardPublicURLResponse;
import aldevo.android.wicisandroid.response.LoginResponse;
import aldevo.android.wicisandroid.response.PatientDataHolder;
import aldevo.android.wicisandroid.response.SignUpResponse;
import aldevo.android.wicisandroid.response.WearablesResponse;
import aldevo.android.wicisandroid.util.ExitAppEvent;
import aldevo.android.wicisandroid.util.MyPreferences;
import roboguice.RoboGuice;
import stubs.InstagramStandIn;
import stubs.RestApi;
import stubs.RestApiData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each web API call, made as its caller makes it (the app's injected instance, on a worker
 * thread), answered by the monitoring-server stand-in; and the errors the callers handle.
 */
@RunWith(RobolectricTestRunner.class)
public class WebApiTest {
    /**
     * Static, so every test shares this single thread. Calls made through bg therefore run one at
     * a time in submission order, and never on the test thread, which Robolectric treats as the
     * main looper's thread.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Appended to each user name so that two names made in one run differ even when nanoTime
     * modulo 100000 repeats.
     */
    private static int runs;
    private Application app;
    private NewMainActivity main;
    private String user;

    @Before
    public void setUp() throws Exception {
        // The activity returned here receives direct calls such as callSendMailAPI, and sign-up's
        // results (loggedIn, currentTier) are read from it.
        main = AppStartTest.start();
        app = RuntimeEnvironment.getApplication();
        // For example, a nanoTime ending in 123456789 with runs at 0 gives "walker56789_0". The
        // post-increment makes the next test's suffix "_1".
        user = "walker" + System.nanoTime() % 100000 + "_" + runs++;
    }

    @After
    public void stopTheApp() {
        // The event goes to the same EventBus instance the app gets from its injector, so whatever
        // the app registered on that bus receives it.
        api(EventBus.class).post(new ExitAppEvent());
    }

    /**
     * Every lookup asks the app's own injector, so a test works with the same bindings, and the
     * same singleton instances where there are any, as the app's screens do.
     */
    private <T> T api(Class<T> type) {
        return RoboGuice.getInjector(app).getInstance(type);
    }

    /** Runs the call on a worker thread, as the callers' MtThread/AsyncTask do. */
    private static <T> T bg(Callable<T> call) throws Exception {
        try {
            // get() blocks until the worker finishes, so bg returns the call's result
            // synchronously, just as if the call had run inline.
            return worker.submit(call).get();
        } catch (ExecutionException e) {
            // Unwraps the ExecutionException so that error and the tests see the call's own
            // exception and message, not the executor's wrapper.
            throw (Exception) e.getCause();
        }
    }

    /** The message of the exception the call throws to its caller. */
    private static String error(Callable<?> call) {
        try {
            bg(call);
        } catch (Exception e) {
            // Only the message is kept, so each assertion pins the exact text the caller would
            // show or log.
            return e.getMessage();
        }
        // Reached only when the call returned normally; it sits outside the try, so the test fails
        // here instead of having its failure swallowed by the catch.
        throw new AssertionError("the call did not fail");
    }

    private static String lastLog() {
        // Takes the newest entry of HyperLog's device log. An empty log gives "", so the polling
        // checks that call lastLog keep waiting instead of throwing.
        List<String> log = HyperLog.getDeviceLogsAsStringList(false);
        return log.isEmpty() ? "" : log.get(log.size() - 1);
    }

    private void register(String password) {
        RestApi.User u = new RestApi.User();
        u.username = user;
        u.password = password;
        u.firstName = "Robin";
        u.lastName = "Hill";
        u.email = user + "@example.org";
        // The put is done under RestApi.current's monitor, so it cannot interleave with other code
        // that locks the same object.
        synchronized (RestApi.current) {
            RestApi.current.users.put(user, u);
        }
    }

    private LoginResponse login(final String password) throws Exception {
        return bg(new Callable<LoginResponse>() {
            public LoginResponse call() throws Exception {
                // On success the session id is stored in the preferences under session_id
                // (asserted later), and the session calls after it depend on that.
                return api(LoginApi.class).getLogin(user, password);
            }
        });
    }

    @Test
    public void accountCallsAndTheirErrors() throws Exception {
        // Sign-up runs with the static activity field pointing at this test's activity; the
        // loggedIn and currentTier asserts below read that same activity.
        BaseFragment.mActivity = main;
        final Callable<SignUpResponse> signUp = new Callable<SignUpResponse>() {
            public SignUpResponse call() throws Exception {
                return api(SignUpApi.class).getSignUp(api(LoginApi.class), "t-" + user, user, "Robin", "Hill",
                        user + "@example.org", "secret1");
            }
        };
        assertEquals("User registered", bg(signUp).getMessage());
        assertTrue(main.loggedIn);
        assertEquals("NO_TIER", main.currentTier);
        // Running the very same sign-up a second time, with the same user name, is refused with
        // this validation message.
        assertEquals("Validation exception(3)", error(signUp));
        // After sign-up the main screen sends the tier, which starts the subscription's clock.
        for (int i = 0; i < 100 && RestApi.current.user(user).subscriptionStartDate == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("User not found", error(new Callable<Object>() {
            public Object call() throws Exception {
                return api(LoginApi.class).getLogin(user + "x", "secret1");
            }
        }));
        assertEquals("Invalid password", error(new Callable<Object>() {
            public Object call() throws Exception {
                return api(LoginApi.class).getLogin(user, "wrong");
            }
        }));
        // The two failed logins above must leave the account usable: this login with the right
        // password still succeeds.
        LoginResponse login = login("secret1");
        assertEquals(user, login.getUsername());
        assertEquals("NO_TIER", login.getCurrentTier());
        assertTrue(login.requiresSubscription());
        // A positive value here depends on the wait above, which gives the tier sent after sign-up
        // time to reach the server.
        assertTrue(login.getSubscriptionStartDate() > 0);
        assertNotNull(MyPreferences.getPref(app, "session_id"));

        assertEquals("Hill", bg(new Callable<String>() {
            public String call() throws Exception {
                return api(LoggedInUserApi.class).getLoggedInUserDetails().getLastName();
            }
        }));
        // The tier the app sends comes back at the next login.
        bg(new Callable<Object>() {
            public Object call() throws Exception {
                // The "true" flag is sent along with the tier; the login further down shows that
                // TIER_TWO was kept.
                return api(SendUserTierApi.class).sendUserTier(user, "TIER_TWO", "true");
            }
        });
        assertEquals("User not found", error(new Callable<Object>() {
            public Object call() throws Exception {
                // The tier call names a user explicitly, and an unknown one is refused with "User
                // not found", not silently ignored.
                return api(SendUserTierApi.class).sendUserTier("nobody-else", "NO_TIER", "false");
            }
        }));
        assertEquals("TIER_TWO", login("secret1").getCurrentTier());

        // A social account linked to the user is found again by its id.
        bg(new Callable<Object>() {
            public Object call() throws Exception {
                // Links the social id "fb-" + user to the session's account; the lookup below by
                // network and id must then return this user name.
                return api(SetAuthTokenApi.class).setAuthToken("facebook", "fb-token", "fb-" + user);
            }
        });
        assertEquals(user, bg(new Callable<String>() {
            public String call() throws Exception {
                return api(IsUserExistApi.class).checkIsUserExist("facebook", "fb-" + user).getAldevoUsername();
            }
        }));
        assertEquals("User not found", error(new Callable<Object>() {
            public Object call() throws Exception {
                return api(IsUserExistApi.class).checkIsUserExist("facebook", "fb-unknown");
            }
        }));

        // The Instagram sign-in's token names the Instagram user; a made-up one does not.
        assertEquals("trailrunner", bg(new Callable<String>() {
            public String call() throws Exception {
                return api(InstagramUserDetailsApi.class).getUserDetails(InstagramStandIn.TOKEN).getUser().getUsername();
            }
        }));
        assertEquals("Invalid Instagram token", error(new Callable<Object>() {
            public Object call() throws Exception {
                return api(InstagramUserDetailsApi.class).getUserDetails("made-up");
            }
        }));

        // Log out: the session is gone for later calls.
        bg(new Callable<Object>() {
            public Object call() throws Exception {
                // After logout, both a read call (user details) and a write call (setAuthToken)
                // fail with "Not logged in".
                return api(LogoutApi.class).getLogout();
            }
        });
        assertEquals("Not logged in", error(new Callable<Object>() {
            public Object call() throws Exception {
                return api(LoggedInUserApi.class).getLoggedInUserDetails();
            }
        }));
        assertEquals("Not logged in", error(new Callable<Object>() {
            public Object call() throws Exception {
                return api(SetAuthTokenApi.class).setAuthToken("twitter", "t", "tw1");
            }
        }));

        // Forgot password: the new one is mailed, the old one no longer works.
        assertTrue(bg(new Callable<String>() {
            public String call() throws Exception {
                // The reply message must name the account's e-mail address.
                return api(ForgotPasswordApi.class).forgotPassword(user).getMessage();
            }
        }).contains(user + "@example.org"));
        String mail = RestApi.current.outbox.get(RestApi.current.outbox.size() - 1).get("text").getAsString();
        String newPassword = mail.substring(mail.lastIndexOf(' ') + 1);
        assertEquals("Invalid password", error(new Callable<Object>() {
            public Object call() throws Exception {
                return api(LoginApi.class).getLogin(user, "secret1");
            }
        }));
        // Logging in with the mailed password is what leaves a valid session for the calls that
        // come after.
        assertEquals(user, login(newPassword).getUsername());
        assertEquals("User not found", error(new Callable<Object>() {
            public Object call() throws Exception {
                return api(ForgotPasswordApi.class).forgotPassword(user + "x");
            }
        }));
    }

    @Test
    public void deviceCallsAnsweredFromWhatWasSent() throws Exception {
        // Registered directly rather than signed up, so no tier is sent and BaseFragment.mActivity
        // is not needed.
        register("pw");
        login("pw");
        // The dashboard guid and token are both derived from the user name; the association
        // asserts below expect exactly these two values.
        final String guid = "g-" + user;
        final String token = "t-" + user;

        final WearablesResponse wearables = bg(new Callable<WearablesResponse>() {
            public WearablesResponse call() throws Exception {
                return api(WearablesApi.class).getWearablesList();
            }
        });
        // The first listed wearable is expected to be named "android".
        assertEquals("android", wearables.getDevices().get(0).getDeviceName());
        assertFalse(bg(new Callable<List<?>>() {
            public List<?> call() throws Exception {
                return api(WidgetsApi.class).getWidgetsList().getNonDeviceWidgets();
            }
        }).isEmpty());

        // Configure the dashboard as sign-up does, then find it by token and share it.
        bg(new Callable<Object>() {
            public Object call() throws Exception {
                ConfigureDashboard board = new ConfigureDashboard();
                ConfigureDashboard.Devices device = new ConfigureDashboard.Devices();
                device.setDeviceId("android");
                device.setWidgetNames(Arrays.asList("GPS_WIDGET", "SPEED_WIDGET"));
                board.setGuid(guid);
                board.setDevices(Arrays.asList(device));
                // Sets the dashboard for guid with the GPS and speed widgets on the "android"
                // device, before it is looked up by token.
                return api(ConfigureDashboardApi.class).setDashboard(board);
            }
        });
        Callable<DashboardPublicURLResponse> publicUrl = new Callable<DashboardPublicURLResponse>() {
            public DashboardPublicURLResponse call() throws Exception {
                return api(DashboardPublicURL.class).getPublicURL(token);
            }
        };
        // The same publicUrl callable runs before and after sharing, so the two reads differ only
        // in whether the share took effect.
        final DashboardPublicURLResponse board = bg(publicUrl);
        assertFalse(board.isPublic());
        bg(new Callable<Object>() {
            public Object call() throws Exception {
                // Shares the board by the guid and the id returned by the first lookup, passing
                // true.
                return api(DashboardShare.class).shareDashboard(guid, board.getId(), true);
            }
        });
        assertTrue(bg(publicUrl).isPublic());
        DeviceAssociationResponse association = bg(new Callable<DeviceAssociationResponse>() {
            public DeviceAssociationResponse call() throws Exception {
                return api(DeviceAssociationApi.class).getDeviceAssociationList();
            }
        });
        assertEquals(guid, association.getPatientsGuid());
        assertEquals(token, association.getToken());

        // Weather needs the user's weather token first.
        final Callable<ArrayList<WeatherForecast>> weather = new Callable<ArrayList<WeatherForecast>>() {
            public ArrayList<WeatherForecast> call() throws Exception {
                return api(WeatherApi.class).fetchWeather(guid, "45.0", "7.0", "1000", false);
            }
        };
        // The forecast fails until WeatherTokenApi has run for the user; this is the message the
        // caller gets.
        assertEquals("Couldn't find an api key for a guid, please ensure a weather widget is setup", error(weather));
        bg(new Callable<Object>() {
            public Object call() throws Exception {
                return api(WeatherTokenApi.class).weatherToken(user);
            }
        });
        ArrayList<WeatherForecast> forecast = bg(weather);
        // Five forecast entries are expected once the token exists.
        assertEquals(5, forecast.size());
        // 8.5 degrees Celsius, in the Fahrenheit the app reads.
        assertEquals("47.3", forecast.get(0).getAirTemperature());

        // Mail and social posts go out under the session; a post needs the linked network.
        // The main screen sends the mail and notes it in the activity log.
        main.callSendMailAPI(Arrays.asList("team@example.org"), user + "@example.org", "SOS", "Need help", "sent", "failed");
        // Up to 100 × 100 ms. Idling the main looper on each pass lets tasks posted to the main
        // thread run, which they would not do otherwise in Robolectric.
        for (int i = 0; i < 100 && !lastLog().endsWith("| Mail sent: SOS"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The entry must be a timestamp of digits with 'T' and a trailing 'Z', then " | Mail sent:
        // SOS", with nothing before or after.
        assertTrue(lastLog().matches("\\d{4}-\\d\\d-\\d\\dT[0-9:.]+Z \\| Mail sent: SOS"));
        assertEquals("Need help", RestApi.current.outbox.get(RestApi.current.outbox.size() - 1).get("text").getAsString());
        final Callable<Object> post = new Callable<Object>() {
            public Object call() throws Exception {
                return api(SocialShareApi.class).newRequest().setNetworks("FACEBOOK").setMessage("On the summit").send();
            }
        };
        // Posting to FACEBOOK before that network is linked fails with this message; the post is
        // then retried after setAuthToken.
        assertEquals("social exception bad request should not see", error(post));
        bg(new Callable<Object>() {
            public Object call() throws Exception {
                return api(SetAuthTokenApi.class).setAuthToken("facebook", "fb-token", "fb-" + user);
            }
        });
        bg(post);
        assertEquals("On the summit", RestApi.current.posts.get(RestApi.current.posts.size() - 1).get("message").getAsString());

        bg(new Callable<Object>() {
            public Object call() throws Exception {
                // Only needs to succeed here; the same call under an expired session is checked at
                // the end.
                return api(ResetMapApi.class).resetMap(guid);
            }
        });

        // Chat: what is sent is listed, and a reply from the monitoring team is merged in.
        final Callable<List<MessagesApi.Message>> list = new Callable<List<MessagesApi.Message>>() {
            public List<MessagesApi.Message> call() throws Exception {
                return api(MessagesApi.class).newListMessagesRequest(guid).send().messages;
            }
        };
        bg(new Callable<Object>() {
            public Object call() throws Exception {
                api(MessagesApi.class).newSendMessageRequest(guid).setMessage("Leaving camp").send();
                return null;
            }
        });
        assertEquals("Leaving camp", bg(list).get(0).message);
        int reply = RestApi.current.dataPart.post(guid, "monitor", "Take care").get("id").getAsInt();
        // The live link's MESSAGES notice tells the app of the newest id, as NotificationHandler does.
        api(MessagesApi.class).setLatestMessage(reply);
        List<MessagesApi.Message> messages = bg(list);
        assertEquals(2, messages.size());
        assertEquals("monitor", messages.get(1).username);

        // The breadcrumb map comes back as a picture of the asked size.
        final MapApi mapApi = api(MapApi.class);
        Bitmap map = bg(new Callable<Bitmap>() {
            public Bitmap call() throws Exception {
                return mapApi.getMap(null, guid, 64, 48);
            }
        });
        // Only the height is checked: it must equal the last argument, 48.
        assertEquals(48, map.getHeight());

        // Without a session every call gets the error its caller shows.
        MyPreferences.setPref(app, "session_id", "expired");
        assertEquals("email exception unauthorized", error(new Callable<Object>() {
            public Object call() throws Exception {
                return api(SendMailApi.class).newRequest().setTo(Arrays.asList("a@b.c")).setText("x").send();
            }
        }));
        assertEquals("exception unauthorized", error(new Callable<Object>() {
            public Object call() throws Exception {
                api(MessagesApi.class).newSendMessageRequest(guid).setMessage("x").send();
                return null;
            }
        }));
        assertEquals("Access denied to patient", error(new Callable<Object>() {
            public Object call() throws Exception {
                return api(ResetMapApi.class).resetMap(guid);
            }
        }));
    }

    /** The live link takes its token once live, as the screens make it before their calls; its device's guid. */
    private String liveLinkGuid() throws Exception {
        // Switching on live mode makes the link fetch its token. The loop waits up to 200 × 100 ms
        // (about 20 s), idling the main looper so its posted work runs.
        api(ConnectionStatusProvider.class).getPowerModeManager().setLiveMode(true);
        AldevoConnection link = api(AldevoConnection.class);
        for (int i = 0; i < 200 && link.getTokenResult() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("the live link has its token from the server", link.getTokenResult());
        return link.getTokenResult().getGuid();
    }

    @Test
    public void patientDataOfTheLiveLinksDevice() throws Exception {
        register("pw");
        login("pw");
        final String linkGuid = liveLinkGuid();
        bg(new Callable<Object>() {
            public Object call() throws Exception {
                // Patient data is set under the session; reading it back by the live link's guid
                // checks that both refer to the same device.
                return api(PatientData.class).setPatientData(new PatientDataHolder("Robin", "Hill", 42, "Female"));
            }
        });
        PatientDataHolder patient = bg(new Callable<PatientDataHolder>() {
            public PatientDataHolder call() throws Exception {
                return api(PatientData.class).getPatientData(linkGuid);
            }
        });
        assertEquals(42, patient.getAge());
        assertEquals("Female", patient.getGender());

        // A picture is uploaded in parts for the same device, as the Me screen sends it.
        File picture = new File(app.getCacheDir(), "photo.jpg");
        // Each byte holds its index cast to byte, so the values wrap every 256 (index 256 gives 0,
        // index 128 gives -128). A part stored out of order or at the wrong offset then fails
        // assertArrayEquals.
        byte[] bytes = new byte[2500];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        Files.write(picture.toPath(), bytes);
        final CountDownLatch done = new CountDownLatch(1);
        // With 1024-byte parts, the 2500 bytes go out as 1024 + 1024 + 452, which is three parts.
        api(ImageUploaders.class).newImageUploader(picture, new ProgressListener() {
            public void onStarted(ImageUploader uploader) {
            }

            public void onComplete(ImageUploader uploader) {
                done.countDown();
            }

            public void onPartProgress(ImageUploader uploader, int partsDone, int totalParts) {
            }
        }, 1024);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        RestApiData.Image image = RestApi.current.dataPart.images.values().iterator().next();
        assertEquals(linkGuid, image.guid);
        assertArrayEquals(bytes, image.whole);
        MyPreferences.setPref(app, "session_id", "expired");
        assertEquals("Access denied to patient", error(new Callable<Object>() {
            public Object call() throws Exception {
                return api(PatientData.class).getPatientData(linkGuid);
            }
        }));
    }

    @Test
    public void cyrillicTextEmptyChatSessionCookieAndHostNames() throws Exception {
        register("pw");
        login("pw");
        final String guid = "g-" + user;
        final String text = "\u041f\u0440\u0438\u0432\u0435\u0442 \u0438\u0437 \u043b\u0430\u0433\u0435\u0440\u044f";
        // Two list requests made before either is sent (the chat screen and a MESSAGES notice);
        // the chat has no messages yet.
        for (final MessagesApi.ListMessagesRequest request : Arrays.asList(
                api(MessagesApi.class).newListMessagesRequest(guid), api(MessagesApi.class).newListMessagesRequest(guid))) {
            // Each request is sent only after both exist, and each must return an empty list.
            assertTrue(bg(new Callable<List<MessagesApi.Message>>() {
                public List<MessagesApi.Message> call() throws Exception {
                    return request.send().messages;
                }
            }).isEmpty());
        }
        // Chat, mail and a social post in Cyrillic reach the server as written.
        bg(new Callable<Object>() {
            public Object call() throws Exception {
                api(MessagesApi.class).newSendMessageRequest(guid).setMessage(text).send();
                api(SendMailApi.class).newRequest().setTo(Arrays.asList("team@example.org")).setSubject(text).setText(text).send();
                api(SetAuthTokenApi.class).setAuthToken("facebook", "fb-token", "fb-" + user);
                return api(SocialShareApi.class).newRequest().setNetworks("FACEBOOK").setMessage(text).send();
            }
        });
        assertEquals(text, RestApi.current.dataPart.chats.get(guid).get(0).get("message").getAsString());
        assertEquals(text, RestApi.current.outbox.get(RestApi.current.outbox.size() - 1).get("subject").getAsString());
        assertEquals(text, RestApi.current.posts.get(RestApi.current.posts.size() - 1).get("message").getAsString());

        // A session put back in the cookie store goes with the calls that send the store.
        CookieHelper.getInstance().getCookieStore().clear();
        // The session is moved from the preferences into the cookie store under RestApi.COOKIE,
        // and the preference is then blanked. The mail call below succeeds only if the session
        // reaches the server through the cookie store.
        CookieHelper.getInstance().putInCookie(RestApi.COOKIE, MyPreferences.getPref(app, "session_id"));
        MyPreferences.setPref(app, "session_id", "");
        assertEquals("Email sent", bg(new Callable<String>() {
            public String call() throws Exception {
                return api(SendMailApi.class).newRequest().setTo(Arrays.asList("team@example.org")).setText("x").send().getMessage();
            }
        }));

        // A host that resolves keeps its name in the URL on every call; one with no address
        // (a link of the Me screen, offline) leaves the URL as it is.
        for (int i = 0; i < 2; i++) {
            // Asked twice for the same URL; the second answer must equal the first, with the host
            // name kept.
            assertEquals("http://localhost:18080/mobile/", DNSHelper.getInstance().getIpForUrl("http://localhost:18080/mobile/"));
        }
        assertEquals("https://shop.vendor-site.example", DNSHelper.getInstance().getIpForUrl("https://shop.vendor-site.example"));
    }

    @Test
    public void pictureUploadEndsAtItsLastPartAndShowsItsErrors() throws Exception {
        final ImageUploaders uploaders = api(ImageUploaders.class);
        register("pw");
        login("pw");
        // The phone's device goes to this test's user (another test's user may hold it), then back.
        String guid = liveLinkGuid();
        // Other tests may have left the device owned by their own user, so it is reassigned here.
        // The removal at the end runs only if every assertion before it passes.
        RestApi.current.dataPart.guidOwner.put(guid, user);
        // A one-element array, because the anonymous listener can only capture final locals. The
        // latch's await makes the value written on the uploader's thread visible to the test
        // thread.
        final int[] partAtTheEnd = {-1};
        final CountDownLatch done = new CountDownLatch(1);
        ProgressListener listener = new ProgressListener() {
            public void onStarted(ImageUploader uploader) {
            }

            public void onComplete(ImageUploader uploader) {
                partAtTheEnd[0] = uploader.getCurrentPart();
                done.countDown();
            }

            public void onPartProgress(ImageUploader uploader, int partsDone, int totalParts) {
            }
        };
        // Registered without a session: refused, the error shown, the upload held (paused).
        String session = MyPreferences.getPref(app, "session_id");
        MyPreferences.setPref(app, "session_id", "expired");
        // Paused before the uploader is created, so the refused start and its toast happen while
        // nothing is sent.
        uploaders.pause();
        File picture = new File(app.getCacheDir(), "upload.jpg");
        Files.write(picture.toPath(), new byte[2500]);
        uploaders.newImageUploader(picture, listener, 1024);
        // Up to 300 × 100 ms. String.valueOf turns a missing toast into "null", so startsWith just
        // returns false until a toast appears.
        for (int i = 0; i < 300 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Image upload init2"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The toast text is passed as the failure message, so a failed run shows what was actually
        // shown.
        assertTrue(ShadowToast.getTextOfLatestToast(), String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Image upload init2 exception(1)"));
        MyPreferences.setPref(app, "session_id", session);
        // Only after the session is restored does resuming let the held upload finish.
        uploaders.resume();
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // Its 3 parts sent, the upload ends and is no longer kept to be restored.
        assertEquals(3, partAtTheEnd[0]);
        // "[]" means an empty list of uploads kept to be restored.
        assertEquals("[]", MyPreferences.getPref(app, "image_uploads_in_progress"));

        // A picture gone before its first part: the part counts as an error, not as sent.
        File gone = new File(app.getCacheDir(), "gone.jpg");
        Files.write(gone.toPath(), new byte[2500]);
        final CountDownLatch started = new CountDownLatch(1);
        ImageUploader second = uploaders.newImageUploader(gone, new ProgressListener() {
            public void onStarted(ImageUploader uploader) {
                // Pausing from onStarted holds the upload before its first part, which leaves time
                // to delete the file.
                uploaders.pause();
                started.countDown();
            }

            public void onComplete(ImageUploader uploader) {
            }

            public void onPartProgress(ImageUploader uploader, int partsDone, int totalParts) {
            }
        }, 1024);
        assertTrue(started.await(30, TimeUnit.SECONDS));
        Files.delete(gone.toPath());
        uploaders.resume();
        // Up to 300 × 100 ms for the missing file to show up as an error.
        for (int i = 0; i < 300 && second.getErrorCount() == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(second.getErrorCount() > 0);
        // Part 0 means the failed part was not counted as sent.
        assertEquals(0, second.getCurrentPart());
        uploaders.delete(second);
        RestApi.current.dataPart.guidOwner.remove(guid);
    }
}
