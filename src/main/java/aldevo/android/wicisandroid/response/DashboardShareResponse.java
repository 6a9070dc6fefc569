package aldevo.android.wicisandroid.response;

/**
 * Reply to the dashboard share call: the server's message (no member is read).
 */
public class DashboardShareResponse {

    String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
