/*
 * Callback pair marking the start and end of each device transmission.
 */
package aldevo.android.wicisandroid.remote;

public interface AldevoConnectionListener {
    void onTransmissionStarted();
    void onTransmissionEnded();
}
