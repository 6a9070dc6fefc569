package aldevo.android.wicisandroid.remote;

/**
 * A notification the server sent with a reply: title and text. The title "MESSAGES" carries the
 * newest chat message id as its text.
 */
public class NotificationEvent {
    private final String title;
    private final String text;

    public NotificationEvent(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
