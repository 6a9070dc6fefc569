package aldevo.android.wicisandroid.remote;

import aldevo.android.wicisandroid.remote.model.TokenResult;

/**
 * Connection for one device, set by device id and mac. A listener reports each transmission.
 */
public interface AldevoConnection {
    void setTransmittingListener(AldevoConnectionListener listener);
    void setDevice(String deviceId, String mac);
    void addVariable(String variableKey, Object value);
    void resetDevice();
    TokenResult getTokenResult();
}
