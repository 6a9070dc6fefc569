/*
 * Bridges app events to the sidekick device: a Guava EventBus delivers sidekick on/off, power mode
 * and app-exit events, and this singleton turns them into calls on one SideKickConnection. Connect
 * and disconnect work runs on a single-thread executor, so it happens in the order the events
 * arrived and off the posting thread. The latest sidekick event is kept in a volatile field that
 * the power mode handler reads. After each sidekick event its on flag and phone type are saved to
 * shared preferences.
 */
package aldevo.android.wicisandroid.local.satphones.sidekick;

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
import aldevo.android.wicisandroid.remote.PowerModeStateEvent;
import aldevo.android.wicisandroid.util.ExitAppEvent;

@Singleton
public class SideKickBinding {

	private final EventBus eventBus;

	/**
	 * Compared by identity, so the same event object delivered again is skipped; it is set only
	 * inside the callback, after the connection is initialised.
	 */
	private volatile PowerModeStateEvent lastPowerEvent = null;

	private volatile SideKickOnEvent sideKickOnEvent = null;
	/**
	 * One thread runs tasks one at a time in submission order; after shutdownNow on exit, further
	 * submits are rejected.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private final SideKickConnection connection;

	@Inject
	public SideKickBinding(EventBus eventBus, SideKickConnection connection) {
		this.eventBus = eventBus;
		this.connection = connection;
		// Registers the @Subscribe methods; being a singleton, this registration happens once.
		eventBus.register(this);

	}

	@Subscribe
	public void onExitApp(ExitAppEvent event) {
		try {
			connection.shutDownNow();
			executor.shutdownNow();
		} finally {
			// In finally so the exit flow's callback runs even if shutting down the connection
			// throws.
			event.onSatPhoneCheckComplete();
		}
	}

	@Subscribe
	public void onSidekickOn(final SideKickOnEvent event) {
		sideKickOnEvent = event;
		executor.submit(new Runnable() {
			@Override
			public void run() {
				// For "igo" phones no connection is made, but the state is still saved below.
				if (!sideKickOnEvent.getPhoneType().equalsIgnoreCase("igo")) {

					initializeIfNecessary(new Runnable() {
						@Override
						public void run() {
							if (!event.isOn()) {
								connection.disconnectSatellite();
							} else if (event.isOn()) {
								connection.connectSatellite(event
										.getPhoneType());
							}
						}
					});

				}
				storeStateForExternalAccess();
			}
		});
	}

	public SideKickConnection getConnection() {
		return connection;
	}

	/*
	 * STORE THE CURRENT STATE IN SHARED PREFERENCES
	 */
	private void storeStateForExternalAccess() {
		SharedPreferences sharedPref = AldevoApplication.getContext()
				.getSharedPreferences("SIDE_KICK_MODE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("activated", sideKickOnEvent.isOn());
		editor.putString("phoneType", sideKickOnEvent.getPhoneType());
		editor.commit();
	}

	private boolean smartNetworkMode() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(AldevoApplication.getContext());
		boolean smartMode = sharedPreferences.getBoolean("smart_mode", false);
		boolean activeMode = sharedPreferences.getBoolean("network_switch",
				false);
		return smartMode && activeMode;
	}

	/**
	 * If the sidekick is on and the connection is not yet initialised, the runnable goes to
	 * connection.initialize and runs on the reader thread after its first socket connect. If
	 * already initialised, it runs now on the executor thread. If off and uninitialised, nothing
	 * runs, so no disconnect is sent.
	 */
	private void initializeIfNecessary(Runnable runnable) {
		if ((sideKickOnEvent != null)
				&& (!sideKickOnEvent.getPhoneType().equalsIgnoreCase("igo"))) {
			if (sideKickOnEvent.isOn() && !connection.isInitialised()) {
				connection.initialize(runnable);
			} else if (connection.isInitialised()) {
				runnable.run();
			}
		}
	}

	@Subscribe
	public void onPowerModeStateEvent(final PowerModeStateEvent event) {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					if (event != lastPowerEvent) {
						if (sideKickOnEvent != null) {
							if (sideKickOnEvent.isOn()) {
								initializeIfNecessary(new Runnable() {
								@Override
								public void run() {
									lastPowerEvent = event;
									if (event.isLive()) {
										connection.connectSatellite(sideKickOnEvent
												.getPhoneType());
									} else {
										connection.disconnectSatellite();
									}
							}
						});
					  }
					}
				  }
				} catch (Throwable t) {
					// Caught here because an exception thrown inside a submitted task would
					// otherwise stay in the Future that nobody reads.
					Log.e("SideKickBinding", "Couldn't handle power change event", t);
				}
			}
		});
	}

}
