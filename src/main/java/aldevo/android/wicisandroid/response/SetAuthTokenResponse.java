package aldevo.android.wicisandroid.response;

/**
 * Reply to the social auth token call: the server's message.
 */
public class SetAuthTokenResponse {

    String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
