/*
 * Shows the user's messages in a RecyclerView, fed from MessagesApi both by the fragment's own
 * fetch and by responses pushed from NotificationHandler's state-change handler. onCreate builds
 * an empty adapter and makes the fragment that handler's listener. onViewCreated wires up the list
 * and calls loadMessages, which first replays the cached last response and then fetches fresh
 * messages off the main thread. Every response ends in onMessagesChanged, which swaps the
 * adapter's contents on the UI thread and scrolls to the last entry. The fragment is registered on
 * the event bus between onResume and onPause.
 */
package aldevo.android.wicisandroid;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.sangcomz.fishbun.ItemDecoration.DividerItemDecoration;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import aldevo.android.wicisandroid.webapi.MessagesApi;

@Singleton
public class MessagesFragment extends BaseFragment implements NotificationHandler.OnMessagesChanged {
    private RecyclerView recyclerView;
    private LinearLayoutManager mLayoutManager;
    private MessagesAdapter mAdapter;

    @Inject
    private EventBus eventBus;

    @Inject
    private volatile MessagesApi messagesApi;

    @Inject
    private NotificationHandler.MessageStateChangeHandler stateChangeHandler;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The adapter is created before setListener, so a pushed response already has a list to
        // fill.
        mAdapter = new MessagesAdapter(new ArrayList<MessagesApi.Message>());
        stateChangeHandler.setListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * A fromUi value of true means the user is looking at the list. After a successful fetch, the
     * messages notification is cancelled through the event bus and the messages are marked read.
     * Any failure, including a Throwable from send(), is only printed, and the list keeps whatever
     * was shown before.
     */
    private void loadMessages(final boolean fromUi){
        displayLatest();
        AsyncTask<Void, Void, Void> myTask = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... unused) {
                try {

                    if (messagesApi != null) {
                        // Runs on the AsyncTask worker thread, so the network request stays off
                        // the UI thread. The guid comes from the hosting activity.
                        MessagesApi.ListMessagesResponse response = messagesApi.newListMessagesRequest(mActivity.guid).send();
                        onMessagesChanged(response);
                        if(fromUi){
                            eventBus.post(new NotificationCancelEvent(NotificationHandler.MESSAGES_NOTIFICATION_ID));
                            messagesApi.setMessagesRead();
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return null;
            }
        };
        // From Honeycomb on, plain execute() runs AsyncTasks one at a time. The thread-pool
        // executor lets this fetch run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            myTask.execute((Void[]) null);
        }
    }

    /**
     * Shows the cached response at once, so the list isn't empty while the request runs. Nothing
     * changes if no response has been cached yet.
     */
    private void displayLatest(){
        if(messagesApi.getLastResponse() != null){
            onMessagesChanged(messagesApi.getLastResponse());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.messages_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initComponents();
        loadMessages(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    private void initComponents() {
        mActivity.toolbar_header.setTitleTextColor(getResources().getColor(android.R.color.white));
        mActivity.toolbar_header.setTitle("Messages");
        recyclerView = (RecyclerView) getView().findViewById(R.id.messages_recycler_view);
        mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        // Lays the list out from the bottom, so the last item sits against the bottom edge,
        // matching the scroll to the last position in onMessagesChanged.
        mLayoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL_LIST));

    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the register call in onResume, because Guava's EventBus rejects
        // unregistering an object that isn't registered.
        eventBus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        eventBus.register(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onMessagesChanged(final MessagesApi.ListMessagesResponse response) {
        // Posted to the UI thread because callers include the AsyncTask worker and whatever thread
        // runs the state-change handler.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.messages.clear();
                mAdapter.messages.addAll(response.messages);
                mAdapter.notifyDataSetChanged();
                // Scrolls only when there are at least two items. With one item the position is 0
                // and no scroll happens; with five items it scrolls to index 4.
                int position = mAdapter.getItemCount() - 1;
                if(position > 0) {
                    recyclerView.smoothScrollToPosition(position);
                }
            }
        });
    }

    public static class MessageViewHolder extends RecyclerView.ViewHolder{
        private final TextView date;
        private final TextView from;
        private final TextView message;

        public MessageViewHolder(View view) {
            super(view);
            date =  (TextView)view.findViewById(R.id.message_date);
            from =  (TextView)view.findViewById(R.id.message_from);
            message =  (TextView)view.findViewById(R.id.message);
        }
    }

    public static class MessagesAdapter extends RecyclerView.Adapter<MessageViewHolder> {

        /**
         * This list is public and is replaced in place by onMessagesChanged. Changes must happen
         * on the UI thread and be followed by notifyDataSetChanged.
         */
        public List<MessagesApi.Message> messages;
        public MessagesAdapter(List<MessagesApi.Message> messages){
            this.messages = messages;
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.message_row, parent, false);
            return new MessageViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position) {
            MessagesApi.Message message = messages.get(position);
            holder.from.setText(message.username);
            holder.message.setText(message.message);
            // The created field is read as a UTC timestamp with milliseconds, then shown in the
            // device's default zone as a short weekday plus hours and minutes. If parsing fails,
            // date stays null and the date field is blanked.
            DateFormat createdFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            createdFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = null;
            try {
                date = createdFormat.parse(message.created);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E HH:mm");
            holder.date.setText(date != null ? simpleDateFormat.format(date) : "");
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }
}
