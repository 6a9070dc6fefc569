package aldevo.android.wicisandroid.local.satphones.thuraya;

/**
 * Receives the Thuraya device's reports: signal and battery levels, the connection state and
 * errors. Each constant's ordinal is the digit the device sends for it.
 */
public interface ThurayaConnectionListener {

    void onSignalLevel(Level level);

    void onBatteryLevel(Level level);

    void onConnectionLevel(ConnectionStatus status);

    void onError(String error);

    enum Level {
        ZERO, ONE, TWO, THREE, FOUR, FIVE;

        public String getDisplayName() {
            return String.valueOf(ordinal());
        }
    }

    /**
     * The digit of "+CGCONNECT:N" is the ordinal.
     */
    enum ConnectionStatus {
        NO_CONNECTION, SUSPEND, CALLING, RESUME, CONNECTED
    }
}
