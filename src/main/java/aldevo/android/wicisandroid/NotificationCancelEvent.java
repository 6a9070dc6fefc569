/*
 * Carries the id of a notification that NotificationHandler cancels when this event is posted on
 * the event bus.
 */
package aldevo.android.wicisandroid;

/**
 * Cancel a notification
 */
public class NotificationCancelEvent {
    private int notificationId;

    public NotificationCancelEvent(int notificationId){

        this.notificationId = notificationId;
    }

    public int getNotificationId(){
        return notificationId;
    }
}
