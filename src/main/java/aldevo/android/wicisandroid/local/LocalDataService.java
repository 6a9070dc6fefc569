/*
 * Android service that holds one DataProvider for each Providers key and drives them all.
 * initialiseDataServices starts a timer that calls sendData every second, and sendData calls
 * update on each provider. On the first call only, it also inits each provider with the
 * application context and the shared connection, then publishes the config. Both passes run inside
 * a RoboGuice context scope for the application context. Listeners are set on all providers at
 * once, and an ExitAppEvent stops the timer and the service.
 */
package aldevo.android.wicisandroid.local;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.EnumMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javax.inject.Named;

import roboguice.inject.ContextScope;
import roboguice.service.RoboService;

import trikita.log.Log;

import aldevo.android.wicisandroid.config.ConfigManager;
import aldevo.android.wicisandroid.local.bluetooth.BluetoothProvider;
import aldevo.android.wicisandroid.local.bluetooth.HDPDataProvider;
import aldevo.android.wicisandroid.local.bluetooth.InboundSPPDataProvider;
import aldevo.android.wicisandroid.local.bluetooth.LowPowerDataProvider;
import aldevo.android.wicisandroid.local.bluetooth.SPPDataProvider;
import aldevo.android.wicisandroid.local.fake.FakeDataProvider;
import aldevo.android.wicisandroid.local.manual.ManualDataProvider;
import aldevo.android.wicisandroid.local.mobile.AccelerometerDataProvider;
import aldevo.android.wicisandroid.local.mobile.ActivityDataProvider;
import aldevo.android.wicisandroid.local.mobile.BatteryDataProvider;
import aldevo.android.wicisandroid.local.mobile.GpsComposite;
import aldevo.android.wicisandroid.local.mobile.StepsDataProvider;
import aldevo.android.wicisandroid.local.mobile.WifiDataProvider;
import aldevo.android.wicisandroid.remote.ConnectionStatusProvider;
import aldevo.android.wicisandroid.remote.AldevoConnection;
import aldevo.android.wicisandroid.util.ExitAppEvent;

@Singleton
public class LocalDataService extends RoboService {

    @Inject
    private Logger log;

    @Inject
    private ConnectionStatusProvider connectionStatus;

    /**
     * EnumMap iterates in Providers declaration order, so init and update always run GPS first and
     * MANUAL or FAKE last. Each key holds at most one provider.
     */
    private EnumMap<Providers, DataProvider> providers = new EnumMap<Providers, DataProvider>(Providers.class);
    private Timer timer = new Timer();
    private TimerTask updateTask = null;
    private final AldevoConnection connection;

    @Inject
    private ConfigManager configManager;

    @Inject
    private Application application;

    /**
     * Static, so it is set through requestStaticInjection in AldevoModule rather than with the
     * instance.
     */
    @Inject
    protected static Provider<ContextScope> scopeProvider;


    @Inject
    public LocalDataService(AldevoConnection connection, @Named("BUILD") String build,

                            AccelerometerDataProvider accelerometer, BatteryDataProvider battery,
                            WifiDataProvider wifi, GpsComposite gps,
                            LowPowerDataProvider le, SPPDataProvider spp, FakeDataProvider fake,
                            HDPDataProvider hdp, InboundSPPDataProvider inboundSpp,
                            ActivityDataProvider activityRecognition, StepsDataProvider stepsDataProvider,
                            ManualDataProvider manualDataProvider) {
        this.connection = connection;
        providers.put(Providers.ACCELEROMETER, accelerometer);
        providers.put(Providers.LE_BLUETOOTH, le);
        providers.put(Providers.BATTERY, battery);
        providers.put(Providers.WIFI, wifi);
        providers.put(Providers.GPS, gps);
        providers.put(Providers.SPP_BLUETOOTH, spp);

        providers.put(Providers.ACTIVITY_RECOGNITION, activityRecognition);
        providers.put(Providers.STEPS, stepsDataProvider);
        providers.put(Providers.MANUAL, manualDataProvider);

        // FAKE is only registered when the injected build string is exactly "localdev".
        if ("localdev".equals(build)) {
            providers.put(Providers.FAKE, fake);
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so each call cancels the old timer and makes a
     * new one. Repeated calls therefore never leave two update tasks running. The first task runs
     * after 1000 ms and then every 1000 ms at a fixed rate, so late runs catch up in quick
     * succession.
     */
    public synchronized void initialiseDataServices() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer("LocalDataServiceTimer");
        updateTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    sendData();
                } catch (Throwable th) {
                    Log.e("LocalDataService", "Failed to send data", th);
                }
            }
        };
        timer.scheduleAtFixedRate(updateTask, 1000L, 1000L);
        initDataListeners();
    }


    @Subscribe
    public void onExitApp(ExitAppEvent exit) {
        // updateTask is null until initialiseDataServices has run, so this handler expects that
        // call to have happened first.
        timer.cancel();
        updateTask.cancel();
        stopSelf();

    }

    private boolean initialized = false;

    /**
     * Guarded by the synchronized initialiseDataServices. If any provider's init throws,
     * initialized stays false and publishConfig is skipped, so the next call runs every init
     * again.
     */
    private void initDataListeners() {
        if (!initialized) {
            ContextScope scope = scopeProvider.get();
            Context context = application.getApplicationContext();
            scope.enter(context);
            try {
                for (DataProvider provider : providers.values()) {
                    provider.init(context, connection);
                }
            } finally {
                // Leaving the scope in finally means a failing init or update does not leave the
                // context scope entered.
                scope.exit(context);
            }
            initialized = true;
            configManager.publishConfig();
        }
    }

    /**
     * Runs on the timer thread and is not synchronized with registerListener or
     * unregisterListener.
     */
    public void sendData() {
        ContextScope scope = scopeProvider.get();
        Context context = application.getApplicationContext();
        scope.enter(context);
        try {
            for (DataProvider provider : providers.values()) {
                provider.update();
            }
        } finally {
            scope.exit(context);
        }
    }

    /**
     * Each provider keeps one listener, so this replaces any listener set earlier.
     */
    public synchronized void registerListener(LocalDataListener listener) {
        for (DataProvider provider : providers.values()) {
            provider.setListener(listener);
        }
    }

    public void publishConnectedBluetoothDevices() {
        for (DataProvider provider : providers.values()) {
            if (provider instanceof BluetoothProvider) {
                ((BluetoothProvider) provider).publishKnownDevices();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sets a do-nothing listener instead of null, so hasListener stays true and providers call an
     * empty onData. Only providers whose current listener is this same instance are changed. For a
     * container, getListener reports its first child's listener.
     */
    public synchronized void unregisterListener(LocalDataListener listener) {
        LocalDataListener noListener = new LocalDataListener() {
            @Override
            public void onData(String deviceId, String variable, Object data) {
            }
        };
        for (DataProvider provider : providers.values()) {
            if (provider.getListener() == listener) {
                provider.setListener(noListener);
            }
        }
    }

}
