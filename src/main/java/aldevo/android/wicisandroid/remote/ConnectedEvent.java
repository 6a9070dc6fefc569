/*
 * Event posted by publishState when the app counts as connected; getModeExplanation appends " - N
 * online" only when the connection count is positive.
 */
package aldevo.android.wicisandroid.remote;

public class ConnectedEvent {

    public String explanation = "";
    private int connections;

    public ConnectedEvent(String explanation, int connections) {

        this.explanation = explanation;
        this.connections = connections;
    }

    public String getModeExplanation() {

        if (connections > 0) return explanation + " - " + ((connections) + " online");

        return explanation;
    }
}
