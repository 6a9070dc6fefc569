/*
 * Callback that receives each reading as a device id, variable tag and value.
 */
package aldevo.android.wicisandroid.local;

public interface LocalDataListener {
    void onData(String deviceId, String variable, Object data);
}
