/*
 * Runs the app's satellite links end to end under Robolectric against the device classes of the
 * stubs package listening on the local address, choosing each device through the settings screen,
 * the splash, the log-in or selectNetwork, and checking what the device records and what the
 * screens show. Device talk happens on background threads, so waitFor polls a condition against a
 * real-time deadline and runs the main looper between polls. Bindings, connections, the bus and
 * the data service all come from the RoboGuice injector of the one application. The After method
 * sets the ConfigManager multiplier back to 60 and posts ExitAppEvent so links and timers stop
 * between tests.
 */
package aldevo.android.wicisandroid;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.eventbus.EventBus;
import com.google.gson.JsonObject;
import com.google.inject.Injector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.ServerSocket;
import java.time.Duration;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import roboguice.RoboGuice;
import stubs.DeviceLink;
import stubs.IridiumGoDevice;
import stubs.RestApi;
import stubs.SideKickDevice;
import stubs.StandIns;
import stubs.ThurayaDevice;

import aldevo.android.wicisandroid.config.ConfigManager;
import aldevo.android.wicisandroid.local.LocalDataService;
import aldevo.android.wicisandroid.local.satphones.SatPhoneAddresses;
import aldevo.android.wicisandroid.local.satphones.iridiumgo.IGoBinding;
import aldevo.android.wicisandroid.local.satphones.iridiumgo.IGoConnection;
import aldevo.android.wicisandroid.local.satphones.sidekick.SideKickBinding;
import aldevo.android.wicisandroid.local.satphones.thuraya.CRC8;
import aldevo.android.wicisandroid.local.satphones.thuraya.ThurayaBinding;
import aldevo.android.wicisandroid.local.satphones.thuraya.ThurayaConnection;
import aldevo.android.wicisandroid.remote.PowerModeStateEvent;
import aldevo.android.wicisandroid.response.IridiumGetVersionResponse;
import aldevo.android.wicisandroid.util.ExitAppEvent;
import aldevo.android.wicisandroid.util.MyPreferences;
import aldevo.android.wicisandroid.webapi.IridiumApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The satellite links from the app's start, each against its device stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SatelliteTest {

    /** Stops the app's links and timers, as the app's exit does, so they do not run into the next test. */
    @After
    public void stopTheApp() {
        // One test sets the multiplier to 1; putting 60 back here keeps the next test on periods
        // 60 times the stored values.
        ConfigManager.multiplier = 60;
        // Posted on the bus so every component subscribed to the exit event stops, not just one
        // binding.
        injector().getInstance(EventBus.class).post(new ExitAppEvent());
    }

    /**
     * Every test uses the one application, so each call reaches the same injector and the same
     * binding, bus and data service instances within a test.
     */
    static Injector injector() {
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper while background work goes on, until the condition holds. */
    static void waitFor(String what, Callable<Boolean> condition, int seconds) throws Exception {
        // The long literal keeps seconds times 1000 from overflowing int; the deadline is real
        // time because the device threads run in real time.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked before any sleep, so one that already holds returns at once;
        // fail throws and so ends the loop.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(100);
            // Idling after each sleep runs what background threads posted to the main thread,
            // which conditions that read views depend on.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void thurayaChosenInSettingsConnectsShowsWhatTheDeviceReportsSendsOnlyWhileUpAndTurnsOff() throws Exception {
        final NewMainActivity main = AppStartTest.start();
        final ThurayaBinding binding = injector().getInstance(ThurayaBinding.class);
        final ThurayaConnection connection = binding.getConnection();
        // What the home screen does when it shows: start the once-a-second readings that the live link posts.
        injector().getInstance(LocalDataService.class).initialiseDataServices();

        // Tab 2 holds the settings fragment, which is then found by its class name as tag.
        main.tl_footer.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        final View settings = main.getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName()).getView();
        // The Settings probe finds the stand-in and offers Thuraya.
        waitFor("the Thuraya choice offered", new Callable<Boolean>() {
            public Boolean call() {
                // The choice stays disabled until the settings probe reaches the device, so being
                // enabled means the device was found.
                return settings.findViewById(R.id.rb_thuraya).isEnabled();
            }
        }, 10);
        settings.findViewById(R.id.rb_thuraya).performClick();
        waitFor("the device powered on", new Callable<Boolean>() {
            public Boolean call() {
                return ThurayaDevice.powered;
            }
        }, 20);
        // The link is not up until the first +CGCONNECT poll, 10 s after power-on: no posts go out.
        Thread.sleep(1500);
        // Records are counted now and again three seconds later; equal counts show nothing was
        // sent while isReadyToSend was false.
        int before = DeviceLink.records();
        assertFalse(binding.isReadyToSend());
        Thread.sleep(3000);
        assertEquals(before, DeviceLink.records());

        waitFor("the link up", new Callable<Boolean>() {
            public Boolean call() {
                return connection.isConnectedState();
            }
        }, 30);
        assertTrue(binding.isReadyToSend());
        // Counted once the link is up, so a later higher count shows that posts now go over the
        // link.
        final int up = DeviceLink.records();
        waitFor("posts over the link", new Callable<Boolean>() {
            public Boolean call() {
                return DeviceLink.records() > up;
            }
        }, 15);

        main.tl_footer.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        final View battSig = main.getSupportFragmentManager().findFragmentByTag(BattSigFragment.class.getName()).getView();
        assertEquals(View.VISIBLE, battSig.findViewById(R.id.rl_thuraya).getVisibility());
        // These texts come from what ThurayaDevice reports at first; setSignal(5) below must turn
        // the signal text into Full Signal.
        assertEquals("Medium Signal", text(battSig, R.id.tv_thuraya_signal));
        assertEquals("75% Battery", text(battSig, R.id.tv_thuraya_battery));
        ThurayaDevice.setSignal(5);
        waitFor("the new signal shown", new Callable<Boolean>() {
            public Boolean call() {
                return text(battSig, R.id.tv_thuraya_signal).equals("Full Signal");
            }
        }, 10);
        main.tl_footer.getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        View home = main.getSupportFragmentManager().findFragmentByTag(MeFragment.class.getName()).getView();
        // The home tab shows the same link with the signal of 5 as 5/5 and the battery as 3/5.
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_satellite_data).getVisibility());
        assertEquals("CONNECTED", text(home, R.id.tv_connection));
        assertEquals("5/5", text(home, R.id.tv_signal));
        assertEquals("3/5", text(home, R.id.tv_battery));
        // Both keep-alive counters must have moved above zero while the link was up.
        assertTrue(ThurayaDevice.keepAliveResponses > 0);
        assertTrue(ThurayaDevice.appKeepAliveResponses > 0);

        main.tl_footer.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing none must both power the device off and drop the connection; the binding's own
        // exit is then called as well.
        settings.findViewById(R.id.rb_none).performClick();
        waitFor("the link down", new Callable<Boolean>() {
            public Boolean call() {
                return !ThurayaDevice.powered && !connection.isConnectedState();
            }
        }, 20);
        binding.onExitApp(new ExitAppEvent());
    }

    @Test
    public void aThurayaFrameLostOnTheWayIsSentAgainAndTheSetupGoesOn() throws Exception {
        final NewMainActivity main = AppStartTest.start();
        ThurayaDevice.lose = 1;
        // Also lost: a frame sent right after another, which must have a number of its own to be sent again.
        ThurayaDevice.lost = "AT+SATREADY?";
        // Chosen directly through selectNetwork; the 45 s limit leaves room for the resends of the
        // lost frames before power-on.
        main.selectNetwork(R.id.rb_thuraya);
        waitFor("the device powered on after the resends", new Callable<Boolean>() {
            public Boolean call() {
                return ThurayaDevice.powered;
            }
        }, 45);
        // The first command the device saw must still be the AT+CWMA frame, so the setup began in
        // order despite the losses.
        assertTrue(ThurayaDevice.commands.get(0).startsWith("AT+CWMA=\""));
        injector().getInstance(ThurayaBinding.class).onExitApp(new ExitAppEvent());
    }

    @Test
    public void theThurayaChecksumIsTheDevicesForEveryByteValue() {
        // Every byte value from 0 to 255 appears once, so the app's CRC8 and ThurayaDevice.crc
        // must agree across the whole range, not one sample.
        byte[] bytes = new byte[256];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        CRC8 crc = new CRC8();
        crc.update(bytes);
        assertEquals(ThurayaDevice.crc(bytes), crc.getValue());
    }

    @Test
    public void aThurayaThatClosesItsLinkIsNoticedAndConnectsWhenChosenAgain() throws Exception {
        final NewMainActivity main = AppStartTest.start();
        final ThurayaConnection connection = injector().getInstance(ThurayaBinding.class).getConnection();
        main.selectNetwork(R.id.rb_thuraya);
        Callable<Boolean> powered = new Callable<Boolean>() {
            public Boolean call() {
                return ThurayaDevice.powered;
            }
        };
        waitFor("the device powered on", powered, 20);
        // The device restarts: it closes the link and is off.
        ThurayaDevice.reset();
        // isInitialised turning false within 5 s shows the connection noticed the closed link on
        // its own.
        waitFor("the closed link noticed", new Callable<Boolean>() {
            public Boolean call() {
                return !connection.isInitialised();
            }
        }, 5);
        // Choosing Thuraya again must run a fresh setup and power the device on once more.
        main.selectNetwork(R.id.rb_thuraya);
        waitFor("the device powered on again", powered, 20);
        injector().getInstance(ThurayaBinding.class).onExitApp(new ExitAppEvent());
    }

    @Test
    public void tryingSatelliteAtTheLoginWithoutANetworkLogsInThroughTheThurayaThatAnswers() throws Exception {
        final NewMainActivity main = AppStartTest.start();
        RestApi.User user = new RestApi.User();
        // The suffix below 100000 keeps this username apart from other users already on
        // RestApi.current.
        user.username = "sleeve" + System.nanoTime() % 100000;
        user.password = "secret12";
        user.requiresSubscription = false;
        // The users map is changed under the lock on RestApi.current, so this write does not race
        // other code synchronising on it.
        synchronized (RestApi.current) {
            RestApi.current.users.put(user.username, user);
        }
        // No network: the server cannot be reached, and the log-in offers the satellite devices.
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be put back later, once the phone counts as on the
        // device's Wi-Fi.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        waitFor("the satellite devices probed", new Callable<Boolean>() {
            public Boolean call() {
                // Waits for the probe result before logging in, so the dialog that follows can
                // offer the device.
                return main.ThurayaIsAvailable;
            }
        }, 10);
        ((EditText) main.findViewById(R.id.et_username)).setText(user.username);
        ((EditText) main.findViewById(R.id.et_password)).setText(user.password);
        // The click shows a dialog, and its neutral button, pressed on the next line, takes the
        // satellite route.
        main.findViewById(R.id.btn_login).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor("the sleeve powered on", new Callable<Boolean>() {
            public Boolean call() {
                return ThurayaDevice.powered;
            }
        }, 20);
        // The phone is on the sleeve's Wi-Fi; the log-in waits for the sleeve's link, then goes through it.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        waitFor("the log-in through the sleeve", new Callable<Boolean>() {
            public Boolean call() {
                // The log-in has gone through once the splash container holds WelcomeFragment; 60
                // s allows for the device setup before it.
                return main.getSupportFragmentManager().findFragmentById(R.id.fl_splash_container) instanceof WelcomeFragment;
            }
        }, 60);
    }

    @Test
    public void aMessageOverTheSideKickWithGlobalStarReachesTheServer() throws Exception {
        final NewMainActivity main = MainScreenTest.linkedHome();
        MainScreenTest.openTab(main, 2);
        // The GlobalStar choice is enabled only once the settings probe has reached the SideKick
        // device.
        waitFor("the GlobalStar choice offered", new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.rb_global_star).isEnabled();
            }
        }, 10);
        MainScreenTest.click(main, R.id.rb_global_star);
        MainScreenTest.openTab(main, 0);
        MainScreenTest.click(main, R.id.rl_messages);
        MainScreenTest.type(MainScreenTest.dialog(), R.id.edt_message, "Camp 2 reached");
        MainScreenTest.press(DialogInterface.BUTTON_POSITIVE);
        waitFor("the message at the server", new Callable<Boolean>() {
            public Boolean call() {
                // The server keeps chats by the main screen's guid; the list is null until a
                // message for it has arrived.
                List<JsonObject> chat = MainScreenTest.server().chats.get(main.guid);
                return chat != null && chat.toString().contains("Camp 2 reached");
            }
        }, 60);
    }

    @Test
    public void iridiumOnTheSideKickIsAlsoDialledOnTheIridiumGosCommandSocketAndTheExitClosesBothLinks() throws Exception {
        NewMainActivity main = AppStartTest.start();
        main.selectNetwork(R.id.rb_iridium);
        // Seen as the phone-type command on IridiumGoDevice, the Iridium GO's command socket.
        waitFor("the phone type at the Iridium GO", new Callable<Boolean>() {
            public Boolean call() {
                return IridiumGoDevice.commands.contains("at+satphone=iridium");
            }
        }, 20);
        injector().getInstance(EventBus.class).post(new ExitAppEvent());
        // open() reaching zero means every link to SideKickDevice was closed by the exit.
        waitFor("the links closed", new Callable<Boolean>() {
            public Boolean call() {
                return SideKickDevice.open() == 0;
            }
        }, 10);
    }

    @Test
    public void onAWifiNamedLikeSat12TheSplashOffersThurayaAndEnableTurnsItOnAndTheOthersOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SplashActivity splash = enableThurayaAtTheSplash(true);

        // The accept must turn Thuraya on in its own preferences, set iridium_mode off, and move
        // the splash on to NewMainActivity.
        assertTrue(app.getSharedPreferences("THURAYA_MODE", Context.MODE_PRIVATE).getBoolean("thuraya_activated", false));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("iridium_mode", true));
        assertEquals(NewMainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        waitFor("the Thuraya device powered on", new Callable<Boolean>() {
            public Boolean call() {
                return ThurayaDevice.powered;
            }
        }, 20);
        injector().getInstance(ThurayaBinding.class).onExitApp(new ExitAppEvent());
    }

    @Test
    public void thurayaEnabledAtTheSplashWithTheOtherModesAlreadyOffConnects() throws Exception {
        // Nothing else changes, so the Thuraya's own switch-on is the only event.
        enableThurayaAtTheSplash(false);
        waitFor("the Thuraya device powered on", new Callable<Boolean>() {
            public Boolean call() {
                return ThurayaDevice.powered;
            }
        }, 20);
        injector().getInstance(ThurayaBinding.class).onExitApp(new ExitAppEvent());
    }

    /** Opens the splash on a Wi-Fi named like SAT12, the other satellite modes stored off but Iridium as given, and enables the Thuraya it offers. */
    private static SplashActivity enableThurayaAtTheSplash(boolean iridium) throws Exception {
        // Started here because this path builds the splash directly rather than going through
        // AppStartTest.start.
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // An SSID like SAT12 is what makes the splash show the offer that the lines below check
        // and accept.
        shadowOf(wifi).setSSID("SAT12");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // iridium_mode is the one mode left to the caller, so one test starts with a mode to turn
        // off and the other with none.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("iridium_mode", iridium)
                .putBoolean("isatphone_mode", false).putBoolean("globalstar_mode", false).putBoolean("msat_mode", false).commit();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two seconds of looper time let the splash act on the accept before the caller checks
        // what it did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return splash;
    }

    @Test
    public void theSettingsProbesFindTheIridiumGoAndTheSideKick() throws Exception {
        NewMainActivity main = AppStartTest.start();
        main.tl_footer.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        final View settings = main.getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName()).getView();
        waitFor("the Iridium GO and SideKick choices offered", new Callable<Boolean>() {
            public Boolean call() {
                // All three must be enabled together; the wait goes on while any one is still
                // disabled.
                return settings.findViewById(R.id.rb_iridium_go).isEnabled() && settings.findViewById(R.id.rb_iridium).isEnabled()
                        && settings.findViewById(R.id.rb_global_star).isEnabled();
            }
        }, 10);
    }

    @Test
    public void sideKickWithAPhoneTypeSendsItsATSequenceConnectsLinksAgainAfterAResetAndStopsAtExit() throws Exception {
        final NewMainActivity main = AppStartTest.start();
        final SideKickBinding binding = injector().getInstance(SideKickBinding.class);

        main.selectNetwork(R.id.rb_iridium);
        waitFor("the SideKick connected", new Callable<Boolean>() {
            public Boolean call() {
                return binding.getConnection().internetStatus() == 4;
            }
        }, 20);
        // The first command must be the firewall rule; the loop below then allows only firewall
        // commands and the phone-type command.
        assertEquals("at+firewall=\"0.0.0.0/0\",\"0:63000\",\"tcp\"", SideKickDevice.commands.get(0));
        // Every dial names the chosen phone, also one the power modes ask for before the first dial.
        for (String command : SideKickDevice.commands) {
            assertTrue(command, command.startsWith("at+firewall=") || command.equals("at+satphone=iridium"));
        }
        assertTrue(SideKickDevice.commands.contains("at+satphone=iridium"));

        // The box restarts and resets the link: the app opens a new one.
        final int accepted = SideKickDevice.accepted.get();
        SideKickDevice.drop();
        waitFor("a new link to the box", new Callable<Boolean>() {
            public Boolean call() {
                return SideKickDevice.accepted.get() > accepted;
            }
        }, 10);
        // The app's exit hangs up and ends the link for good: no new one is opened.
        binding.onExitApp(new ExitAppEvent());
        // Two seconds give a reconnect time to happen; the connection must still be uninitialised
        // after the exit.
        Thread.sleep(2000);
        assertFalse(binding.getConnection().isInitialised());
    }

    @Test
    public void aSideKickBackInReachIsDialledWhenChosenAgain() throws Exception {
        final NewMainActivity main = AppStartTest.start();
        final SideKickBinding binding = injector().getInstance(SideKickBinding.class);
        Callable<Boolean> connected = new Callable<Boolean>() {
            public Boolean call() {
                return binding.getConnection().internetStatus() == 4;
            }
        };
        main.selectNetwork(R.id.rb_iridium);
        waitFor("the SideKick connected", connected, 20);
        // The box goes out of reach as the offline period hangs up, so the link cannot be opened again.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        SharedPreferences addresses = RuntimeEnvironment.getApplication().getSharedPreferences(SatPhoneAddresses.PREFS, Context.MODE_PRIVATE);
        addresses.edit().putString(SatPhoneAddresses.SIDEKICK, "127.0.0.1:" + closed.getLocalPort()).commit();
        // A false power-mode state is posted, as the offline period would, to hang up while the
        // address points nowhere.
        injector().getInstance(EventBus.class).post(PowerModeStateEvent.eventOf(false));
        Thread.sleep(2000);
        // The device's port is put back before choosing Iridium again, and the connection must
        // then reach the same status as before.
        addresses.edit().putString(SatPhoneAddresses.SIDEKICK, "127.0.0.1:" + SideKickDevice.port()).commit();
        main.selectNetwork(R.id.rb_iridium);
        waitFor("the SideKick connected again", connected, 20);
    }

    @Test
    public void iridiumGoReadsStatusSignalAndVersionThenConnectsAndDisconnectsWithThePowerModes() throws Exception {
        // Periods in seconds rather than minutes: online 10 s, offline 15 s.
        ConfigManager.multiplier = 1;
        final NewMainActivity main = AppStartTest.start();
        final IGoConnection connection = injector().getInstance(IGoBinding.class).getConnection();

        main.selectNetwork(R.id.rb_iridium_go);
        waitFor("signal read from the device", new Callable<Boolean>() {
            public Boolean call() {
                return connection.signalStrength() == 4;
            }
        }, 20);
        // Asked off the main thread, as the app asks the device.
        FutureTask<Object> version = new FutureTask<Object>(new Callable<Object>() {
            public Object call() throws Exception {
                return injector().getInstance(IridiumApi.class).getVersion("guest", "guest");
            }
        });
        // version.get blocks this thread until the call on the other thread returns, and rethrows
        // any failure it raised.
        new Thread(version).start();
        assertEquals("1.4.1", ((IridiumGetVersionResponse) version.get()).getFirmwareVersion());
        waitFor("connected", new Callable<Boolean>() {
            public Boolean call() {
                return IridiumGoDevice.calls.contains("connect") && connection.internetStatus() == 4;
            }
        }, 30);
        // With the multiplier at 1 the offline period follows the online one within seconds, so a
        // disconnect call must arrive within 30 s.
        waitFor("disconnected in the offline period", new Callable<Boolean>() {
            public Boolean call() {
                return IridiumGoDevice.calls.contains("disconnect");
            }
        }, 30);
        assertFalse(IridiumGoDevice.connected);
    }

    @Test
    public void anIridiumGoThatDoesNotAnswerReadsAsNoSignalAndNoInternet() throws Exception {
        final NewMainActivity main = AppStartTest.start();
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // The Iridium GO URL points at the closed port, so every request to the device fails.
        RuntimeEnvironment.getApplication().getSharedPreferences(SatPhoneAddresses.PREFS, Context.MODE_PRIVATE).edit()
                .putString(SatPhoneAddresses.IRIDIUM_GO_URL, "http://127.0.0.1:" + closed.getLocalPort() + "/sdk/sdk.php").commit();
        final IGoConnection connection = injector().getInstance(IGoBinding.class).getConnection();

        main.selectNetwork(R.id.rb_iridium_go);
        waitFor("the unreachable device noticed", new Callable<Boolean>() {
            public Boolean call() {
                return connection.signalStrength() == -1;
            }
        }, 20);
        // An unreachable device must also leave internetStatus at 0.
        assertEquals(0, connection.internetStatus());
    }

    @Test
    public void smartModeUsesThePhonesNetworkOnlyOffTheSatelliteWifiAndTurningItOffRejoinsThatWifi() throws Exception {
        NewMainActivity main = AppStartTest.start();
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("SAT12");
        shadowOf(wifiManager).setConnectionInfo(wifi);
        // The Wi-Fi network is both registered for TYPE_WIFI and made active, so smartNetworkMonit
        // sees the phone on SAT12.
        NetworkInfo wifiNetwork = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiNetwork);
        shadowOf(connectivity).setActiveNetworkInfo(wifiNetwork);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        main.smartNetworkMonit();
        // The read defaults are the opposite of the expected values, so a missing key fails the
        // assertion instead of passing.
        assertFalse(prefs.getBoolean("network_switch", true));
        assertEquals("SAT12", MyPreferences.getPref(app, "current_sat_connection"));

        // With the mobile network active instead, the same check must turn network_switch back on.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        main.smartNetworkMonit();
        assertTrue(prefs.getBoolean("network_switch", false));

        WifiConfiguration satellite = new WifiConfiguration();
        // The SSID is quoted, as WifiConfiguration holds it, and addNetwork returns the id that
        // reconnectToSatelliteWifi must enable.
        satellite.SSID = "\"SAT12\"";
        int id = wifiManager.addNetwork(satellite);
        main.reconnectToSatelliteWifi();
        assertFalse(prefs.getBoolean("network_switch", true));
        assertEquals(id, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);
    }

    @Test
    public void choosingIridiumGoAfterThurayaTurnsThurayaOff() throws Exception {
        NewMainActivity main = AppStartTest.start();
        final Application app = RuntimeEnvironment.getApplication();
        main.selectNetwork(R.id.rb_thuraya);
        // The wait timeout follows the chosen device: 180 for Thuraya, then 70 once Iridium GO is
        // chosen.
        assertEquals(180, main.connectionWaitTimeout);
        main.selectNetwork(R.id.rb_iridium_go);
        // The Thuraya binding also stores its state once it has handled each choice in turn.
        waitFor("Thuraya off", new Callable<Boolean>() {
            public Boolean call() {
                return !app.getSharedPreferences("THURAYA_MODE", Context.MODE_PRIVATE).getBoolean("thuraya_activated", true);
            }
        }, 20);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("iridium_go_mode", false));
        assertEquals(70, main.connectionWaitTimeout);
        // The Thuraya binding is exited here as well as by the exit event the After method posts.
        injector().getInstance(ThurayaBinding.class).onExitApp(new ExitAppEvent());
    }
}
