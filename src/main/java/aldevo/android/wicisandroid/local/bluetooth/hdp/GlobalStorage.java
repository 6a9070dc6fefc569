/*
 * Keeps one process-wide map of named objects, reached through getInstance; set stores, get reads
 * and del removes, and every caller sees the same entries.
 */
package aldevo.android.wicisandroid.local.bluetooth.hdp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide key/value store shared by the health-device parts.
 */
public class GlobalStorage {
    private static final GlobalStorage INSTANCE = new GlobalStorage();

    private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    public static GlobalStorage getInstance() {
        return INSTANCE;
    }

    /**
     * A null value removes the key.
     */
    public void set(String key, Object value) {
        // ConcurrentHashMap throws on a null value, so a null is turned into a removal instead.
        if (value == null) {
            values.remove(key);
            return;
        }
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void del(String key) {
        values.remove(key);
    }
}
