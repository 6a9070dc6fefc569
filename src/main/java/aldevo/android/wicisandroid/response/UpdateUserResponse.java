package aldevo.android.wicisandroid.response;

/**
 * Reply to the user update call: the server's message.
 */
public class UpdateUserResponse {

    String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
