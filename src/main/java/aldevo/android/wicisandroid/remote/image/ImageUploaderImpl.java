/*
 * Uploads an image file to the server in fixed-size chunks, one HTTP request per call to poll. The
 * first successful poll POSTs to create the upload and stores the returned imageId. Later polls
 * PUT the part at currentPart, and only a "Success" message moves currentPart forward, so a failed
 * part is resent on the next poll. Every outcome is reported to the ProgressListener, which must
 * be set with setListener before the first poll. CHUNK_SIZE is static, so a chunk size given to
 * one instance applies to all of them.
 */
package aldevo.android.wicisandroid.remote.image;

import android.net.http.AndroidHttpClient;

import com.google.common.io.ByteStreams;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

import trikita.log.Log;

import aldevo.android.wicisandroid.HttpClientWrapper;
import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.remote.RemotePortProvider;
import aldevo.android.wicisandroid.util.CommonMethods;
import aldevo.android.wicisandroid.util.MyPreferences;

public class ImageUploaderImpl implements ImageUploader {

    private static final String TAG = ImageUploaderImpl.class.getSimpleName();
    /**
     * Defaults to 10240 bytes. A positive constructor argument or setChunkSize changes it for
     * every instance at once, while each instance's totalParts keeps the value it already
     * computed.
     */
    private static int CHUNK_SIZE = 10 * 1024;
    private final File file;
    private final RemotePortProvider remotePortProvider;
    private final String guid;
    private final Gson gson;
    private ProgressListener listener;
    private HttpRequestBase currentRequest;
    private String imageId;
    private int currentPart;
    private int totalParts;
    private int pollCount;
    private int errors;

    public ImageUploaderImpl(Gson gson, RemotePortProvider remotePortProvider, File file, String guid, int chunkSize) {
        this.gson = gson;
        this.file = file;
        if(chunkSize>0)
        {
            CHUNK_SIZE = chunkSize;
        }
        // Rounds up. A 15294-byte file with 10240-byte chunks divides to 1, then the remainder
        // 5054 adds a second part; an empty file gives 0 parts.
        totalParts = (int) file.length() / CHUNK_SIZE;
        if (file.length() % CHUNK_SIZE != 0) {
            totalParts++;
        }
        this.remotePortProvider = remotePortProvider;
        this.guid = guid;
    }

    void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Recomputes totalParts the same way as the constructor; a chunk size of 0 throws
     * ArithmeticException from the division.
     */
    @Override
    public void setChunkSize(int chunkSize) {
        CHUNK_SIZE = chunkSize;
        totalParts = (int) file.length() / CHUNK_SIZE;
        if (file.length() % CHUNK_SIZE != 0) {
            totalParts++;
        }
    }

    @Override
    public int getPollCount() {
        return pollCount;
    }

    @Override
    public File getImageFile() {
        return file;
    }

    /**
     * Runs on the calling thread and blocks it for the whole request, plus one second after a
     * connection failure. imageId stays null until initialize succeeds, so a failed start is
     * retried by the next poll.
     */
    @Override
    public void poll() {
        pollCount++;
        listener.onPartProgress(this, currentPart, totalParts);
        HttpClient client = HttpClientWrapper.getClient();
        if (imageId == null) {
            initialize(client);
        } else {
            uploadChunk(client);
        }
    }

    /**
     * Only aborts the request in flight and changes no state, so a later poll sends a new request.
     */
    @Override
    public void cancel() {
        if (currentRequest != null) {
            currentRequest.abort();
        }
    }

    @Override
    public int getTotalParts() {
        return totalParts;
    }

    /**
     * Synchronized to pair with the block that advances currentPart, so a reader on another thread
     * sees the new value.
     */
    @Override
    public synchronized int getCurrentPart() {
        return currentPart;
    }

    @Override
    public int getErrorCount() {
        return errors;
    }

    private void uploadChunk(HttpClient client) {
        // The part index is zero-based, e.g. ".../image/<imageId>/0/2?sessionId=..." for the first
        // of two parts. The 240000 ms (four-minute) connection timeout is set on the client's
        // params.
        String url = remotePortProvider.getApiUrl("data/" + guid + "/image/" + imageId + "/" + currentPart + "/" + totalParts + "?sessionId=" + MyPreferences.getPref(AldevoApplication.getContext(), "session_id"));
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 240000);

