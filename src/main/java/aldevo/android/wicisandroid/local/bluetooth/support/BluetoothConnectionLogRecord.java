/*
 * Holds one phase entry: the phase and its reason, when it began, and when it ended.
 */
package aldevo.android.wicisandroid.local.bluetooth.support;

import java.util.Date;

public class BluetoothConnectionLogRecord {

    private final Date startedAt;
    private Date finishedAt;
    private final BluetoothConnectionPhase phase;
    private final String reason;

    public BluetoothConnectionLogRecord(BluetoothConnectionPhase phase, String reason) {
        this.startedAt = new Date();
        this.phase = phase;
        this.reason = reason;
    }

    /**
     * Called by the log when the next record arrives; until then getFinishedAt returns null,
     * marking the entry as still in progress.
     */
    public void completed() {
        finishedAt = new Date();
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public Date getFinishedAt() {
        return finishedAt;
    }

    public BluetoothConnectionPhase getPhase() {
        return phase;
    }

    public String getReason() {
        return reason;
    }

    
}
