/*
 * Listens on the shared event bus and turns each NotificationEvent into a system notification, but
 * only when notifications are on and the stored login flag reads "YES". Events titled "MESSAGES"
 * carry a message id. If that id is newer than the last one read, MessageStateChangeHandler
 * reloads the message list and pushes it to its listener, and only a successful reload raises the
 * fixed messages notification. All other events reuse notification id 1 and skip repeats of the
 * same text. NotificationCancelEvent removes a notification, and NotificationsOnEvent switches
 * notifications on or off.
 */
package aldevo.android.wicisandroid;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.logging.Logger;

import roboguice.service.RoboService;

import trikita.log.Log;

import aldevo.android.wicisandroid.config.NotificationsOnEvent;
import aldevo.android.wicisandroid.remote.NotificationEvent;
import aldevo.android.wicisandroid.remote.AldevoConnection;
import aldevo.android.wicisandroid.util.MyPreferences;
import aldevo.android.wicisandroid.webapi.MessagesApi;


@Singleton
public class NotificationHandler extends RoboService
{
    public static final int MESSAGES_NOTIFICATION_ID = 2;

    @Inject
    private NotificationManager notificationManager;

    @Inject
    private Application application;
    /**
     * Starts true; only onConfigure changes it.
     */
    private boolean showNotifications = true;

    @Inject
    private Logger log;

    /**
     * Holds the last text shown per notification id, used to drop duplicates.
     */
    private Map<Integer, String> lastMessages = Maps.newHashMap();

    private final EventBus eventBus;

    @Inject
    MessageStateChangeHandler messageStateChange;

    @Inject
    public NotificationHandler(EventBus eventBus) {
        // Registered in the constructor, so the singleton receives events as soon as Guice builds
        // it.
        eventBus.register(this);
        this.eventBus = eventBus;
    }

    @Subscribe
    public void onNotification(NotificationEvent event) {
        if (!showNotifications) {
            return;
        }
        if(!"YES".equals(MyPreferences.getPref(application, "is_user_logged_in"))){
            return;
        }
        if(event.getTitle().equals("MESSAGES")){
            handleMessagesSyncEvent(event);
        }else{
            handleNormalNotificationEvent(event);
        }
    }

    @Subscribe
    public void onNotificationCancel(NotificationCancelEvent cancelEvent){
        notificationManager.cancel(cancelEvent.getNotificationId());
    }

    private void handleNormalNotificationEvent(NotificationEvent event){
        int messageType = 1;
        String lastMessage = lastMessages.get(messageType);
        // If two events in a row have the same text, the second is dropped. A different text
        // replaces the shown notification, because id 1 is reused.
        if (lastMessage == null || !lastMessage.equals(event.getText())) {
            Notification notification = newNotification(event);

            lastMessages.put(messageType, event.getText());
            notificationManager.notify(messageType, notification);
        }
    }

    private void handleMessagesSyncEvent(NotificationEvent event){

        // The event text must be a decimal message id; Integer.valueOf throws on anything else.
        Integer currentMessageId = Integer.valueOf(event.getText());
        Integer lastMessageId = messageStateChange.messagesApi.getLastReadMessageId();
        //If the UI is updated then don't bother. The user knows.
        if(lastMessageId < currentMessageId){
            boolean reload = messageStateChange.triggerUpdate(currentMessageId);
            //If we were able to establish connection and get the messages then show this notification.
            if(reload){
                NotificationEvent notificationEvent = new NotificationEvent("New Messages", "You have new messages in your room");
                Notification notification = newNotification(notificationEvent);
                notificationManager.notify(MESSAGES_NOTIFICATION_ID, notification);
            }
        }
    }

    private Notification newNotification(NotificationEvent event) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(application)
            .setContentText(event.getText())
            .setContentTitle(event.getTitle())
            .setSmallIcon(R.mipmap.ic_launcher);
        // The accent color and large icon are set only on Lollipop and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            builder.setColor(application.getResources().getColor(R.color.orange));
            builder.setLargeIcon(BitmapFactory.decodeResource(application.getResources(),R.mipmap.ic_launcher));
        }
        return builder.build();
    }

    @Subscribe
    public void onConfigure(NotificationsOnEvent event) {
        showNotifications = event.isOn();
        // Cleared so the first event after a toggle is not dropped as a duplicate of an earlier
        // one.
        lastMessages.clear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can't be bound.
        return null;
    }

    interface OnMessagesChanged{
        void onMessagesChanged(MessagesApi.ListMessagesResponse response);
    }

    @Singleton
    public static class MessageStateChangeHandler{
        @Inject
        private AldevoConnection connection;

        @Inject
        private MessagesApi messagesApi;

        /**
         * Volatile because it is set from the fragment on the UI thread and read on whichever
         * thread posts the event.
         */
        private volatile OnMessagesChanged listener;

        /**
         * Records the id as the latest message before fetching. A MessagesApiException returns
         * false without calling the listener; other exceptions propagate to the caller.
         */
        public boolean triggerUpdate(Integer currentMessageId){
            boolean success = true;
            try {
                messagesApi.setLatestMessage(currentMessageId);
                String guid = connection.getTokenResult().getGuid();
                MessagesApi.ListMessagesResponse response = messagesApi.newListMessagesRequest(guid).send();
                Log.i("NOTIFICATION_HANDLER",response.toString());
                if(listener != null){
                    //A valid listener was found so raise the event.
                    listener.onMessagesChanged(response);
                }
            } catch (MessagesApi.MessagesApiException e){
                success = false;
            }
            return success;
        }

        /**
         * Only one listener is kept; a later call replaces the earlier one.
         */
        void setListener(OnMessagesChanged messagesChanged){
            this.listener = messagesChanged;
        }
    }
}
