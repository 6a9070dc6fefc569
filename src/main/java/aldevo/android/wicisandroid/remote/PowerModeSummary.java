/*
 * Snapshot of the power-mode period lengths and the seconds used in the current period, used to
 * project when the app will go offline and come back online.
 */
package aldevo.android.wicisandroid.remote;

public class PowerModeSummary {
	private final boolean live;
	private final int onlinePeriodSeconds;
	private final int offlinePeriodSeconds;
	private int secondsConsumedOffline;
	private int secondsConsumedOnline;

	public PowerModeSummary(boolean live, int onlinePeriodSeconds, int offlinePeriodSeconds) {
		this.live = live;
		this.onlinePeriodSeconds = onlinePeriodSeconds;
		this.offlinePeriodSeconds = offlinePeriodSeconds;
	}

	/**
	 * Example: online 60 s, 20 consumed, now 1,000,000 gives 1,040,000. While offline, consumed
	 * online is 0, so the whole online period is added.
	 */
	public long getPlannedOfflineTime(long now) {
		return now + 1000L * (onlinePeriodSeconds - secondsConsumedOnline);
	}

	public long getNextPlannedOnline(long now) {
		// Continuing the example with offline 240 s: 1,040,000 + 240,000 = 1,280,000.
		return getPlannedOfflineTime(now) + offlinePeriodSeconds * 1000L;
	}

	/**
	 * Each setter zeroes the other counter, so at most one counter is non-zero.
	 */
	public void setSecondsConsumedOnline(int secondsConsumedOnline) {
		this.secondsConsumedOnline = secondsConsumedOnline;
		this.secondsConsumedOffline = 0;
	}

	public void setSecondsConsumedOffline(int secondsConsumedOffline) {
		this.secondsConsumedOffline = secondsConsumedOffline;
		this.secondsConsumedOnline = 0;
	}

	public int getOfflinePeriodSeconds() {
		return offlinePeriodSeconds;
	}

	public int getOnlinePeriodSeconds() {
		return onlinePeriodSeconds;
	}

	public boolean isLive() {
		return this.live;
	}
}
