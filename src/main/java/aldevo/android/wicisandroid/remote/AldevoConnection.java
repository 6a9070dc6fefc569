package aldevo.android.wicisandroid.remote;

import aldevo.android.wicisandroid.remote.model.TokenResult;

/**
 * Connection for one device, set by guid and API key. A listener reports each transmission.
 */
public interface AldevoConnection {
    void setTransmittingListener(AldevoConnectionListener listener);
    void setDevice(String guid, String apiKey);
    void addVariable(String variableKey, Object value);
    void resetDevice();
    aldevo.android.wicisandroid.remote.model.TokenResult getTokenResult();
}