        currentRequest = new HttpPut(url);
        AndroidHttpClient.modifyRequestToAcceptGzipResponse(currentRequest);
        currentRequest.setHeader("ContentType", "application/octet-stream");
        HttpResponse response;

        try {
            // A part that cannot be read counts as an error below, like a failed send.
            ((HttpPut) currentRequest).setEntity(new ByteArrayEntity(readCurrentPart()));
            response = client.execute(currentRequest);
            Map<String, Object> map = gson.fromJson(new String(ByteStreams.toByteArray(AndroidHttpClient.getUngzippedContent(response.getEntity()))), Map.class);
            // Any other reply, including one with no message, leaves currentPart unchanged and
            // counts an error, so the same bytes go again next time.
            if (map.containsKey("message") && map.get("message").equals("Success")) {
                synchronized (this) {
                    currentPart++;
                    listener.onPartProgress(this, currentPart, totalParts);
                }
                // With parts counted from 0, reaching totalParts means the last part was accepted;
                // e.g. after part 1 of 2 succeeds, currentPart is 2.
                if (currentPart >= totalParts) {
                    listener.onComplete(this);
                }
            } else {
                errors++;
                listener.onPartProgress(this, currentPart, totalParts);
            }
        }
        catch (HttpHostConnectException ex)
        {
            // A refused connection waits one second before returning, so a polling loop does not
            // retry at once.
            errors++;
            CommonMethods.showToast("Image upload chunk exception("+errors+") "+ex.getMessage());
            Log.e("Failed to upload part it should try it again", ex);
            listener.onPartProgress(this, currentPart, totalParts);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }


        } catch (Throwable e) {
            // Every other failure, such as malformed JSON in the reply, is counted the same way
            // but without the pause.
            Log.e("Failed to upload part it should try it again", e);
            errors++;
            CommonMethods.showToast("Image upload chunk2 exception("+errors+") "+e.getMessage());
            Log.e("Failure", e);
            listener.onPartProgress(this, currentPart, totalParts);

        }
    }

    private byte[] readCurrentPart() throws IOException {
        byte[] ret = new byte[CHUNK_SIZE];
        // The file is reopened for each part, so no stream is kept open between polls.
        try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
            // The offset is part index times chunk size. For example, part 2 with 10240-byte
            // chunks starts at 20480.
            // The last part carries only the bytes left, e.g. 5054 of a 15294-byte picture.
            inputStream.skip(currentPart * CHUNK_SIZE);
            // ByteStreams.read fills the buffer until it holds CHUNK_SIZE bytes or the file ends,
            // and returns the count; copyOf trims the array to that count.
            ret = Arrays.copyOf(ret, ByteStreams.read(inputStream, ret, 0, CHUNK_SIZE));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return ret;
    }

    private void initialize(HttpClient client) {
        // Creates the upload with an empty POST to "data/<guid>/image?sessionId=..."; the reply
        // must be JSON holding "imageId".
        String url = remotePortProvider.getApiUrl("data/" + guid + "/image?sessionId=" + MyPreferences.getPref(AldevoApplication.getContext(), "session_id"));
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 240000);
        InputStream ungzippedContent;

        currentRequest = new HttpPost(url);
        AndroidHttpClient.modifyRequestToAcceptGzipResponse(currentRequest);
        HttpResponse response;

        try {
            response = client.execute(currentRequest);
            ungzippedContent = AndroidHttpClient.getUngzippedContent(response.getEntity());
            byte[] data = ByteStreams.toByteArray(ungzippedContent);
            String resultStr = new String(data);
            // getString throws JSONException when the key is absent, and the Throwable branch
            // below counts that as an error.
            String imgId = new JSONObject(resultStr).getString("imageId");
            if (imgId == null || imgId.isEmpty()) {
                errors++;
                listener.onPartProgress(this, 0, totalParts);
            } else {
                // Setting imageId switches later polls to uploadChunk; onStarted fires only on
                // this path.
                imageId = imgId;
                listener.onStarted(this);
                listener.onPartProgress(this, 0, totalParts);
            }

        }
        catch (HttpHostConnectException ex)
        {
            errors++;
            CommonMethods.showToast("Image upload init exception("+errors+") "+ex.getMessage());
            Log.e("Failure", ex);
            listener.onPartProgress(this, 0, totalParts);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            } catch (Throwable e) {
            errors++;
            CommonMethods.showToast("Image upload init2 exception("+errors+") "+e.getMessage());
            Log.e("Failure", e);
            listener.onPartProgress(this, 0, totalParts);
        }
    }
}
