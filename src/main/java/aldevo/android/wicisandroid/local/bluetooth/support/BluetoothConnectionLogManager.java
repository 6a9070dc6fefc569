/*
 * Collects connection logs per device address and pushes each change to registered listeners.
 * State updates come in through onDeviceStateChanged, which skips a phase equal to the last one
 * seen for that address, or through onDeviceStateChangedLogAll, which records every call. Both
 * create the log on first use, append a record and then notify. refreshLog only re-sends the
 * current log, creating an empty one for an unknown address.
 */
package aldevo.android.wicisandroid.local.bluetooth.support;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

@Singleton
public class BluetoothConnectionLogManager {

    /**
     * Keyed by device address; an entry is never removed.
     */
    private Map<String, BluetoothConnectionLog> connectionsLog = new ConcurrentHashMap<>();

    /**
     * A copy-on-write list lets a listener remove itself while notifyListeners is iterating.
     */
    private List<BluetoothConnectionManagerListener> listeners = new CopyOnWriteArrayList<BluetoothConnectionManagerListener>();

    private Map<String, BluetoothConnectionPhase> lastPhase = Maps.newHashMap();

    /**
     * Adds rather than replaces, so several listeners can be registered at once; the same listener
     * added twice is notified twice.
     */
    public void setListener(BluetoothConnectionManagerListener listener) {
        listeners.add(listener);
    }

    /**
     * For a screen that goes away, so that it is no longer kept or notified.
     */
    public void removeListener(BluetoothConnectionManagerListener listener) {
        listeners.remove(listener);
    }

    public void onDeviceStateChanged(String address, BluetoothConnectionPhase phase, String reason) {
        try {
            // With no entry yet, get returns null, so the first phase for an address is always
            // recorded.
            if (phase != lastPhase.get(address)) {
                BluetoothConnectionLog log = connectionsLog.get(address);
                if (log == null) {
                    log = new BluetoothConnectionLog();
                    connectionsLog.put(address, log);
                }
                lastPhase.put(address, phase);
                log.record(phase, reason);
                notifyListeners(address, log);
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    public void onDeviceStateChangedLogAll(String address, BluetoothConnectionPhase phase, String reason) {
        try {
            BluetoothConnectionLog log = connectionsLog.get(address);
            if (log == null) {
                log = new BluetoothConnectionLog();
                connectionsLog.put(address, log);
            }
            lastPhase.put(address, phase);
            log.record(phase, reason);
            notifyListeners(address, log);
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    public void refreshLog(String address) {
        try{
            BluetoothConnectionLog log = connectionsLog.get(address);
            if (log == null) {
                log = new BluetoothConnectionLog();
                connectionsLog.put(address, log);
            }
            notifyListeners(address, log);
        }catch (Exception e){
            e.getLocalizedMessage();
        }
    }

    private void notifyListeners(String deviceId, BluetoothConnectionLog log) {
        for (BluetoothConnectionManagerListener l : listeners) {
            l.onLogChanged(deviceId, log);
        }

    }

    public interface BluetoothConnectionManagerListener {
        void onLogChanged(String deviceId, BluetoothConnectionLog log);
    }

}
