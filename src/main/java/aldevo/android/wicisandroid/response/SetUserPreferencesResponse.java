package aldevo.android.wicisandroid.response;

/**
 * Reply to the user preferences call: the server's message.
 */
public class SetUserPreferencesResponse {

    String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
