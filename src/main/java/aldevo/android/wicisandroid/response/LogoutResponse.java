package aldevo.android.wicisandroid.response;

/**
 * Reply to the log-out call: the server's message.
 */
public class LogoutResponse {

    String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
