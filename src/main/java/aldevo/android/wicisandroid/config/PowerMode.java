/*
 * Holds sync timing as offline and online periods in seconds, plus mutable inReach flags and a
 * sent-packet counter. The constructor is private, so instances come only from of or copy.
 * Equality and hashing look only at the two periods, so rates that differ only in their flags or
 * packet count compare equal, while copy carries all five fields.
 */
package aldevo.android.wicisandroid.config;

import trikita.log.Log;

public class PowerMode {

    private int offlinePeriodSeconds;
    private int onlinePeriodSeconds;
    private boolean inReachMode = false;
    private int dataPacketsSent = 0;
    private boolean inReachPaused = false;

    private PowerMode() {
    }

    public static PowerMode of(int offline, int online) {
        PowerMode ret = new PowerMode();
        ret.offlinePeriodSeconds = offline;
        ret.onlinePeriodSeconds = online;
        return ret;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PowerMode that = (PowerMode) o;

        // inReachMode, inReachPaused and dataPacketsSent are not compared.
        if (offlinePeriodSeconds != that.offlinePeriodSeconds) return false;
        if (onlinePeriodSeconds != that.onlinePeriodSeconds) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = offlinePeriodSeconds;
        // For example, of(0, 3600) hashes to 31 * 0 + 3600 = 3600.
        result = 31 * result + onlinePeriodSeconds;
        return result;
    }

    /**
     * Logs the new state before storing it.
     */
    public void setInReachPaused(boolean mode) {
        if(mode == false)
            Log.d("PowerMode", "Setting in ReachPaused off");
        else
            Log.d("PowerMode", "Setting in ReachPaused on");
        this.inReachPaused = mode;
    }

    public boolean getInReachPaused() { return this.inReachPaused; }

    public void setInReachMode(boolean mode) {
        this.inReachMode = mode;
    }

    public boolean getInReachMode() { return this.inReachMode; }

    public int getOfflinePeriodSeconds() {
        return offlinePeriodSeconds;
    }

    public int getOnlinePeriodSeconds() {
        return onlinePeriodSeconds;
    }

    /**
     * There is no upper bound; the count grows until clearDataPacketsSentCount resets it.
     */
    public void incrementDataPacketsSent() {
        this.dataPacketsSent++;
    }

    public void clearDataPacketsSentCount() {
        this.dataPacketsSent = 0;
    }

    public int getDataPacketsSent() {
        return this.dataPacketsSent;
    }

    /**
     * Unlike equals, the copy keeps the flags and the counter; after that, the copy and the
     * original change independently.
     */
    public PowerMode copy() {
        PowerMode ret = new PowerMode();
        ret.offlinePeriodSeconds = this.offlinePeriodSeconds;
        ret.onlinePeriodSeconds = this.onlinePeriodSeconds;
        ret.inReachMode = this.inReachMode;
        ret.inReachPaused = this.inReachPaused;
        ret.dataPacketsSent = this.dataPacketsSent;
        return ret;
    }
}
