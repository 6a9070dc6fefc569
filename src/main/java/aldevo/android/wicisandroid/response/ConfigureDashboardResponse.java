package aldevo.android.wicisandroid.response;

/**
 * Reply to the dashboard configuration call: the server's message.
 */
public class ConfigureDashboardResponse {

    String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
