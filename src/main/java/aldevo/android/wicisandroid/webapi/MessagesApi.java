/*
 * Fetches and posts chat messages for a conversation identified by a guid, and keeps one merged
 * message list in memory. That list is also persisted to local storage under "messages.json", so
 * it outlives the process. newListMessagesRequest derives the "since" id from the cached list. Its
 * send either answers from the cache, when the newest cached id matches the id given to
 * setLatestMessage, or issues a GET and merges the parsed messages into the cache.
 * SendMessageRequest posts a message and uses the returned id to advance the latest and last-read
 * ids. Both paths share sendOrThrow and readBodyOrThrow, which add session and JSON headers and
 * turn transport errors and non-200 statuses into MessagesApiException.
 */
package aldevo.android.wicisandroid.webapi;

import android.net.http.AndroidHttpClient;

import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteStreams;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

import aldevo.android.wicisandroid.HttpClientWrapper;
import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.remote.RemotePortProvider;
import aldevo.android.wicisandroid.storage.LocalStorage;
import aldevo.android.wicisandroid.util.MyPreferences;

@Singleton
public class MessagesApi {

    public static final String TAG = "MESSAGES_API";

    /**
     * The constructor sets 60-second connect and read timeouts on the params of the client
     * HttpClientWrapper returns.
     */
    private AndroidHttpClient httpClient;

    @Inject
    private Gson gson;

    @Inject
    private RemotePortProvider remotePort;
    /**
     * The single merged conversation cache: null until loaded or fetched, and reset to null when a
     * list request starts from zero; volatile so readers outside the lock see the newest
     * reference.
     */
    private volatile ListMessagesResponse lastResponse;
    /**
     * Id of the newest message known to exist, set from outside through setLatestMessage; 0 means
     * none has been announced yet.
     */
    private int latestMessage;
    /**
     * Held by ListMessagesRequest.send so only one fetch-and-merge runs at a time.
     */
    private Object lock = new Object();
    private LocalStorage localStorage;

