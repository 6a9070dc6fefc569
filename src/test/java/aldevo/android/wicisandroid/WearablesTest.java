/*
 * Tests the Wearables screen of a started app under Robolectric, using the devices in
 * BluetoothDevices. Each test starts the app with AppStartTest.start, opens the Wearables tile,
 * presses Scan, then clicks the device switches in dataProviderTable. It then polls with waitFor
 * until the view text, the DeviceLink value or the device's own state shows the expected result.
 * Device work runs on other threads, so the helpers mix real sleeps with advancing the main
 * looper. freshProcess resets the fragment's statics before each test, and stopTheApp clears saved
 * choices and stops timers after it, so one test's devices and retries do not carry into the next.
 */
package aldevo.android.wicisandroid;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.common.eventbus.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import roboguice.RoboGuice;

import aldevo.android.wicisandroid.local.LocalDataService;
import aldevo.android.wicisandroid.local.bluetooth.support.BluetoothConnectionLogManager;
import aldevo.android.wicisandroid.local.ProviderActivationEvent;
import aldevo.android.wicisandroid.local.Providers;
import aldevo.android.wicisandroid.remote.DeviceUrlProvider;
import aldevo.android.wicisandroid.util.ExitAppEvent;
import stubs.BluetoothDevices;
import stubs.DeviceLink;
import stubs.NoninDevice;
import stubs.T1Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Wearables screen from the app's start, with the Bluetooth device stand-ins: scan and list,
 * switch the Nonin (SPP) and the T1 thermometer (LE) on and off, readings on My Vitals and the live
 * link, the retry of a dropped device, the connection log and the choices kept across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class WearablesTest {
    /**
     * Set only by tests that start the app, so it stays null for a test that fails before
     * starting; stopTheApp checks for that. Each started test reassigns it.
     */
    private NewMainActivity main;

    @Before
    public void freshProcess() throws Exception {
        // The screen keeps the switch states and its first scan in statics, which a new process
        // starts without.
        staticField(WearablesFragment.class, "addressToSwitchOn", Map.class).clear();
        // The field is static, so setBoolean gets a null receiver; leaving it true would make the
        // fragment skip the first scan these tests rely on.
        Field scanned = WearablesFragment.class.getDeclaredField("alreadyScanned");
        scanned.setAccessible(true);
        scanned.setBoolean(null, false);
    }

    @After
    public void stopTheApp() {
        // When no app was started there are no saved choices, bus or timer to stop.
        if (main != null) {
            // Retries still waiting must not reconnect the next test's devices.
            main.getSharedPreferences("connected_devices", Context.MODE_PRIVATE).edit().clear().commit();
            // The bus is taken from the application's injector, the same one the app's components
            // were injected from, so they all receive the exit event.
            RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(EventBus.class).post(new ExitAppEvent());
            // LocalDataService is not on the bus: its timer, left running, would enter the next test's
            // RoboGuice scope with this app, which that app's injections would then take as their Context.
            RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(LocalDataService.class).onExitApp(new ExitAppEvent());
        }
        // The Nonin is a static shared by every test, so it is stopped whenever it exists, even if
        // this test never started the app.
        if (BluetoothDevices.nonin != null) {
            BluetoothDevices.nonin.stop();
        }
    }

    @Test
    public void scanListsBondedAndFoundDevices() throws Exception {
        final View screen = openWearables();
        waitFor("both devices listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return deviceSwitch(screen, NoninDevice.NAME) != null && deviceSwitch(screen, T1Device.NAME) != null;
            }
        });
        waitFor("the scan to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The button's text returning to Scan is taken as the scan having ended; the first
                // wait alone could pass while the scan is still running.
                return "Scan".equals(((TextView) screen.findViewById(R.id.scanButton)).getText().toString());
            }
        });
    }

    @Test
    public void scanWithBluetoothOffEndsAndAScanOnceItIsBackOnListsTheDevices() throws Exception {
        // The app is started here rather than through openWearables, so Bluetooth can be turned
        // off before the tile's own scan and its Scan press both run.
        main = AppStartTest.start();
        BluetoothAdapter adapter = ((BluetoothManager) main.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        final View screen = openWearablesTile();
        // One second is four rounds of 250 ms of looper time and real time, enough for the scan
        // with Bluetooth off to finish.
        pause(1);
        assertEquals("the scan with Bluetooth off has ended", "Scan", ((TextView) screen.findViewById(R.id.scanButton)).getText().toString());
        shadowOf(adapter).setEnabled(true);
        // This second press, with the adapter back on, is the scan expected to list both devices.
        screen.findViewById(R.id.scanButton).performClick();
        waitFor("the thermometer found", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return deviceSwitch(screen, T1Device.NAME) != null && deviceSwitch(screen, NoninDevice.NAME) != null;
            }
        });
    }

    @Test
    public void noninReadingsReachMyVitalsAndTheLiveLink() throws Exception {
        final View screen = openWearables();
        // 127 is SpO2's "no saturation" code, not the pulse's.
        BluetoothDevices.nonin.send(127, 91);
        switchOn(screen, NoninDevice.NAME);
        waitFor("the Nonin driver loaded and its tests passed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The row is looked up by the text nonin9560, the same key under which DeviceLink
                // holds this device's readings.
                return logOf(screen, "nonin9560").contains("DEVICE_ACTIVE");
            }
        });
        screen.findViewById(R.id.viewMonitor).performClick();
        waitFor("pulse and SpO2 on My Vitals", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // screenText over the decor view reads the whole window, so the values count
                // wherever My Vitals places them.
                String shown = AppStartTest.screenText(main.getWindow().getDecorView());
                return shown.contains("127") && shown.contains("91");
            }
        });
        waitFor("pulse and SpO2 on the live link", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "127".equals(String.valueOf(DeviceLink.latest("nonin9560", "spo2rate")))
                        && "91".equals(String.valueOf(DeviceLink.latest("nonin9560", "spo2sat")));
            }
        });
    }

    @Test
    public void noninPulseAboveAByteIsReadAndNoFingerShowsNoReading() throws Exception {
        final View screen = openWearables();
        // A pulse of 300 does not fit in eight bits, so the reading must keep its higher bits to
        // show as 300.
        BluetoothDevices.nonin.send(300, 95);
        switchOn(screen, NoninDevice.NAME);
        screen.findViewById(R.id.viewMonitor).performClick();
        waitFor("a pulse of 300 on the live link", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "300".equals(String.valueOf(DeviceLink.latest("nonin9560", "spo2rate")));
            }
        });
        // The finger is taken out.
        BluetoothDevices.nonin.send(511, 127);
        waitFor("no pulse and no SpO2 on the live link", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both fields have to read back as -1 on the live link; a stale 300 or 95 keeps
                // the wait going.
                return "-1".equals(String.valueOf(DeviceLink.latest("nonin9560", "spo2rate")))
                        && "-1".equals(String.valueOf(DeviceLink.latest("nonin9560", "spo2sat")));
            }
        });
        waitFor("both shown as ---", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String shown = AppStartTest.screenText(main.getWindow().getDecorView());
                // The match relies on screenText putting the four labels first, then the two
                // values, each followed by a newline.
                return shown.contains("Pulse (bpm)\nSpO2 (%)\nLow battery\nWaveform\n---\n---\n");
            }
        });
    }

    @Test
    public void thermometerReadingReachesMyVitalsAndTheLiveLink() throws Exception {
        final View screen = openWearables();
        switchOn(screen, T1Device.NAME);
        waitFor("the thermometer bound", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waiting for a switch labelled t1 as well as the binding makes sure the row under
                // that label exists before later lookups use it.
                return BluetoothDevices.t1.isBound() && deviceSwitch(screen, "t1") != null;
            }
        });
        // Exactly one enable is required, so a second write of CD01's notification setting fails
        // the test.
        assertEquals("CD01's notifications enabled once, its acknowledgement awaited", 1, BluetoothDevices.t1.cd01Enables());
        BluetoothDevices.t1.send(37.25);
        screen.findViewById(R.id.viewMonitor).performClick();
        waitFor("the temperature on My Vitals", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppStartTest.screenText(main.getWindow().getDecorView()).contains("37.25");
            }
        });
        waitFor("the temperature on the live link", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "37.25".equals(String.valueOf(DeviceLink.latest("t1", "temp")));
            }
        });
        // The GPS screen's switches reach the thermometer's view on My Vitals too, which has no
        // such widgets: no handler fails.
        final List<LogRecord> failed = new CopyOnWriteArrayList<>();
        // Collects every record the bus logs, so a subscriber's exception shows up here rather
        // than passing unseen.
        Handler failures = new Handler() {
            @Override
            public void publish(LogRecord record) {
                failed.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Guava's EventBus reports exceptions thrown by subscribers to the logger named after its
        // class plus its identifier, which is default for an unnamed bus.
        Logger busLog = Logger.getLogger(EventBus.class.getName() + ".default");
        busLog.addHandler(failures);
        EventBus bus = RoboGuice.getInjector(main).getInstance(EventBus.class);
        // Each sensor is switched on and then off: eight posts, every one reaching the
        // thermometer's view.
        for (Providers sensor : new Providers[]{Providers.GPS, Providers.ACCELEROMETER, Providers.ACTIVITY_RECOGNITION, Providers.STEPS}) {
            bus.post(new ProviderActivationEvent(true, sensor));
            bus.post(new ProviderActivationEvent(false, sensor));
        }
        // Runs the main-thread work the posts queued before the log is checked.
        idle();
        // The logger is global, so the handler is removed before the assert, which could otherwise
        // leave it attached after a failure.
        busLog.removeHandler(failures);
        // On failure the message is the first logged exception.
        assertTrue(String.valueOf(failed.isEmpty() ? "" : failed.get(0).getThrown()), failed.isEmpty());
        // My Vitals gets a new view, as when it comes back from the back stack: the next reading
        // shows in it.
        final Fragment vitals = main.getSupportFragmentManager().findFragmentByTag(MyVitalsFragment.class.getName());
        // Detaching and reattaching with commitNow destroys the fragment's view and creates a new
        // one straight away, before the next reading is sent.
        main.getSupportFragmentManager().beginTransaction().detach(vitals).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(vitals).commitNow();
        BluetoothDevices.t1.send(36.75);
        waitFor("the next temperature on the new view", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the new view is read, so text left in the old one cannot satisfy the check.
                return AppStartTest.screenText(vitals.getView()).contains("36.75");
            }
        });
    }

    @Test
    public void switchingOffDisconnectsAndIsNotRetried() throws Exception {
        final View screen = openWearables();
        switchOn(screen, T1Device.NAME);
        waitFor("the thermometer bound", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BluetoothDevices.t1.isBound();
            }
        });
        // A second click on the checked switch turns it off.
        deviceSwitch(screen, "t1").performClick();
        waitFor("the switch-off kept", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The default is true, so the wait ends only once false has been written for the
                // address.
                return !connectedDevices().getBoolean(T1Device.ADDRESS, true);
            }
        });
        assertTrue(logOf(screen, "t1").contains("DISCONNECTED"));
        // The link count before the pause; any retry would raise it.
        int links = BluetoothDevices.t1.links();
        // Seven seconds of looper time and real time, past the retry delay.
        pause(7);
        assertEquals("no reconnect after the user switched it off", links, BluetoothDevices.t1.links());
    }

    /** Switches the thermometer on, waits until it is bound, then drops its link. */
    private void connectThenDropThermometer(final View screen) throws Exception {
        switchOn(screen, T1Device.NAME);
        waitFor("the thermometer bound and its choice kept", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The default is false here, so the choice must actually be saved as true before
                // the drop.
                return BluetoothDevices.t1.isBound() && connectedDevices().getBoolean(T1Device.ADDRESS, false);
            }
        });
        BluetoothDevices.t1.drop();
        waitFor("the drop logged", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return logOf(screen, "t1").contains("DISCONNECTED");
            }
        });
    }

    @Test
    public void droppedThermometerIsReconnected() throws Exception {
        final View screen = openWearables();
        connectThenDropThermometer(screen);
        // No switch is clicked after the drop, so a new binding can only come from the automatic
        // retry.
        waitFor("the thermometer bound again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BluetoothDevices.t1.isBound();
            }
        });
        // Either log text counts as evidence of the reconnection.
        assertTrue(logOf(screen, "t1").contains("Automatic connection attempt") || logOf(screen, "t1").contains("DEVICE_ACTIVE"));
    }

    @Test
    public void droppedThermometerSwitchedOffMeanwhileStaysOff() throws Exception {
        final View screen = openWearables();
        connectThenDropThermometer(screen);
        // Within the five seconds before the retry, the user switches it off.
        deviceSwitch(screen, "t1").performClick();
        int links = BluetoothDevices.t1.links();
        pause(7);
        assertEquals("no reconnect", links, BluetoothDevices.t1.links());
    }

    @Test
    public void clearCacheEmptiesTheAppsCacheOnceConfirmed() throws Exception {
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "old-image.jpg");
        // createNewFile returns false if the file already exists, so the test starts from a file
        // it made itself.
        assertTrue(cached.createNewFile());
        View screen = openWearables();
        screen.findViewById(R.id.clearCache).performClick();
        // The dialog must be shown synchronously by the click, since no looper runs between the
        // click and this lookup.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to clear the Cache?", shadowOf(dialog).getMessage().toString());
        assertTrue("kept until confirmed", cached.exists());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets any deletion posted to the main looper run before the file is checked.
        idle();
        assertFalse(cached.exists());
    }

    @Test
    public void choicesAreKeptAcrossARestart() throws Exception {
        // What the last run left: the thermometer switched on and known as an LE device.
        connectedDevices().edit().putBoolean(T1Device.ADDRESS, true).commit();
        // connectedDevices reads the application's preferences, so the value written before the
        // start is what the app finds.
        final View screen = openWearables();
        waitFor("the thermometer switched on again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Switch s = deviceSwitch(screen, "t1");
                return s != null && s.isChecked() && BluetoothDevices.t1.isBound();
            }
        });
        waitFor("the Nonin listed, switched off", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The Nonin has no saved entry, so it is listed but left unchecked.
                Switch s = deviceSwitch(screen, NoninDevice.NAME);
                return s != null && !s.isChecked();
            }
        });
    }

    @Test
    public void screenOpenedAgainLeavesOnlyTheShownOneListening() throws Exception {
        openWearables();
        // Closes the first Wearables screen before the tile is opened again.
        main.onBackPressed();
        idle();
        openWearablesTile();
        BluetoothConnectionLogManager logManager = RoboGuice.getInjector(main).getInstance(BluetoothConnectionLogManager.class);
        // listeners is read by reflection; each open Wearables screen appears in it as a
        // WearablesFragment.
        Field listeners = BluetoothConnectionLogManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        int screens = 0;
        // Only WearablesFragment entries are counted; other listeners may be there too.
        for (Object listener : (Iterable<?>) listeners.get(logManager)) {
            screens += listener instanceof WearablesFragment ? 1 : 0;
        }
        assertEquals("the closed screen is let go", 1, screens);
    }

    @Test
    public void startUpDevicesScreenSwitchesSavedDevicesOnThenIsLetGo() throws Exception {
        main = AppStartTest.start();
        connectedDevices().edit().putBoolean(NoninDevice.ADDRESS, true).commit();
        // The activity keeps the same two statics as the fragment, reset here as freshProcess does
        // for the fragment.
        staticField(ConnectDevicesActivity.class, "addressToSwitchOn", Map.class).clear();
        Field scanned = ConnectDevicesActivity.class.getDeclaredField("alreadyScanned");
        scanned.setAccessible(true);
        scanned.setBoolean(null, false);
        // As the main screen opens it at the start: it scans, then closes at once.
        Robolectric.buildActivity(ConnectDevicesActivity.class, new Intent(main, ConnectDevicesActivity.class)
                .putExtra("initialiseOnly", true)).setup().destroy();
        final BluetoothConnectionLogManager logManager = RoboGuice.getInjector(main).getInstance(BluetoothConnectionLogManager.class);
        final Field listeners = BluetoothConnectionLogManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        // The listener list is read again on each poll. The check fails while any
        // ConnectDevicesActivity is still registered, then needs the Nonin to be streaming.
        waitFor("the saved Nonin switched on, then the closed screen let go", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                for (Object listener : (Iterable<?>) listeners.get(logManager)) {
                    if (listener instanceof ConnectDevicesActivity) {
                        return false;
                    }
                }
                return BluetoothDevices.nonin.isStreaming();
            }
        });
    }

    /**
     * Starts the app and stores it in main, which the tile and the other helpers need.
     */
    private View openWearables() throws Exception {
        main = AppStartTest.start();
        return openWearablesTile();
    }

    /** Opens the Wearables tile of the started app, which scans, and presses Scan. */
    private View openWearablesTile() throws Exception {
        // Taken from the started app's injector, so isNotSet reflects that app's live link.
        final DeviceUrlProvider link = RoboGuice.getInjector(main).getInstance(DeviceUrlProvider.class);
        waitFor("the live link up, as after logging in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !link.isNotSet();
            }
        });
        // The home tiles, as after logging in; then the Wearables tile.
        main.showCurrentTab(0);
        idle();
        main.findViewById(R.id.rl_wearables).performClick();
        idle();
        // The screen is found by the tag set to the fragment's class name.
        Fragment wearables = main.getSupportFragmentManager().findFragmentByTag(WearablesFragment.class.getName());
        // instanceof is false for null too, so a missing fragment fails here instead of at
        // getView.
        assertTrue("the Wearables screen is shown", wearables instanceof WearablesFragment);
        final View screen = wearables.getView();
        // Scanning here adds to the scan the screen starts when it opens; callers poll for the
        // devices it lists.
        screen.findViewById(R.id.scanButton).performClick();
        return screen;
    }

    /**
     * Waits until the device is listed, then asserts the switch is off so the click turns it on
     * and not off.
     */
    private void switchOn(final View screen, final String name) throws Exception {
        waitFor(name + " listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return deviceSwitch(screen, name) != null;
            }
        });
        Switch s = deviceSwitch(screen, name);
        assertFalse(s.isChecked());
        s.performClick();
    }

    /**
     * Checks only the first child of each row and returns null when no switch has that text, so
     * callers poll or check for null.
     */
    private static Switch deviceSwitch(View screen, String text) {
        TableLayout table = (TableLayout) screen.findViewById(R.id.dataProviderTable);
        for (int i = 0; i < table.getChildCount(); i++) {
            // Every child of the table is cast to TableRow, so any other child type throws.
            View cell = ((TableRow) table.getChildAt(i)).getChildAt(0);
            if (cell instanceof Switch && text.equals(((Switch) cell).getText().toString())) {
                return (Switch) cell;
            }
        }
        return null;
    }

    /** The log row under the device's switch. */
    private static String logOf(View screen, String switchText) {
        TableLayout table = (TableLayout) screen.findViewById(R.id.dataProviderTable);
        for (int i = 0; i + 1 < table.getChildCount(); i++) {
            View cell = ((TableRow) table.getChildAt(i)).getChildAt(0);
            if (cell instanceof Switch && switchText.equals(((Switch) cell).getText().toString())) {
                return ((TextView) ((TableRow) table.getChildAt(i + 1)).getChildAt(0)).getText().toString();
            }
        }
        return "";
    }

    private static android.content.SharedPreferences connectedDevices() {
        // Uses the application instead of main, so it works before the app is started, as
        // choicesAreKeptAcrossARestart needs.
        return RuntimeEnvironment.getApplication().getSharedPreferences("connected_devices", Context.MODE_PRIVATE);
    }

    private static void idle() {
        // Runs only the tasks already due; delayed ones wait for idleFor or pause.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pause(int seconds) throws Exception {
        // Each second is four rounds: for example pause(7) is 28 rounds, moving the looper clock 7
        // s and sleeping 7 s of real time.
        for (int i = 0; i < seconds * 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(250);
        }
    }

    /** Runs the main looper and lets the app's threads work until the check holds (30 s at most). */
    private static void waitFor(String what, Callable<Boolean> check) throws Exception {
        // The deadline is wall-clock time, while each round advances the looper clock by 200 ms,
        // so retries scheduled later on the main looper come due faster than in real time.
        long end = System.currentTimeMillis() + 30000;
        // The check runs before the deadline is tested, so a check that passes late still passes;
        // fail throws, ending the loop.
        while (!check.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // The short real sleep gives the device and scan threads time to work between rounds.
            Thread.sleep(50);
        }
    }

    private static <T> T staticField(Class<?> owner, String name, Class<T> type) throws Exception {
        // Reads a static field by name with a null receiver and returns the object it holds, so
        // clearing that map changes the class's own map.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        // The cast throws ClassCastException when the field holds some other type.
        return type.cast(f.get(null));
    }
}
