/*
 * Alternates the app between a live (online) period and an offline period whose lengths come from
 * the current PowerMode, and drives a satellite internet link to match. Configuration arrives
 * through the EventBus subscription registered in the constructor. onTick recomputes the elapsed
 * seconds and may flip the mode. setLiveMode restarts the period clock and, on a background task,
 * connects or disconnects through IridiumGo, SideKick or Thuraya while posting
 * PowerModeStateEvent. State-changing methods are synchronized on the instance, and the background
 * task locks the same monitor.
 */
package aldevo.android.wicisandroid.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.mt.mtframework.MtThread;
import com.mt.mtframework.VoidFunction;

import javax.inject.Inject;
import javax.inject.Singleton;

import trikita.log.Log;

import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.config.ConfigManager;
import aldevo.android.wicisandroid.config.PowerMode;
import aldevo.android.wicisandroid.config.PowerModeConfigurationEvent;
import aldevo.android.wicisandroid.local.satphones.iridiumgo.IGoBinding;
import aldevo.android.wicisandroid.local.satphones.iridiumgo.IGoConnection;
import aldevo.android.wicisandroid.local.satphones.sidekick.SideKickBinding;
import aldevo.android.wicisandroid.local.satphones.sidekick.SideKickConnection;
import aldevo.android.wicisandroid.local.satphones.thuraya.ThurayaBinding;
import aldevo.android.wicisandroid.local.satphones.thuraya.ThurayaConnection;
import aldevo.android.wicisandroid.webapi.SendUserTierApi;

@Singleton
public class PowerModeManager {

	private final EventBus eventBus;
	private final SideKickBinding sideKickBinding;
	private final IGoBinding iGoBinding;
	private final ThurayaBinding thurayaBinding;
	private IGoConnection iGoConnection;
	private ThurayaConnection thurayaConnection;
	private SideKickConnection sideKickConnection;



	private PowerMode powerMode;
	/**
	 * Volatile so that isLiveMode can read these without taking the lock.
	 */
	private volatile boolean live = false;
	private volatile long modeChangeTime = System.currentTimeMillis();
	/**
	 * Whole seconds elapsed since modeChangeTime, refreshed by onTick.
	 */
	private volatile int count = 0;
	/**
	 * While true, a request to go offline in setLiveMode is cut short: live becomes false but no
	 * disconnect runs and no event is posted. changeModeIfNecessary clears it before switching
	 * offline.
	 */
	private boolean waitForOnlineExpiration = true;
	/**
	 * When true, IridiumGo connections are spoofed on connect and the spoof is ended on
	 * disconnect.
	 */
	public boolean debugSatNetwork = false;

	/**
	 * While true, the live period is not ended even after it expires.
	 */
	private boolean longSend = false;

	@Inject
	public PowerModeManager(
			EventBus eventBus,
			ConfigManager configManager,
			SideKickBinding sideKickBinding,
			ThurayaBinding thurayaBinding,
			IGoBinding iGoBinding) {

		this.eventBus = eventBus;
		this.sideKickBinding = sideKickBinding;
		this.iGoBinding = iGoBinding;
		this.thurayaBinding = thurayaBinding;

		eventBus.register(this);

		//Force publish of the current configuration so onPowerModeConfiguration receives it
		configManager.publishConfig();
	}

	@Subscribe
	public synchronized void onPowerModeConfiguration(PowerModeConfigurationEvent event) {
		// Acts only on a rate different from the current one; an equal configuration leaves the
		// running period untouched.
		if (!event.getRate().equals(this.powerMode)) {
			this.live = true;
			this.count = 0;
			this.modeChangeTime = System.currentTimeMillis();
			Log.d("Powermode:", "Refreshing power mode");

			this.powerMode = event.getRate();

			PowerModeStateEvent stateEvent = PowerModeStateEvent.eventOf(this.live);
			eventBus.post(stateEvent);

			setLiveMode(true);
		}
	}

	public void setLongSend(boolean status) {
		this.longSend = status;
	}

	public boolean waitForOnlineToExpire() {
		return waitForOnlineExpiration;
	}

	public void setWaitForOnlineExpiration(boolean waitForExpirationSetting) {
		this.waitForOnlineExpiration = waitForExpirationSetting;
	}

	synchronized public void onTick() {
		// The division is integer division on longs, so 2,999 ms counts as 2 seconds before
		// Math.round is applied.
		this.count = Math.round((System.currentTimeMillis() - this.modeChangeTime) / 1000);

		changeModeIfNecessary();
	}

	private void changeModeIfNecessary() {
		// Example with online 60 s and offline 240 s: live with count 60 and no long send switches
		// offline; offline with count 240 switches live.
		if (this.live && this.count >= this.powerMode.getOnlinePeriodSeconds() && this.powerMode.getOfflinePeriodSeconds() > 0 && this.longSend == false) {
				/*switch to not live*/
			this.setWaitForOnlineExpiration(false);
			this.setLiveMode(false);
			this.powerMode.setInReachPaused(false);
		} else if (!this.live && this.count >= this.powerMode.getOfflinePeriodSeconds() && this.powerMode.getOnlinePeriodSeconds() > 0) {
				/*switch to live*/
			if (this.powerMode.getInReachPaused()) {
				this.powerMode.setInReachPaused(false);
			}
			this.setLiveMode(true);
		} else if (this.live && this.count >= this.powerMode.getOnlinePeriodSeconds() && this.powerMode.getOfflinePeriodSeconds() == 0) {
			count = 0;
			modeChangeTime = System.currentTimeMillis();
		}
	}

