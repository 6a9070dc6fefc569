/*
 * Boots the full app under Robolectric and checks rules of its Bluetooth layer by driving
 * providers, the scan coordinator, GATT shadows and the temperature service. Each test first calls
 * start(), which opens the main activity and takes its Guice injector; every later object comes
 * from that injector, and activation requests go through the shared EventBus. Background outcomes
 * are polled with waitFor, which advances the main looper's clock and sleeps so worker threads can
 * run. After each test stopTheApp posts ExitAppEvent and stops the static nonin fixture, so that
 * device and the app's background work do not carry over into the next test.
 */
package aldevo.android.wicisandroid.local.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.content.Context;
import android.os.Looper;

import com.google.common.eventbus.EventBus;
import com.google.common.io.BaseEncoding;
import com.google.inject.Injector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import roboguice.RoboGuice;

import aldevo.android.wicisandroid.AppStartTest;
import aldevo.android.wicisandroid.NewMainActivity;
import aldevo.android.wicisandroid.TemperatureService;
import aldevo.android.wicisandroid.local.LocalDataListener;
import aldevo.android.wicisandroid.local.LocalDataService;
import aldevo.android.wicisandroid.local.ProviderActivationEvent;
import aldevo.android.wicisandroid.local.Providers;
import aldevo.android.wicisandroid.local.bluetooth.support.BluetoothConnectionLog;
import aldevo.android.wicisandroid.local.bluetooth.support.BluetoothConnectionLogManager;
import aldevo.android.wicisandroid.local.bluetooth.support.BluetoothConnectionLogRecord;
import aldevo.android.wicisandroid.local.bluetooth.support.BluetoothConnectionPhase;
import aldevo.android.wicisandroid.local.bluetooth.support.BluetoothScanCoordinator;
import aldevo.android.wicisandroid.remote.AldevoConnection;
import aldevo.android.wicisandroid.remote.DeviceUrlProvider;
import aldevo.android.wicisandroid.temperature.blelibrary.base.DeviceType;
import aldevo.android.wicisandroid.util.ExitAppEvent;
import stubs.BluetoothDevices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules of the Bluetooth layer, run in the started app: the SPP list leaves out LE devices, a
 * device without a driver is let go, and the thermometer's out-of-range readings count as none.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothRulesTest {
    /**
     * Set by start(); it stays null if AppStartTest.start throws, which is why teardown checks it
     * before posting.
     */
    private Injector injector;

    @After
    public void stopTheApp() {
        if (injector != null) {
            injector.getInstance(EventBus.class).post(new ExitAppEvent());
        }
        // BluetoothDevices.nonin is a static fixture shared by the tests in the process, so it is
        // stopped after each test rather than only by the test that silenced it.
        if (BluetoothDevices.nonin != null) {
            BluetoothDevices.nonin.stop();
        }
    }

    /**
     * Order matters: the tab is shown and the looper idled before the injector is read, so the
     * providers the home tiles start are already running when a test fetches them.
     */
    private void start() throws Exception {
        NewMainActivity main = AppStartTest.start();
        // The home tiles start the data providers, as after logging in.
        main.showCurrentTab(0);
        // Runs the main-thread work queued by the tab switch, which includes starting the
        // providers.
        shadowOf(Looper.getMainLooper()).idle();
        injector = RoboGuice.getInjector(main);
    }

    @Test
    public void bondedLeDeviceIsLeftOutOfTheSppList() throws Exception {
        start();
        // The thermometer is bonded too, so the SPP scan sees it among the bonded devices.
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A new set is built from the current bonded devices plus t1 and then installed, so
        // devices already bonded, such as the nonin, stay in the list.
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
        bonded.add(BluetoothDevices.t1.device);
        shadowOf(adapter).setBondedDevices(bonded);
        // A one-element array lets the anonymous listener set a flag that the enclosing method can
        // read, since only effectively final locals can be captured.
        final boolean[] done = {false};
        injector.getInstance(BluetoothScanCoordinator.class).startScan(new BluetoothScanCoordinator.ScanListener() {
            @Override
            public void onScanning(Providers providers) {
            }

            @Override
            public void onScanningComplete() {
                done[0] = true;
            }
        });
        // The scan finishes on its own schedule; waitFor keeps advancing the looper until
        // onScanningComplete has set the flag.
        waitFor("the scan", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
        // Three checks together: t1 reached the LE provider, the SPP provider left it out, and the
        // classic nonin device is still in the SPP list, which shows the filter removes only the
        // LE device.
        assertTrue(injector.getInstance(LowPowerDataProvider.class).hasDevice(BluetoothDevices.t1.device));
        assertFalse(injector.getInstance(SPPDataProvider.class).hasDevice(BluetoothDevices.t1.device));
        assertTrue(injector.getInstance(SPPDataProvider.class).hasDevice(BluetoothDevices.nonin.device));
    }

    @Test
    public void leDeviceIsIdentifiedAndItsNotifiedValuesAreSent() throws Exception {
        start();
        final DeviceUrlProvider link = injector.getInstance(DeviceUrlProvider.class);
        waitFor("the live link up, which serves the drivers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Per the wait's own text the drivers come over the live link, so the strap cannot
                // be identified until the DeviceUrlProvider is set.
                return !link.isNotSet();
            }
        });
        // A heart-rate strap with the device information service; its driver is found by
        // manufacturer and model.
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A different address from the driverless strap's, so the two tests' shadow devices do not
        // share GATT state.
        final BluetoothDevice strap = adapter.getRemoteDevice("00:22:D0:00:00:02");
        shadowOf(strap).setName("HR strap");
        final BluetoothGattCharacteristic heartRate = characteristic("00002a37", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // 0x2902 is the standard Client Characteristic Configuration descriptor; the app writes it
        // to switch on notifications, so without it the notify setup has nothing to write.
        heartRate.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        // Filled in by the interceptor so the test can later call the app's GATT callback
        // directly.
        final BluetoothGatt[] current = new BluetoothGatt[1];
        // Runs for each GATT connection the app opens; the services are added before the
        // connection is reported, so service discovery finds the device information service (maker
        // 0x2A29, model 0x2A24) and the heart rate service.
        shadowOf(strap).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(final BluetoothGatt gatt) {
                BluetoothGattService info = new BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                BluetoothGattCharacteristic maker = characteristic("00002a29", BluetoothGattCharacteristic.PROPERTY_READ);
                maker.setValue("Strap Maker");
                BluetoothGattCharacteristic model = characteristic("00002a24", BluetoothGattCharacteristic.PROPERTY_READ);
                model.setValue("HR-1");
                info.addCharacteristic(maker);
                info.addCharacteristic(model);
                BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                service.addCharacteristic(heartRate);
                shadowOf(gatt).addDiscoverableService(info);
                shadowOf(gatt).addDiscoverableService(service);
                // The shadow only delivers notifications for characteristics allowed here.
                shadowOf(gatt).allowCharacteristicNotification(heartRate);
                current[0] = gatt;
                // Reporting the connection from another thread lets the interceptor, and so the
                // app's connect call, return before the connection callbacks run.
                new Thread() {
                    @Override
                    public void run() {
                        shadowOf(gatt).notifyConnection(strap.getAddress());
                    }
                }.start();
            }
        });
        // A ConcurrentHashMap because onData can run on threads other than the polling test
        // thread; keys are "deviceId variable", such as "hrstrap heartrate".
        final Map<String, Object> readings = new ConcurrentHashMap<String, Object>();
        injector.getInstance(LocalDataService.class).registerListener(new LocalDataListener() {
            @Override
            public void onData(String deviceId, String variable, Object data) {
                readings.put(deviceId + " " + variable, data);
            }
        });
        injector.getInstance(EventBus.class).post(new ProviderActivationEvent(true, Providers.LE_BLUETOOTH, strap, "User initiated request"));
        waitFor("the strap's driver loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // One loaded driver is the sign that the strap was identified from its maker and
                // model values.
                return injector.getInstance(LowPowerDataProvider.class).getDrivers().size() == 1;
            }
        });
        assertEquals("hrstrap", injector.getInstance(LowPowerDataProvider.class).getDrivers().values().iterator().next().getDeviceId());
        // Checked before any notification is faked, so a value seen later must come from the
        // changed characteristic.
        assertFalse("no value is sent before the strap sends one", readings.containsKey("hrstrap heartrate"));
        // The test expects these two bytes to be reported as a heart rate of 75.
        byte[] beats = {0, 75};
        heartRate.setValue(beats);
        // Stands in for the strap's notification by calling the app's callback with the new bytes;
        // the characteristic's value is set first so code reading getValue sees the same bytes.
        shadowOf(current[0]).getGattCallback().onCharacteristicChanged(current[0], heartRate, beats);
        waitFor("the heart rate", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares with an Integer, so the reading must arrive as an Integer, not as a
                // String or Double.
                return Integer.valueOf(75).equals(readings.get("hrstrap heartrate"));
            }
        });
    }

    /**
     * Expands a 16-bit short form into the full 128-bit UUID on the standard Bluetooth base, such
     * as "00002a37" to "00002a37-0000-1000-8000-00805f9b34fb".
     */
    private static BluetoothGattCharacteristic characteristic(String shortUuid, int property) {
        return new BluetoothGattCharacteristic(UUID.fromString(shortUuid + "-0000-1000-8000-00805f9b34fb"), property,
                BluetoothGattCharacteristic.PERMISSION_READ);
    }

    @Test
    public void leDeviceWithoutADriverIsLetGo() throws Exception {
        start();
        // A heart-rate strap no driver file names.
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        final BluetoothDevice strap = adapter.getRemoteDevice("00:22:D0:00:00:01");
        shadowOf(strap).setName("Unknown strap");
        shadowOf(strap).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(final BluetoothGatt gatt) {
                BluetoothGattService heartRate = new BluetoothGattService(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"),
                        BluetoothGattService.SERVICE_TYPE_PRIMARY);
                // Unlike the identified strap, this one offers no device information service, only
                // the heart rate service.
                heartRate.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"),
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
                shadowOf(gatt).addDiscoverableService(heartRate);
                new Thread() {
                    @Override
                    public void run() {
                        shadowOf(gatt).notifyConnection(strap.getAddress());
                    }
                }.start();
            }
        });
        // Gets one "phase reason" entry per log change for the strap's address; changes for other
        // devices are ignored.
        final List<String> phases = new ArrayList<String>();
        injector.getInstance(BluetoothConnectionLogManager.class).setListener(new BluetoothConnectionLogManager.BluetoothConnectionManagerListener() {
            @Override
            public void onLogChanged(String address, BluetoothConnectionLog log) {
                if (strap.getAddress().equals(address)) {
                    // getLast(1) takes only the newest record, so each log change adds at most one
                    // entry and the list keeps the order of the phases.
                    for (BluetoothConnectionLogRecord record : log.getLast(1)) {
                        phases.add(record.getPhase() + " " + record.getReason());
                    }
                }
            }
        });
        injector.getInstance(EventBus.class).post(new ProviderActivationEvent(true, Providers.LE_BLUETOOTH, strap, "User initiated request"));
        waitFor("the strap let go", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The final disconnect is waited for first, so the assertions below see every
                // phase up to it.
                return phases.contains(BluetoothConnectionPhase.DISCONNECTED + " Driver unavailable");
            }
        });
        assertTrue(phases.toString(), phases.contains(BluetoothConnectionPhase.DRIVER_UNAVAILABLE + " No driver for device"));
        // Matching the phase name in the joined text catches DEVICE_ACTIVE whatever reason came
        // with it.
        assertFalse(phases.toString(), phases.toString().contains(BluetoothConnectionPhase.DEVICE_ACTIVE.name()));
        // The app's first GATT connection to the strap must be closed, not just disconnected.
        assertTrue(shadowOf(shadowOf(strap).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void oximeterThatStopsSendingDoesNotHoldUpOtherReadings() throws Exception {
        start();
        final DeviceUrlProvider link = injector.getInstance(DeviceUrlProvider.class);
        waitFor("the live link up, which serves the drivers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !link.isNotSet();
            }
        });
        final Map<String, Object> readings = new ConcurrentHashMap<String, Object>();
        injector.getInstance(LocalDataService.class).registerListener(new LocalDataListener() {
            @Override
            public void onData(String deviceId, String variable, Object data) {
                readings.put(deviceId + " " + variable, data);
            }
        });
        EventBus bus = injector.getInstance(EventBus.class);
        // The oximeter is activated over SPP first, and its pulse arrives as the String "72".
        bus.post(new ProviderActivationEvent(true, Providers.SPP_BLUETOOTH, BluetoothDevices.nonin.device, "User initiated request"));
        waitFor("the pulse", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "72".equals(readings.get("nonin9560 spo2rate"));
            }
        });
        // The oximeter goes quiet while its link stays up.
        BluetoothDevices.nonin.stop();
        // With the oximeter silent but still linked, the thermometer must still bind and report; a
        // wait held by the quiet oximeter would time out here.
        bus.post(new ProviderActivationEvent(true, Providers.LE_BLUETOOTH, BluetoothDevices.t1.device, "User initiated request"));
        waitFor("the thermometer bound", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BluetoothDevices.t1.isBound();
            }
        });
        BluetoothDevices.t1.send(38.5);
        waitFor("the temperature", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The temperature is expected as a Double, unlike the oximeter's String value.
                return Double.valueOf(38.5).equals(readings.get("t1 temp"));
            }
        });
    }

    @Test
    public void thermometerReadingOfFiftyDegreesOrMoreCountsAsNone() throws Exception {
        start();
        // Feeds frames straight into the service, with no Bluetooth link involved.
        TemperatureService thermometer = injector.getInstance(TemperatureService.class);
        // The two frames differ in a single byte; the test expects the first to give 49.99 and the
        // second to give -1. getTemperature reflects the latest frame, so the second replaces the
        // first.
        thermometer.onRealTimeDataReceived(DeviceType.T1, BaseEncoding.base16().decode("55AA0000138700"));
        assertEquals(49.99, thermometer.getTemperature(), 0.001);
        thermometer.onRealTimeDataReceived(DeviceType.T1, BaseEncoding.base16().decode("55AA0000138800"));
        assertEquals(-1, thermometer.getTemperature(), 0.001);
    }

    @Test
    public void stoppedScanEndsOnceAndScansNoFurtherProvider() throws Exception {
        start();
        // A CopyOnWriteArrayList because scan callbacks may come from other threads while the test
        // reads; it keeps the order of the calls.
        final List<String> heard = new CopyOnWriteArrayList<String>();
        BluetoothScanCoordinator coordinator = injector.getInstance(BluetoothScanCoordinator.class);
        coordinator.startScan(new BluetoothScanCoordinator.ScanListener() {
            @Override
            public void onScanning(Providers providers) {
                heard.add(providers.name());
            }

            @Override
            public void onScanningComplete() {
                heard.add("complete");
            }
        });
        waitFor("the LE scan", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard.contains(Providers.LE_BLUETOOTH.name());
            }
        });
        // Stopped once the LE step has started, so a later SPP step must not begin.
        coordinator.stopScan();
        // Longer than the LE and SPP scans together.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(100);
        }
        // The exact text allows one LE entry and one completion, with no SPP_BLUETOOTH entry and
        // no second "complete".
        assertEquals("[LE_BLUETOOTH, complete]", heard.toString());
    }

    @Test
    public void thermometerReplyWithNoCommandWaitingIsLeftAlone() throws Exception {
        start();
        TemperatureService thermometer = injector.getInstance(TemperatureService.class);
        // A repeated bind reply, after the bind command was taken off the queue.
        thermometer.onCmdResponse(DeviceType.T1, BaseEncoding.base16().decode("55AA03B1FE"));
        thermometer.onCmdResponse(DeviceType.T1, BaseEncoding.base16().decode("55AA03B1FE"));
    }

    @Test
    public void healthScanBeforeTheProfileIsReadyConnectsNothingYet() throws Exception {
        start();
        HDPDataProvider health = injector.getInstance(HDPDataProvider.class);
        // init is called by the test itself before scanning.
        health.init(RuntimeEnvironment.getApplication(), injector.getInstance(AldevoConnection.class));
        final List<BluetoothDevicesAvailableEvent> published = new CopyOnWriteArrayList<BluetoothDevicesAvailableEvent>();
        // Guava's EventBus finds @Subscribe methods on any registered object, so an anonymous
        // class with a public method is enough.
        Object listener = new Object() {
            @com.google.common.eventbus.Subscribe
            public void on(BluetoothDevicesAvailableEvent event) {
                published.add(event);
            }
        };
        injector.getInstance(EventBus.class).register(listener);
        // The phone's Health profile has not answered yet.
        health.startScan(null);
        injector.getInstance(EventBus.class).unregister(listener);
        assertEquals(Providers.HDP_BLUETOOTH, published.get(0).getProvider());
        assertTrue(published.get(0).getDevices().contains(BluetoothDevices.nonin.device));
    }

    @Test
    public void inboundSppListenerEndsAfterItsOneClient() throws Exception {
        start();
        InboundSPPDataProvider inbound = injector.getInstance(InboundSPPDataProvider.class);
        inbound.init(RuntimeEnvironment.getApplication(), injector.getInstance(AldevoConnection.class));
        // Reads the private acceptThread and its mServerSocket by reflection, so renaming either
        // field breaks the test.
        Field threadField = InboundSPPDataProvider.class.getDeclaredField("acceptThread");
        threadField.setAccessible(true);
        final Thread acceptThread = (Thread) threadField.get(inbound);
        Field socketField = acceptThread.getClass().getDeclaredField("mServerSocket");
        socketField.setAccessible(true);
        BluetoothServerSocket server = (BluetoothServerSocket) socketField.get(acceptThread);
        ((ShadowBluetoothServerSocket) Shadow.extract(server)).deviceConnected(BluetoothDevices.nonin.device);
        // The server socket is closed after the client; the thread must end, not spin on it.
        waitFor("the listener's end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !acceptThread.isAlive();
            }
        });
    }

    /**
     * Deadline of 30 s real time. Each round first calls the check, so a condition that is already
     * true returns at once; otherwise it advances the main looper by 200 ms of simulated time,
     * which runs delayed posts, then sleeps 50 ms for worker threads. fail throws, ending the
     * loop.
     */
    private static void waitFor(String what, Callable<Boolean> check) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!check.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }
}
