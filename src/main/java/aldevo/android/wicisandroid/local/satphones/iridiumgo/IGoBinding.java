/*
 * Drives the IGoConnection from event-bus events about the side-kick phone, power mode and app
 * exit. All connection work runs as tasks on one background thread, in the order the events
 * arrive. onIGoOn records the latest on/off event, updates the side-kick connection's phone type
 * and state, then either queries status or initializes and connects or disconnects the satellite,
 * and saves the state to preferences. Power-mode events later connect or disconnect the satellite
 * while the phone is on. The volatile event fields carry state from the bus thread to those tasks.
 */
package aldevo.android.wicisandroid.local.satphones.iridiumgo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Singleton;

import trikita.log.Log;

import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.config.SideKickOnEvent;
import aldevo.android.wicisandroid.local.satphones.sidekick.SideKickBinding;
import aldevo.android.wicisandroid.local.satphones.sidekick.SideKickConnection;
import aldevo.android.wicisandroid.remote.PowerModeStateEvent;
import aldevo.android.wicisandroid.util.CommonMethods;
import aldevo.android.wicisandroid.util.ExitAppEvent;

@Singleton
public class IGoBinding {

    private final EventBus eventBus;
    private final IGoConnection connection;
    /**
     * Last power event actually applied. It is compared by reference, so reposting the same
     * instance is ignored.
     */
    private volatile PowerModeStateEvent lastPowerEvent = null;
    /**
     * Latest on/off event. It is written on the posting thread and read inside executor tasks.
     */
    private volatile SideKickOnEvent sideKickOnEvent = null;
    /**
     * A single thread means an on/off task and a power task never run at the same time.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    @Inject
    private SideKickBinding sideKickBinding;
    /**
     * Refreshed from the side-kick binding at the start of every on/off task.
     */
    private SideKickConnection sideKickConnection;


    @Inject
    public IGoBinding(EventBus eventBus, IGoConnection connection) {
        this.eventBus = eventBus;
        this.connection = connection;
        // Registered in the constructor, so bus posts reach this instance as soon as it is built.
        this.eventBus.register(this);
    }

    public IGoConnection getConnection() {
        return connection;
    }


    @Subscribe
    public void onExitApp(ExitAppEvent event) {
        // Stops the connection and the worker thread, then pauses before completing. The finally
        // block reports completion to the exit event even if shutdown throws.
        try {
            connection.shutDownNow();
            executor.shutdownNow();
            CommonMethods.mySleep(3);
        } finally {
            event.onSatPhoneCheckComplete();
        }
    }

    private boolean smartNetworkMode() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AldevoApplication.getContext());
        boolean smartMode = sharedPreferences.getBoolean("smart_mode", false);
        boolean activeMode = sharedPreferences.getBoolean("network_switch", false);

        // True only when both preferences are set; a missing key counts as false.
        return smartMode && activeMode;
    }

    @Subscribe
    public void onIGoOn(final SideKickOnEvent event) {
        // Stored before the task is queued, so a later event can replace it before the task runs.
        // The outer task reads the field, while the inner runnable uses this call's event.
        sideKickOnEvent = event;
        executor.submit(new Runnable() {
            public void run() {
                sideKickConnection = sideKickBinding.getConnection();
                sideKickConnection.setCurrentPhoneType(sideKickOnEvent.getPhoneType());
                sideKickConnection.setCurrentState(sideKickOnEvent.isOn());

                // Compared ignoring case. An "igo" phone only has its status and signal queried;
                // other types go through initialization and a satellite connect or disconnect.
                if (sideKickOnEvent.getPhoneType().equalsIgnoreCase("igo")) {
                    connection.getStatusAndSignalStrength();
                } else {
                    initializeIfNecessary(new Runnable() {
                        public void run() {
                            if (!event.isOn())
                                connection.disconnectSatellite();
                            else if (event.isOn())
                                connection.connectSatellite(event.getPhoneType());
                        }
                    });
                }
                // Runs on both branches, saving whatever event the field holds when the task
                // reaches this point.
                storeStateForExternalAccess();
            }
        });
    }

    private void storeStateForExternalAccess() {
        SharedPreferences sharedPref = AldevoApplication.getContext().getSharedPreferences("SIDE_KICK_MODE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean("activated", sideKickOnEvent.isOn());
        editor.putString("phoneType", sideKickOnEvent.getPhoneType());
        // commit writes synchronously, which is acceptable here because this runs on the worker
        // thread.
        editor.commit();
    }

    private void initializeIfNecessary(Runnable runnable){
        // Does nothing without an on/off event or for an "igo" phone. When initialized, the
        // runnable runs at once. When on but uninitialized, it is handed to initialize. When off
        // and uninitialized, nothing happens.
        if(sideKickOnEvent != null && !sideKickOnEvent.getPhoneType().equalsIgnoreCase("igo")) {
            if (sideKickOnEvent.isOn() && !connection.isInitialised())
                connection.initialize(runnable);
            else if (connection.isInitialised())
                runnable.run();
        }
    }

    @Subscribe
    public void onPowerModeStateEvent(final PowerModeStateEvent event) {
        executor.submit(new Runnable() {

            public void run() {
                try {
                    // Skips a power event identical to the last applied one, and skips all power
                    // events unless the phone is currently on.
                    if (event != lastPowerEvent && sideKickOnEvent != null && sideKickOnEvent.isOn()) {
                        initializeIfNecessary(new Runnable() {

                            public void run() {
                                // Set only when the runnable runs, so an event whose
                                // initialization did not run it is not recorded and can be applied
                                // again.
                                lastPowerEvent = event;
                                if (event.isLive()) {
                                    connection.connectSatellite(sideKickOnEvent.getPhoneType());
                                } else {
                                    connection.disconnectSatellite();
                                }
                            }

                        });
                    }
                } catch (Throwable t) {
                    // Throwables are caught and logged because the Future returned by submit is
                    // discarded, so an exception would otherwise go unseen.
                    Log.e("IGoBinding", "Couldn't handle power change event", t);
                }
            }
        });
    }
}
