/*
 * Links app events to a satellite phone connection by listening on the event bus for mode, power
 * and exit events. Every connection call is queued on one single-thread executor, so
 * initialisation, connects and disconnects run one at a time in submission order. Mode and power
 * handling go through initializeIfNecessary, which starts initialisation only when the mode is on
 * and the smart network preferences are not both set. The latest mode and power events and the
 * activation flag are volatile, so isReadyToSend sees them from any thread.
 */
package aldevo.android.wicisandroid.local.satphones.thuraya;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

import trikita.log.Log;

import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.config.ConfigManager;
import aldevo.android.wicisandroid.config.ThurayaOnEvent;
import aldevo.android.wicisandroid.remote.PowerModeStateEvent;
import aldevo.android.wicisandroid.util.ExitAppEvent;

@Singleton
public class ThurayaBinding {

    /**
     * Written only inside executor tasks, from the mode event being processed; volatile so
     * isReadyToSend on other threads sees the change.
     */
    private volatile boolean thurayaActivated;
    /**
     * Set only when a power event's action actually runs. An event skipped because the mode was
     * off or the connection was not initialised is not recorded as handled.
     */
    private volatile PowerModeStateEvent lastPowerEvent = null;
    private volatile ThurayaOnEvent lastThurayaEvent = null;
    /**
     * A single worker thread, so queued connection actions never overlap and run in the order they
     * were submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private final ThurayaConnection connection;

    @Inject
    public ThurayaBinding(EventBus eventBus, final ThurayaConnection connection, ConfigManager configManager) {
        this.connection = connection;
        // publishConfig runs after registration, so any events it posts on this bus reach this
        // object.
        eventBus.register(this);
        configManager.publishConfig();
    }

    public ThurayaConnection getConnection() {
        return connection;
    }

    @Subscribe
    public void onExitApp(ExitAppEvent event) {
        // The finally block reports completion to the exit event even when a shutdown call throws.
        try {
            connection.shutDownNow();
            executor.shutdownNow();
        } finally {
            event.onSatPhoneCheckComplete();
        }
    }

    @Subscribe
    public synchronized void onThurayaMode(final ThurayaOnEvent event) {
        // Recorded at once, before queueing, so storeStateForExternalAccess and isReadyToSend see
        // the newest posted choice even while older events still wait in the queue.
        this.lastThurayaEvent = event;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Updated before the check in initializeIfNecessary, so turning the mode on
                // initialises the connection; the runnable disconnects only what was on.
                final boolean wasActivated = thurayaActivated;
                thurayaActivated = event.isOn();
                initializeIfNecessary(new Runnable() {
                    public void run() {
                        // Disconnects only on an on-to-off change and connects whenever the event
                        // is on. An off event while already off does nothing.
                        if (wasActivated && !event.isOn()) {
                            connection.disconnectSatellite();
                        } else if (event.isOn()){
                            connection.connectSatellite();
                        }
                    }
                });


                // Runs after initializeIfNecessary returns, whether or not the connection action
                // ran.
                storeStateForExternalAccess();
            }
        });

    }




    private synchronized void storeStateForExternalAccess(){
        SharedPreferences sharedPref = AldevoApplication.getContext().getSharedPreferences("THURAYA_MODE", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        // The latest choice posted, not this queued event's: a stale event would otherwise
        // store its old state over the newer one that the settings wrote and then publish.
        // Synchronized with onThurayaMode, so no newer choice is posted between the read and the
        // write; the choosers post before they write, so their own write lands last.
        editor.putBoolean("thuraya_activated", lastThurayaEvent.isOn());
        editor.commit();
    }

    private boolean smartNetworkMode() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(AldevoApplication.getContext());
        // True only when both smart_mode and network_switch are true in the default preferences;
        // each defaults to false when absent.
        boolean smartMode = sharedPreferences.getBoolean("smart_mode", false);
        boolean activeMode = sharedPreferences.getBoolean("network_switch", false);
        return smartMode && activeMode;
    }

    public void connectToInternet() {
        // Queued straight to the executor, without the mode and initialisation checks that mode
        // and power events go through.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                connection.connectSatellite();
            }
        });
    }

    public void disconnectFromInternet() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                connection.disconnectSatellite();
            }
        });
    }

    private void initializeIfNecessary(Runnable runnable) {
        // Three outcomes. If the mode is on, the connection is not initialised and smart network
        // mode is off, initialisation starts with the runnable. If the connection is initialised,
        // the runnable runs at once on this thread. Otherwise, for example mode off and not
        // initialised, the runnable is dropped.
        if (thurayaActivated && !connection.isInitialised() && !smartNetworkMode()) {
            connection.initialize(runnable);
        } else if (connection.isInitialised()) {
            runnable.run();
        }
    }

    @Subscribe
    public void onPowerModeStateEvent(final PowerModeStateEvent event) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Catching Throwable logs the failure. With submit, an uncaught failure would only
                // be held in the Future, which is discarded here.
                try {
                    // Identity comparison: an event object that was already handled is skipped if
                    // posted again. All power events are ignored while the mode is off.
                    if (event != lastPowerEvent && thurayaActivated) {
                        initializeIfNecessary(new Runnable() {
                            @Override
                            public void run() {
                                lastPowerEvent = event;
                                if (event.isLive()) {
                                    connection.connectSatellite();
                                } else {
                                    connection.disconnectSatellite();
                                }
                            }
                        });
                    }
                } catch (Throwable e) {
                    Log.e("ThurayaBinding", "Couldn't handle power change event", e);
                }
            }
        });

    }

    /**
     * With no power event yet, or with the mode on, a non-live power event gives false. With a
     * power event present and the mode off, it returns true at once. Otherwise an off mode event
     * gives true, and anything else, including no mode event yet, returns the connection's
     * connected state. Example: mode on, live power and mode event on returns
     * connection.isConnectedState().
     */
    public boolean isReadyToSend() {
        if (lastPowerEvent == null || thurayaActivated) {
            if (lastPowerEvent != null && !lastPowerEvent.isLive()) {
                return false;
            }
        } else {
            return true;
        }
        if (lastThurayaEvent != null && !lastThurayaEvent.isOn()) {
            return true;
        } else {
            return connection.isConnectedState();
        }

    }
}
