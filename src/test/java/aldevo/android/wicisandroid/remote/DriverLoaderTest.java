/*
 * Checks how DriverLoader gets device drivers, using the per-device fetch count that DeviceLink
 * keeps on the local server started by StandIns. Each test starts that server, compares fetch
 * counts before and after a load, and inspects the returned DataDriver. Loads go through load(),
 * which builds a fresh loader over the app's driver database and runs it on a worker thread, so
 * anything a second load finds must have come from that database.
 */
package aldevo.android.wicisandroid.remote;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import aldevo.android.wicisandroid.remote.driver.DriverLoader;
import aldevo.android.wicisandroid.remote.driver.DriverRequest;
import aldevo.android.wicisandroid.storage.CacheDriverDatabase;
import aldevo.monitor.shared.bluetooth.BluetoothDriverFactory;
import aldevo.monitor.shared.bluetooth.DataDriver;
import stubs.DeviceLink;
import stubs.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Device drivers: fetched from the server once, kept in the driver database, read from there the
 * next time; the phone's own driver comes from the app's asset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DriverLoaderTest {

    private static DriverLoader newLoader() {
        // The v5 path is what every test uses except the error-reply one, which points the same
        // server at v4.
        return newLoader("http://127.0.0.1:18080/device/v5");
    }

    private static DriverLoader newLoader(String deviceUrl) {
        DeviceUrlProvider url = new DeviceUrlProvider();
        url.setDeviceUrl(deviceUrl);
        // A new CacheDriverDatabase over the Robolectric application is built on each call, so
        // nothing found later can be held in a previous loader object.
        return new DriverLoader(new CacheDriverDatabase(RuntimeEnvironment.getApplication()), new BluetoothDriverFactory(), url);
    }

    /** Loads off the main thread, where the app loads its drivers. */
    private static DataDriver load(final String deviceId) throws Exception {
        return load(newLoader(), deviceId);
    }

    private static DataDriver load(final DriverLoader loader, final String deviceId) throws Exception {
        // Blocking on get() makes the test wait for the result, and any exception from loader.get
        // comes back wrapped in an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(new Callable<DataDriver>() {
            @Override
            public DataDriver call() {
                DriverRequest request = new DriverRequest();
                request.setDeviceId(deviceId);
                return loader.get(request);
            }
        }).get();
    }

    @Test
    public void driverIsFetchedOnceThenReadFromTheCache() throws Exception {
        StandIns.start();
        // Counts are compared with the value read here rather than with zero, so the assertions
        // hold whatever fetches were recorded earlier.
        int before = DeviceLink.driverFetches("nonin9560");

        DataDriver first = load("nonin9560");
        assertEquals(before + 1, DeviceLink.driverFetches("nonin9560"));
        assertEquals("nonin9560", first.getDeviceId());
        // In this driver spo2sat has the short id 2.
        assertEquals(2, first.getShortAldevoVariable("spo2sat"));

        // A new loader, as after a restart of the app: the driver comes from the database.
        DataDriver again = load("nonin9560");
        assertEquals(before + 1, DeviceLink.driverFetches("nonin9560"));
        assertEquals(first.getShortDeviceId(), again.getShortDeviceId());
        // An unknown variable name gives Byte.MIN_VALUE (-128) rather than throwing.
        assertEquals(Byte.MIN_VALUE, again.getShortAldevoVariable("no such variable"));
    }

    @Test
    public void phoneDriverComesFromTheAsset() throws Exception {
        StandIns.start();
        // Called directly on the test thread instead of through load(), and no server fetch for
        // "android" is allowed.
        DataDriver android = newLoader().getCachedDriverByDeviceId("android");
        assertEquals(0, DeviceLink.driverFetches("android"));
        assertEquals(1, android.getShortDeviceId());
        assertEquals(1, android.getShortAldevoVariable("batterystatus"));
    }

    @Test
    public void unknownDeviceGivesNoDriverAndIsNotCached() throws Exception {
        StandIns.start();
        assertNull(load("nosuchdevice"));
        assertNull(load("nosuchdevice"));
        // Two loads mean two fetches, because a null result is never stored and the second load
        // has to ask the server again.
        assertEquals(2, DeviceLink.driverFetches("nosuchdevice"));
    }

    @Test
    public void errorReplyGivesNoDriverAndIsNotCached() throws Exception {
        StandIns.start();
        int before = DeviceLink.driverFetches("nonin9560");
        // The server serves no such API version: 404 with an error page.
        assertNull(load(newLoader("http://127.0.0.1:18080/device/v4"), "nonin9560"));
        // The v5 load after the failed v4 one still returns the driver, and the count rises by
        // exactly one, so the 404 reply left no entry behind.
        assertEquals("nonin9560", load("nonin9560").getDeviceId());
        assertEquals(before + 1, DeviceLink.driverFetches("nonin9560"));
    }
}
