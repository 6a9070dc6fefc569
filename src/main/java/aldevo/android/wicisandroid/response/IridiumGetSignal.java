package aldevo.android.wicisandroid.response;

/**
 * The "statusOutput" of a getStatus reply for the "iridium" option group.
 */
public class IridiumGetSignal extends IridiumGetStatusResponse {

    public String getSignalStrength() {
        return getStatusValueOf("Iridium signal strength");
    }
}