    /**
     * Guice calls this constructor; the persisted list is loaded right away so getLastResponse can
     * answer before any network call, while gson and remotePort are injected only after the
     * constructor returns.
     */
    @com.google.inject.Inject
    protected MessagesApi(LocalStorage localStorage) {
        httpClient = HttpClientWrapper.getClient();
        HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60 * 1000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60 * 1000);
        this.localStorage = localStorage;
        loadLastResponse();
    }

    public SendMessageRequest newSendMessageRequest(String guid) {
        return new SendMessageRequest().setGuid(guid);
    }

    /**
     * Example: cache holds guid "a" ending at id 17, so a request for "a" gets since=17; a request
     * for "b" gets since=0 and the cache is cleared so another chat's messages are not merged into
     * it.
     */
    public ListMessagesRequest newListMessagesRequest(String guid) {
        final int since = calculateSince(guid);
        if (since == 0) {
            lastResponse = null;
        }
        return new ListMessagesRequest().setSince(since).setGuid(guid);
    }

    /**
     * Example: cached ids [15,16,17] and fetched [17,18] append to [15,16,17,17,18], and
     * removeDuplicates leaves [15,16,17,18]; the result is then written to storage.
     */
    private void mergeMessagesResponse(ListMessagesRequest listMessagesRequest, ListMessagesResponse response) {
        if (lastResponse == null) {
            lastResponse = response;
        }
        else {
            lastResponse.fromCache = false;
            lastResponse.created = new Date();
            lastResponse.guid = response.guid;
            lastResponse.messages.addAll(response.messages);
            lastResponse.removeDuplicates();
        }
        storeLastResponse();
    }

    /**
     * With no cache nothing is written, so the stored file keeps its earlier contents.
     */
    private void storeLastResponse() {
        if (lastResponse != null) {
            localStorage.store("messages.json", lastResponse);
        }
    }

    private void loadLastResponse() {
        lastResponse = localStorage.load("messages.json", ListMessagesResponse.class);
    }

    /**
     * Returns the live cached object, not a copy, and marks it fromCache; the flag stays true
     * until the next merge resets it.
     */
    public ListMessagesResponse getLastResponse() {
        if (lastResponse == null) {
            return null;
        }
        else {
            lastResponse.fromCache = true;
            return lastResponse;
        }

    }

    public class ListMessagesRequest {

        int since;

        String guid;

        public ListMessagesRequest setSince(int since) {
            this.since = since;
            return this;
        }

        public ListMessagesRequest setGuid(String guid) {
            this.guid = guid;
            return this;
        }

        /**
         * Runs under the lock: answers from the cache when it already ends at latestMessage,
         * otherwise GETs chat/{guid}/messages?since={since}, merges, and returns the whole merged
         * list rather than only the new batch; a failed request throws before the cache is
         * touched.
         */
        public ListMessagesResponse send() throws MessagesApiException {
            synchronized (lock) {
                if (hasLatest()) {
                    return lastResponse;
                }
                final HttpGet http = new HttpGet(remotePort.getApiUrl("chat/"+guid+"/messages?since="+since));
                HttpResponse httpResponse = sendOrThrow(http);
                String responseBody = readBodyOrThrow(httpResponse);
                final ListMessagesResponse response = parseResponse(responseBody);
                mergeMessagesResponse(this, response);
                return lastResponse;
            }
        }

        /**
         * Example: cache ends at id 18 with latestMessage 18 gives true and no request is sent;
         * latestMessage 19 gives false and a fetch follows.
         */
        private boolean hasLatest() {
            if (lastResponse != null && !lastResponse.messages.isEmpty()) {
                final Message msg = lastResponse.messages.get(lastResponse.messages.size()-1);
                return  msg.id == latestMessage;
            }
            return false;
        }

        /**
         * Gson reads the body as a JSON array of Message via the TypeToken type; the wrapper takes
         * this request's guid and the current time.
         */
        private ListMessagesResponse parseResponse(String responseBody) {
            final ListMessagesResponse ret = new ListMessagesResponse();
            ret.guid = guid;
            ret.created = new Date();
            ret.fromCache = false;
            ret.messages = gson.fromJson(responseBody, new TypeToken<List<Message>>() {
            }.getType());
            return ret;
        }
    }

    /**
     * Gson serializes this object itself as the POST body, so its guid and message fields form the
     * JSON sent.
     */
    public class SendMessageRequest {
        public String guid;
        public String message;

        public SendMessageRequest setMessage(String message) {
            this.message = message;
            return this;
        }

        public SendMessageRequest setGuid(String guid) {
            this.guid = guid;
            return this;
        }

        /**
         * POSTs to chat/{guid}/messages and reads the new message's id from the reply;
         * parseResponse gives -1 when the reply is not the expected JSON.
         */
        public void send() throws MessagesApiException {
            final HttpPost httpPost = new HttpPost(remotePort.getApiUrl("chat/"+guid+"/messages"));
            try {
                httpPost.setEntity(new ByteArrayEntity(gson.toJson(this).getBytes("UTF8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            HttpResponse httpResponse = sendOrThrow(httpPost);
            String responseBody = readBodyOrThrow(httpResponse);
            int messageId = parseResponse(responseBody);
            // Once a notification has named the newest message, the posted one is newer still, so
            // the next list request fetches it instead of answering from the cache.
            if (latestMessage != 0 && messageId > latestMessage) {
                setLatestMessage(messageId);
            }
            ifNoneNewMarkAsRead(messageId);
        }

        /**
         * Advances last-read only if everything up to the previous id was read. Example: last read
         * 41 and new id 42 sets 42. Last read 40 leaves message 41 unread. Last read 0 never
         * changes here.
         */
        private void ifNoneNewMarkAsRead(int messageId) {
            if (getLastReadMessageId() != 0 && getLastReadMessageId() == messageId-1) {
                setLastReadMessageId(messageId);
            }
        }

        /**
         * Expects a JSON object with an integer "id"; a parse error is logged and -1 returned.
         */
        private int parseResponse(String resultStr) {
            try {
                final JSONObject jsonObject = new JSONObject(resultStr);
                return jsonObject.getInt("id");
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse json", e);
            }
            return -1;
        }

    }

    /**
     * Returns the id of the last cached message when the cache belongs to the same guid and is
     * non-empty, otherwise 0, which asks the server for the full history.
     */
    private int calculateSince(String guid) {
        if (lastResponse != null) {
            if (lastResponse.messages != null && !lastResponse.messages.isEmpty() && lastResponse.guid.equals(guid)) {
                Message last = lastResponse.messages.get(lastResponse.messages.size() - 1);
                return last.id;
            }
        }
        return 0;
    }

    public void setLatestMessage(int latestMessage) {
        this.latestMessage = latestMessage;
    }

    /**
     * Marks everything up to the announced latest id as read; while latestMessage is still 0 this
     * stores 0, which getLastReadMessageId treats as none.
     */
    public void setMessagesRead() {
        setLastReadMessageId(latestMessage);
    }

    /**
     * The id lives on the cached response, so it is persisted with it; with no cache the call does
     * nothing.
     */
    public void setLastReadMessageId(int lastReadMessageId) {
        if (lastResponse != null) {
            lastResponse.lastReadMessageId = lastReadMessageId;
            storeLastResponse();
        }
    }

    /**
     * Yields 0 when there is no cache or no stored id; going through getLastResponse also sets
     * fromCache on the cache.
     */
    public Integer getLastReadMessageId() {
        ListMessagesResponse response = getLastResponse();
        if (response == null) {
            return 0;
        }
        else {
            return response.lastReadMessageId == null ? 0 : response.lastReadMessageId;
        }
    }

    /**
     * Shape persisted in messages.json; lastReadMessageId is boxed so a stored file without it
     * loads as null.
     */
    public class ListMessagesResponse {
        public String guid;
        public List<Message> messages;
        public boolean fromCache = false;
        public Date created = new Date();
        public Integer lastReadMessageId;

        @Override
        public String toString() {
            return "ListMessagesResponse{" +
                    "guid='" + guid + '\'' +
                    ", messages=" + messages +
                    ", fromCache=" + fromCache +
                    ", created=" + created +
                    '}';
        }

        /**
         * ImmutableSet keeps first occurrences in order using Message.equals, which compares ids
         * only, so for a repeated id the earlier cached copy is kept.
         */
        public void removeDuplicates() {
            messages = new ArrayList<Message>(ImmutableSet.copyOf(messages).asList());
        }
    }

    public class Message {
        public String created;
        public String username;
        public String message;
        public int id;

        /**
         * Two messages are equal when their ids match, whatever their text or author; hashCode
         * returns the id to agree with this.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Message message = (Message) o;

            if (id != message.id) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return id;
        }

        @Override
        public String toString() {
            return "Message{" +
                    "created='" + created + '\'' +
                    ", username='" + username + '\'' +
                    ", message='" + message + '\'' +
                    ", id=" + id +
                    '}';
        }
    }

    /**
     * Adds gzip acceptance, the "session_id" preference as X-ALDEVO-SESSION and a JSON content
     * type, then executes with the shared cookie context.
     */
    private HttpResponse sendOrThrow(HttpRequestBase request) throws MessagesApiException {
        try {
            AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
            request.setHeader("X-ALDEVO-SESSION", MyPreferences.getPref(AldevoApplication.getContext(), "session_id"));
            request.setHeader(new BasicHeader("Content-Type", "application/json"));
            return httpClient.execute(request,CookieHelper.getInstance().getCookieContext());

        } catch (ClientProtocolException cpe) {
            // ClientProtocolException is a subclass of IOException, so this clause must come
            // before the IOException one to be reached.
            Log.e(TAG, "Failed to fetch data", cpe);
            throw new MessagesApiException("ClientProtocolException");
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to fetch data", ioe);
            throw new MessagesApiException("Failed to connect please try again (9)");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to fetch data", e);
            throw new MessagesApiException("Failed to connect please try again (9_1)");
        }
    }

    public class MessagesApiException extends Exception {
        public MessagesApiException(String message) {
            super(message);
        }
    }

    /**
     * The body is read and ungzipped before the status is checked, and the stream is closed by
     * try-with-resources. Bytes are decoded with the platform default charset. Only status 200
     * returns the body; 400, 403, 405 and any other status throw.
     */
    private String readBodyOrThrow(HttpResponse httpResponse) throws MessagesApiException {
        String responseBody = null;
        try (InputStream is = AndroidHttpClient.getUngzippedContent(httpResponse.getEntity())) {
            byte[] data = ByteStreams.toByteArray(is);
            responseBody = new String(data);
        } catch (IOException ex) {
            Log.e(TAG, "Failed to fetch data", ex);
            throw new MessagesApiException("Failed to connect please try again (8)");
        }
        // Empty on purpose: a 200 falls through to the return below.
        if (httpResponse.getStatusLine().getStatusCode() == 200) {

        } else if (httpResponse.getStatusLine().getStatusCode() == 400) {
            throw new MessagesApiException("exception bad request should not see");
        } else if (httpResponse.getStatusLine().getStatusCode() == 403) {
            throw new MessagesApiException("exception unauthorized");
        } else if (httpResponse.getStatusLine().getStatusCode() == 405) {
            throw new MessagesApiException("exception validation error should not see");
        } else {
            throw new MessagesApiException("Status code not expected5: " + httpResponse.getStatusLine().getStatusCode());
        }
        return responseBody;
    }


}
