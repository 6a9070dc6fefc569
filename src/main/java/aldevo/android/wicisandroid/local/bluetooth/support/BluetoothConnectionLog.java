/*
 * Keeps one device's connection history as an ordered list of phase records, where each new record
 * closes the one before it.
 */
package aldevo.android.wicisandroid.local.bluetooth.support;

import java.util.ArrayList;
import java.util.List;

public class BluetoothConnectionLog {

    private String deviceId;

    private List<BluetoothConnectionLogRecord> records = new ArrayList<>();

    public void record(BluetoothConnectionPhase phase, String reason) {
        if (!records.isEmpty()) {
            closePrevious();
        }
        BluetoothConnectionLogRecord record = new BluetoothConnectionLogRecord(phase, reason);
        records.add(record);
    }

    private void closePrevious() {
        records.get(records.size() - 1).completed();
    }

    public List<BluetoothConnectionLogRecord> getLast(int size) {
        // With five records and a size of 3 this returns a view of entries 2 to 4; with two
        // records it returns the whole list itself.
        return records.size() < size ? records : records.subList(records.size() - size, records.size());
    }
}
