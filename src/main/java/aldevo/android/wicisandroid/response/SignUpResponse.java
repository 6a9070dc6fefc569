package aldevo.android.wicisandroid.response;

/**
 * Reply to the sign-up call: the server's message.
 */
public class SignUpResponse {

    String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