	/**
	 * Resets the period clock before anything else, so ticksRemaining starts from the full period
	 * even when the early return below is taken.
	 */
	synchronized public void setLiveMode(boolean mode) {
		this.count = 0;
		this.modeChangeTime = System.currentTimeMillis();
		this.live = mode;

		if (sideKickBinding != null) {
			// The SideKick connection is fetched again on every call, while the IridiumGo and
			// Thuraya connections are fetched only once, while they are null.
			sideKickConnection = sideKickBinding.getConnection();
		}
		if (iGoBinding != null && iGoConnection == null) {
			iGoConnection = iGoBinding.getConnection();
		}
		if (thurayaBinding != null && thurayaConnection == null) {
			thurayaConnection = thurayaBinding.getConnection();
		}
		if (!mode) {

			Log.d("PowerModeManager:", "Set Offline Mode");
			if (this.waitForOnlineExpiration) {
				Log.d("PowerModeManager:", "Waiting for OnLineExpiration. Skipping the set Offline Mode");
				return;
			} else {
				Log.d("PowerModeManager:", "Set Offline Mode");
				if (this.powerMode.getInReachPaused()) {
					this.powerMode.setInReachPaused(false);
				}
			}
		}

		VoidFunction threadFunction = new VoidFunction() {
			@Override
			public void Function() {
				// Locks the manager so that the link action reads a consistent live flag and
				// connections.
				synchronized (PowerModeManager.this) {
					boolean iGoMode = false;
					boolean sideKickMode = false;

					if(sideKickConnection != null) {
						// An IridiumGo reached through the SideKick connection: its state is on
						// and its phone type is "iGo".
						if (sideKickConnection.getCurrentState() && sideKickConnection.getCurrentPhoneType().equalsIgnoreCase("iGo")) {
							iGoMode = true;
						} else {
							iGoMode = false;
						}
						// Any phone type other than "none" also sets this, but the IridiumGo
						// branch is tested first.
						if (sideKickConnection.getCurrentState() && !sideKickConnection.getCurrentPhoneType().equalsIgnoreCase("none")) {
							sideKickMode = true;
						} else {
							sideKickMode = false;
						}
					}
					if (live) { //online mode
						Log.i("PowerModeManager", "Switching to online mode");
						if (iGoMode) {
							// Connects only when the IridiumGo reports an idle call status;
							// otherwise no event is posted.
							if ("idle".equalsIgnoreCase(iGoConnection.callStatus())) {
								eventBus.post(PowerModeStateEvent.eventOf(live));
								if (debugSatNetwork) {
									iGoConnection.spoofSatConnection();
								}
								Log.i("PowerModeManager", "Switching to connectToInternet w IridiumGo");
								iGoConnection.connectToInternet(true);
							} else {
								Log.w("PowerModeManager", "Not switching to connectToInternet w IridiumGo as it's active");
							}
						} else if (sideKickMode) {
							eventBus.post(PowerModeStateEvent.eventOf(live));
							sideKickConnection.connectToInternet();
							Log.i("PowerModeManager", "Switching to connectToInternet w sidekick");
						} else if (isThurayaActivated()) {
							eventBus.post(PowerModeStateEvent.eventOf(live));
							thurayaBinding.connectToInternet();
							Log.i("PowerModeManager", "Switching to connectToInternet w Thuraya");

						}
					} else { //offline mode
						// Offline posts the state event whether or not a link is found, unlike
						// online, which posts only when it acts.
						eventBus.post(PowerModeStateEvent.eventOf(live));
						Log.i("PowerModeManager", "Switching to offline mode");
						if (iGoMode) {
							iGoConnection.disconnectFromInternet();
							if (debugSatNetwork) {
								iGoConnection.endSpoofConnection();
							}
							Log.i("PowerModeManager", "Switching to disconnectFromInternet w IridiumGo");
						} else if (sideKickMode) {
							sideKickConnection.disconnectFromInternet();
							Log.i("PowerModeManager", "Switching to disconnectFromInternet w sidekick");
						} else if (isThurayaActivated()) {
							assert (thurayaConnection != null);
							thurayaBinding.disconnectFromInternet();
							Log.i("PowerModeManager", "Switching to disconnectToInternet w Thuraya");
						}
					}
				}

			}
		};

		VoidFunction uiFunction = new VoidFunction() {
			@Override
			public void Function() {

			}

			private void handleError(SendUserTierApi.SendUserTierApiException e) {

			}
		};


		// On API 11 and above the task is given the AsyncTask thread-pool executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new MtThread().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, threadFunction, uiFunction);
		} else {
			new MtThread().execute(threadFunction, uiFunction);
		}
	}

	public boolean isLiveMode() {
		return this.live;
	}

	synchronized public int ticksRemaining() {
		// Remaining seconds of the current period, clamped at 0; e.g. an online period of 60 with
		// count 75 gives 0.
		int ret = (live ? powerMode.getOnlinePeriodSeconds() : powerMode.getOfflinePeriodSeconds()) - count;
		ret = ret < 0 ? 0 : ret;

		return ret;
	}

	public boolean isThurayaActivated() {
		// Reads the "thuraya_activated" flag from the "THURAYA_MODE" preferences file, defaulting
		// to false.
		SharedPreferences sharedPreferences = AldevoApplication.getContext().getSharedPreferences("THURAYA_MODE", Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean("thuraya_activated", false);

	}

	synchronized public PowerModeSummary getPowerModeSummary() {
		PowerModeSummary ret = new PowerModeSummary(isLiveMode(),
				this.powerMode.getOnlinePeriodSeconds(),
				this.powerMode.getOfflinePeriodSeconds());

		if (this.live) {
			// The consumed seconds go to whichever period is running, so the summary can project
			// the next switch times.
			ret.setSecondsConsumedOnline(this.count);
		} else {
			ret.setSecondsConsumedOffline(this.count);
		}

		return ret;
	}

	synchronized public PowerMode getPowerMode() {
		return this.powerMode;
	}

}
