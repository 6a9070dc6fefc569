/*
 * Event carrying only the explanation text that publishState posts when offline, snoozing or
 * without a network.
 */
package aldevo.android.wicisandroid.remote;

public class DisconnectedEvent {

    public String explanation;

    public DisconnectedEvent(String explanation) {

        this.explanation = explanation;
    }

    public String getModeExplanation() {

        return explanation;
    }
}
