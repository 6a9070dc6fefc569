package aldevo.android.wicisandroid.response;

/**
 * The server's plain reply: only its message.
 */
public class SimpleResponse {

    String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
