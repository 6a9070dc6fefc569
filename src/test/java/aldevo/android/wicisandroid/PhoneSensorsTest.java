/*
 * Drives the app from its start under Robolectric, feeding sensor events, location fixes, Wi-Fi
 * and battery values through the platform shadows and reading back the text the GPS screen shows.
 * Each test calls start, which also builds any GpsAccelActivity the main screen launched, then
 * opens the GPS screen through the home tab and flips its switches by tag. Provider readings
 * arrive on their own timer, so waitForScreen polls the screen while advancing the main looper and
 * running started services. The After method resets the steps pause flag and stops
 * LocalDataService so its timers do not carry into the next test.
 */
package aldevo.android.wicisandroid;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.preference.PreferenceManager;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataType;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

import roboguice.RoboGuice;

import aldevo.android.wicisandroid.config.PowerModeConfigurationEvent;
import aldevo.android.wicisandroid.local.LocalDataListener;
import aldevo.android.wicisandroid.local.LocalDataService;
import aldevo.android.wicisandroid.local.manual.ManualDataProvider;
import aldevo.android.wicisandroid.local.mobile.ActivityRecognitionIntentService;
import aldevo.android.wicisandroid.local.mobile.GpsDataProvider;
import aldevo.android.wicisandroid.local.mobile.StepsDataProvider;
import aldevo.android.wicisandroid.util.ExitAppEvent;
import aldevo.android.wicisandroid.util.MyPreferences;
import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's sensors from the app's start: the GPS screen's switches turn them on and off, their
 * readings show on the GPS screen with the values that Robolectric's shadows were given, the
 * choices outlive a restart, and battery and Wi-Fi flow without a switch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneSensorsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Set by start; it stays null when a test never starts the app, and the After method then
     * skips stopping the data service.
     */
    private NewMainActivity main;

    @Before
    public void phoneHasSensors() {
        // The shadow SensorManager offers only the sensors added to it, so without this loop
        // getDefaultSensor in give would find nothing to send events for.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_STEP_COUNTER, Sensor.TYPE_MAGNETIC_FIELD}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
    }

    @After
    public void stopLocalData() {
        // isPaused is static, so a pause left by startedStepsAreShownAndNotWhilePaused would
        // otherwise hold back step readings in the next test.
        StepsDataProvider.isPaused = false;
        if (main != null) {
            RoboGuice.getInjector(app).getInstance(LocalDataService.class).onExitApp(new ExitAppEvent());
        }
    }

    private void start() throws Exception {
        main = AppStartTest.start();
        // Android runs what the main screen starts: GpsAccelActivity switches the saved sensors on.
        Intent next;
        // Drains every activity the main screen queued, one at a time; only GpsAccelActivity
        // intents are built and set up, any other is dropped, and the loop ends when the queue is
        // empty.
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(GpsAccelActivity.class.getName())) {
                Robolectric.buildActivity(GpsAccelActivity.class, next).setup();
            }
        }
    }

    /**
     * The home tab's GPS tile opens the GPS screen.
     */
    private View openGpsScreen() {
        main.showCurrentTab(0);
        idle();
        main.findViewById(R.id.rl_gps).performClick();
        idle();
        // The GPS fragment is found by its class name used as the tag, and its root view is what
        // findViewWithTag and screenText search.
        return main.getSupportFragmentManager().findFragmentByTag(GpsPositionFragment.class.getName()).getView();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends one event carrying the given values to the listeners of the type's default sensor; the
     * step counter takes one value here, the accelerometer and magnetic field three each.
     */
    private void give(int type, float... values) {
        Sensor sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
    }

    private void giveLocation(double lat, double lng, double alt, float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAltitude(alt);
        fix.setSpeed(speed);
        fix.setTime(System.currentTimeMillis());
        shadowOf(location).simulateLocation(fix);
    }

    /**
     * Runs the services the app started, as Android would (the activity recognition results).
     */
    private void runStartedServices() {
        Intent service;
        // Takes each queued service intent off in turn; only ActivityRecognitionIntentService
        // intents are built and run on this thread, so their results reach the app without a real
        // service.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent() != null && service.getComponent().getClassName().equals(ActivityRecognitionIntentService.class.getName())) {
                Robolectric.buildIntentService(ActivityRecognitionIntentService.class, service).create().handleIntent();
            }
        }
    }

    /**
     * Waits, driving the main thread, until the screen shows all texts (true) or none (false);
     * the providers run once a second on their own timer.
     */
    private String waitForScreen(View screen, boolean shown, String... texts) throws InterruptedException {
        String text = "";
        // Up to 150 rounds, each advancing the looper by 100 ms and then sleeping 100 ms of real
        // time, so the wait gives up after about 30 seconds.
        for (int i = 0; i < 150; i++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            text = AppStartTest.screenText(screen);
            boolean all = true;
            for (String t : texts) {
                // Each text must be present when shown is true and absent when it is false; with
                // no texts at all the first round returns at once.
                all &= text.contains(t) == shown;
            }
            if (all) {
                return text;
            }
            Thread.sleep(100);
        }
        // On timeout the last text is returned instead of failing, so the caller's assertion
        // message prints what the screen held.
        return text;
    }

    /**
     * Each click flips the switch's state, so toggling the same name twice turns it back.
     */
    private void toggle(View screen, String name) {
        ((Switch) screen.findViewWithTag(name)).performClick();
        idle();
    }

    @Test
    public void switchesShowTheSensorReadingsAndTurnThemOff() throws Exception {
        start();
        View screen = openGpsScreen();
        // One click on each of the four switches, each looked up by its tag on the GPS screen.
        for (String name : new String[]{"GPS", "Accelerometer", "Steps", "Activity"}) {
            toggle(screen, name);
        }
        GpsDataProvider gps = RoboGuice.getInjector(app).getInstance(GpsDataProvider.class);
        // No fix has been simulated yet, so the provider still reports its placeholder text.
        assertEquals("---", gps.getLatitude());
        giveLocation(48.8584, 2.2945, 35, 1.5f);
        give(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f);
        give(Sensor.TYPE_MAGNETIC_FIELD, 30f, 0f, -40f);
        give(Sensor.TYPE_STEP_COUNTER, 1234f);
        // The speed of 1.5 given above is expected as 5.4, which is 1.5 times 3.6.
        String shown = waitForScreen(screen, true, "48.8584", "2.2945", "35.0", "270.0", "5.4", "7.8", "1234", "on foot");
        assertTrue(shown, shown.contains("48.8584") && shown.contains("2.2945") && shown.contains("270.0") && shown.contains("5.4")
                && shown.contains("7.8") && shown.contains("1234") && shown.contains("on foot"));
        assertEquals("48.8584", gps.getLatitude());
        assertNotNull("the GPS light is shown", main.toolbar_header.getLogo());

        // A second click on GPS turns only that switch off: the coordinates must leave the screen
        // and no location listener may remain, while the step count stays shown.
        toggle(screen, "GPS");
        shown = waitForScreen(screen, false, "48.8584", "2.2945");
        assertFalse(shown, shown.contains("48.8584"));
        assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
        assertTrue(shown, shown.contains("1234"));
    }

    @Test
    public void theSwitchesAreKeptAcrossARestart() throws Exception {
        start();
        // Only the GPS switch is turned on before the first activity finishes, so the second start
        // must read that choice back and leave the accelerometer off.
        toggle(openGpsScreen(), "GPS");
        main.finish();

        start();
        assertTrue(main.isGPSOn);
        assertFalse(main.isAccelOn);
        View screen = openGpsScreen();
        assertTrue(((Switch) screen.findViewWithTag("GPS")).isChecked());
    }

    @Test
    public void savedSwitchesTurnTheSensorsOnAtStart() throws Exception {
        // Stored before start, so the GPS comes on from the saved preference rather than from a
        // click.
        app.getSharedPreferences("gps_accell", Context.MODE_PRIVATE).edit().putBoolean("gps_on", true).commit();
        // With UNITS_STATUS on, the altitude of 100 given below must show under the Altitude(f)
        // label as 328, which is 100 times about 3.28.
        MyPreferences.setPref(app, "UNITS_STATUS", true);
        start();
        View screen = openGpsScreen();
        giveLocation(-33.8568, 151.2153, 100, 0f);
        String shown = waitForScreen(screen, true, "-33.8568", "151.2153", "Altitude(f)", "328");
        assertTrue(shown, shown.contains("-33.8568") && shown.contains("151.2153") && shown.contains("Altitude(f)\n328\n"));
    }

    @Test
    public void batteryAndWifiFlowWithoutASwitch() throws Exception {
        Phone.setBatteryLevel(55);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("\"WICIS-net\"");
        shadowOf(wifi).setRssi(-60);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        start();
        View screen = openGpsScreen();
        // Computed with the platform's own formula for an RSSI of -60 on a scale of 100, so the
        // expected text follows whatever level that gives.
        String signal = String.valueOf(WifiManager.calculateSignalLevel(-60, 100));
        String shown = waitForScreen(screen, true, "55.0", "WICIS-net", signal);
        assertTrue(shown, shown.contains("55.0") && shown.contains("WICIS-net") && shown.contains(signal));
    }

    @Test
    public void startedStepsAreShownAndNotWhilePaused() throws Exception {
        // Google Fit still holds the subscription that an earlier run of the app made.
        Fitness.RecordingApi.subscribe(new GoogleApiClient.Builder(app).build(), DataType.TYPE_STEP_COUNT_CUMULATIVE);
        start();
        View screen = openGpsScreen();
        TextView start = (TextView) screen.findViewById(R.id.tv_activity);
        // The start control must also turn the Steps switch on and change its own label to the
        // stop text.
        start.performClick();
        idle();
        assertTrue(((Switch) screen.findViewWithTag("Steps")).isChecked());
        assertEquals(app.getString(R.string.stop_activity), start.getText().toString());
        give(Sensor.TYPE_STEP_COUNTER, 4321f);
        waitForScreen(screen, true, "4321");
        TextView pause = (TextView) screen.findViewById(R.id.tv_activity2);
        // Once paused, the label reads the resume text; a reading of 5678 is then given and two
        // rounds of sendData run, yet the screen must still show 4321 and not 5678.
        pause.performClick();
        assertEquals(app.getString(R.string.resume_activity), pause.getText().toString());
        give(Sensor.TYPE_STEP_COUNTER, 5678f);
        LocalDataService service = RoboGuice.getInjector(app).getInstance(LocalDataService.class);
        service.sendData();
        service.sendData();
        idle();
        String shown = AppStartTest.screenText(screen);
        assertTrue(shown, shown.contains("4321") && !shown.contains("5678"));
    }

    @Test
    public void manualTextAndWeightAreSentOncePerChange() throws Exception {
        start();
        final List<String> sent = new CopyOnWriteArrayList<>();
        LocalDataService service = RoboGuice.getInjector(app).getInstance(LocalDataService.class);
        // Keeps only the text and weight entries, as tag=value in arrival order, in a list that
        // can be added to from any thread.
        service.registerListener(new LocalDataListener() {
            @Override
            public void onData(String deviceId, String tag, Object data) {
                if (tag.equals("text") || tag.equals("weight")) {
                    sent.add(tag + "=" + data);
                }
            }
        });
        ManualDataProvider manual = RoboGuice.getInjector(app).getInstance(ManualDataProvider.class);
        // Over three rounds of sendData the first sends hello and 72, the second sends nothing
        // since hello is unchanged and the empty text adds no entry, and the third sends bye.
        manual.addText("hello");
        manual.addWeight("72");
        service.sendData();
        manual.addText("hello");
        manual.addText("");
        service.sendData();
        manual.addText("bye");
        service.sendData();
        assertEquals(Arrays.asList("text=hello", "weight=72", "text=bye"), sent);
    }

    @Test
    public void changedSettingsArePublishedOnTheBus() throws Exception {
        start();
        final List<PowerModeConfigurationEvent> published = new CopyOnWriteArrayList<>();
        Object subscriber = new Object() {
            @Subscribe
            public void on(PowerModeConfigurationEvent event) {
                published.add(event);
            }
        };
        EventBus bus = RoboGuice.getInjector(app).getInstance(EventBus.class);
        // Registered before the commit so the event published for the preference change is caught,
        // and unregistered right after it.
        bus.register(subscriber);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("online_period", 5).putInt("offline_period", 2).commit();
        bus.unregister(subscriber);
        // Takes the last event, which throws if none was published; the asserted 300 and 120 are
        // the stored periods 5 and 2, each times 60.
        PowerModeConfigurationEvent last = published.get(published.size() - 1);
        assertEquals(300, last.getRate().getOnlinePeriodSeconds());
        assertEquals(120, last.getRate().getOfflinePeriodSeconds());
    }
}
