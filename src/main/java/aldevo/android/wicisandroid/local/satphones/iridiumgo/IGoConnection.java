/*
 * Keeps a socket to the device for line commands and tracks its signal, internet and call status
 * through the API client. initialize starts a reader thread that opens the socket, releases the
 * `initialized` latch and repeats doReceiveMessageLoop, which passes each chunk read to
 * onResponsePayload and from there to the listener. connectSatellite waits up to 5 seconds on that
 * latch before writing, and reset swaps in a fresh latch so later callers wait for the next
 * connection. The API methods run their calls in background tasks and store results in volatile
 * fields that the getters read from any thread. spoofSatConnection overrides those values, and the
 * combined poll leaves them alone while it is set.
 */
package aldevo.android.wicisandroid.local.satphones.iridiumgo;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.common.io.ByteProcessor;
import com.google.common.io.ByteStreams;
import com.mt.mtframework.MtThread;
import com.mt.mtframework.VoidFunction;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import trikita.log.Log;

import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.response.IridiumConnectResponse;
import aldevo.android.wicisandroid.response.IridiumDisconnectResponse;
import aldevo.android.wicisandroid.response.IridiumGetSignal;
import aldevo.android.wicisandroid.response.IridiumGetStatusResponse;
import aldevo.android.wicisandroid.response.IridiumGetVersionResponse;
import aldevo.android.wicisandroid.webapi.IridiumApi;

public class IGoConnection {
    private static final String TAG = "IGoConnection";
    /**
     * Passed as the second argument to SatPhoneAddresses.host by the reader, with PORT passed the
     * same way to SatPhoneAddresses.port.
     */
    public static final String ADDRESS = "192.168.0.1";
    public static final int PORT = 194;
    private static final String INITIALIZE = "AT+CBST=71,0,1\r\n";
    private static final String CONNECT = "at+satphone=";
    private static final String DISCONNECT = "ath0\r\n";
    /**
     * Counted down once by the reader thread after the socket connects; reset replaces it, so
     * isInitialised and new waiters only see connections made after the last reset.
     */
    CountDownLatch initialized = new CountDownLatch(1);
    /**
     * Assigned on the reader thread and read by send and shutDownNow on callers' threads; null
     * until the first initialize.
     */
    Socket socket;
    private Thread readerThread;
    private IGoConnectionListener listener;
    /**
     * Every API call in this class goes through this field, which this class never assigns itself.
     */
    @Inject
    private IridiumApi iridiumApi;
    /**
     * Written by background tasks and read from other threads, hence volatile; -1 after a poll
     * that got no status reply.
     */
    private volatile int signalStrength;
    /**
     * 0 means no connection, as the combined poll and disconnectFromInternet treat it.
     */
    private volatile int internetStatus;
    private volatile String callStatus = "idle";
    /**
     * While true, a failed combined poll leaves the tracked values as they are.
     */
    private volatile boolean spoofing = false;

    /**
     * Shared by the single-call methods: each background function stores its reply here and its UI
     * function reads it back, so with overlapping calls of one kind the last writer wins.
     */
    IridiumConnectResponse connectResponse;
    IridiumDisconnectResponse disconnectResponse;
    IridiumGetVersionResponse versionResponse;
    IridiumGetStatusResponse statusResponse;
    IridiumGetSignal signalResponse;

    public IGoConnection() {
        Log.d("iGo initialized");
    }

    public int signalStrength(){
        return this.signalStrength;
    }
    public int internetStatus(){
        return this.internetStatus;
    }
    public String callStatus(){
        return this.callStatus;
    }
    /**
     * Delegates to the API client; this class keeps no query state of its own.
     */
    public boolean isQueryInProgress(){
        return iridiumApi.isQueryInProgress();
    }
    /**
     * Reports a live link (status 4, "connected") without contacting the device; a successful
     * status poll still overwrites internetStatus, and getStatus also overwrites callStatus.
     */
    public void spoofSatConnection(){
        this.internetStatus = 4;
        this.callStatus = "connected";
        this.spoofing = true;
    }
    /**
     * Restores the no-connection values and lets a failed combined poll clear state again;
     * signalStrength is left unchanged.
     */
    public void endSpoofConnection(){
        this.internetStatus = 0;
        this.callStatus = "idle";
        this.spoofing = false;
    }
    /**
     * Blocks the caller up to 5 seconds; on timeout the listener gets onError and nothing is
     * written. Example: phoneType "x" sends "at+satphone=x\r\n".
     */
    public void connectSatellite(String phoneType){
        if(waitUntilInitialised()){
            this.send(CONNECT+phoneType+"\r\n");
        }
    }
    /**
     * Only the internet session is ended; no line command goes to the socket.
     */
    public void disconnectSatellite(){
        disconnectFromInternet();
    }

    /**
     * afterInitialize runs on the reader thread right after the socket connects, and not at all if
     * connecting fails.
     */
    public void initialize(Runnable afterInitialize) {
        // One reader thread at a time; a failed connect ends it, so a later call can try again.
        if (readerThread == null || !readerThread.isAlive()) {
            // Each new reader carries this call's callback; a callback passed while a reader is
            // alive is not run.
            readerThread = new Thread(new IGoConnectionRunnable(this, afterInitialize));
            readerThread.start();
        }
    }

    /**
     * False again after reset until the next successful connect.
     */
    public boolean isInitialised() {
        return initialized.getCount() == 0;
    }

    public void setListener(IGoConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * reset runs before the close so the reader's read failure finds the socket closed and skips
     * its own reset and close; disconnectFromInternet only queues a background request and does
     * not wait for it.
     */
    public void shutDownNow() {
        disconnectSatellite();
        reset();
        // Closing the socket ends the reader.
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to close the socket", e);
        }
    }

    /**
     * Leaves the socket alone; a thread already waiting on the old latch keeps waiting on that
     * one.
     */
    final void reset() {
        initialized = new CountDownLatch(1);
    }

    /**
     * One pass of the receive loop. Without a socket it just waits 100 ms. ResponseProcessor
     * returns false, so readBytes handles a single chunk per pass. The end of the stream or a failed
     * read means the link is lost: the socket is closed, which ends the reader, and reset, so the
     * next initialize opens a new one.
     */
    final void doReceiveMessageLoop(ResponseProcessor processor) {
        if (socket == null ) {
            sleep(100);
        } else {
            try {
                // Cleared before each read so a pass that brought no bytes can be told apart from
                // one that delivered a chunk.
                processor.received = false;
                // readBytes hands chunks from the socket's stream to processBytes and returns once
                // that returns false or the stream ends; the value it returns is ignored.
                ByteStreams.readBytes(socket.getInputStream(), processor);
                if (!processor.received) {
                    // End of stream is turned into an IOException so it takes the same
                    // close-and-reset path as a read error.
                    throw new EOFException();
                }
            } catch (IOException e) {
                // If shutDownNow already closed the socket, the failure is expected and the reset
                // and close are skipped.
                if (!socket.isClosed()) {
                    reset();
                    try {
                        socket.close();
                    } catch (IOException closing) {
                        Log.e(TAG, "Failed to close the socket", closing);
                    }
                }
                return;
            }
            // read blocks until bytes arrive, so this pause only spaces out handled chunks.
            sleep(100);
        }
    }

    /**
     * An interrupt is printed and swallowed without restoring the interrupt flag, so the caller's
     * loop keeps going.
     */
    private void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes with the platform default charset, and a write failure is only logged. Callers need
     * a socket in place; connectSatellite gets this by waiting on the latch first.
     */
    private void send(String s) {
        try {
            OutputStream os = socket.getOutputStream();
            os.write(s.getBytes());
            os.flush();
        } catch (IOException ex) {
            Log.e(TAG, "Failed to write to stream", ex);
        }
    }

    /**
     * Returns true only when the latch is released within 5 seconds; a timeout also reports to the
     * listener, while an interrupt returns false without a report.
     */
    private boolean waitUntilInitialised() {
        boolean ret = false;
        Log.i(TAG, "Waiting for satellite connection to be initialized");
        try {
            if (!initialized.await(5, TimeUnit.SECONDS)) {
                if (listener != null) {
                    listener.onError("ERROR:Taking too long to initialise connection(iGo)");
                }
            }else{
                ret = true;
            }
        } catch (InterruptedException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Runs on the reader thread for each chunk; only text starting with "OK" or "ERROR: " (with
     * the space) reaches the listener. Example: "OK\r\n" calls onOk, while "ERROR\r\n" is only
     * logged.
     */
    private void onResponsePayload(String response) {
        if (response != null) {
            Log.i(TAG, response);
            if (response.startsWith("OK")) {
                Log.i(TAG, "Connected");
                if (listener != null) {
                    listener.onOk();
                }
            } else if (response.startsWith("ERROR: ")) {
                Log.i(TAG, "ERROR");
                if (listener != null) {
                    listener.onError(response);
                }
            }
        }
    }



    public void connectToInternet(){
        connectToInternet(false);
    }
    /**
     * Without forced, no request is sent while the last polled signalStrength is below 3. Example:
     * a reading of 2 leaves connectResponse null, and the UI step shows the low-signal toast
     * unless smart network mode is on.
     */
    public void connectToInternet(final boolean forced) {
        final AtomicReference<IridiumApi.IridiumApiException> exception = new AtomicReference<IridiumApi.IridiumApiException>();

        VoidFunction threadFunction = new VoidFunction() {
            @Override
            public void Function() {
                if(signalStrength < 3 && !(forced)){
                    connectResponse = null;
                }else {
                    try {
                        iridiumApi.testParsing();
                        connectResponse = iridiumApi.connect("guest", "guest");
                    } catch (IridiumApi.IridiumApiException ex) {
                        exception.set(ex);
                        connectResponse = null;
                    }
                }
            }
        };

        VoidFunction uiFunction = new VoidFunction() {
            @Override
            public void Function() {
                if (connectResponse != null) {
                    Log.d("Iridium Go:Connect sent successfully");
                }else if (signalStrength < 3 && signalStrength >= 0){
                    if(!smartNetworkMode()) {
                        Toast.makeText(AldevoApplication.getContext(), "Signal strength( " + signalStrength + ") is too low for internet", Toast.LENGTH_LONG).show();
                    }
                    Log.d("Iridium Go:Signal too low");
                } else {
                    Log.d( "Iridium Go:Connect to internet command failed");
                }
            }

            private void handleError(IridiumApi.IridiumApiException e) {
                Toast.makeText(AldevoApplication.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                Log.d("Iridium Go: Connection exception" + e.getMessage());
            }
        };

        // executeOnExecutor exists only from API 11 on, so older platforms fall back to execute;
        // the other methods make the same choice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new MtThread().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, threadFunction, uiFunction);
        } else {
            new MtThread().execute(threadFunction, uiFunction);
        }
    }

    /**
     * True only when both preferences are set to true; each reads as false when absent.
     */
    public boolean smartNetworkMode(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AldevoApplication.getContext());
        boolean smartMode = sharedPreferences.getBoolean("smart_mode", false);
        boolean activeMode = sharedPreferences.getBoolean("network_switch", false);
        if(smartMode && activeMode){
            return true;
        }else{
            return false;
        }
    }

    /**
     * The check uses the last polled or spoofed internetStatus, so no request is made while that
     * value is 0.
     */
    public void disconnectFromInternet() {
        if(internetStatus == 0){
            Log.d("Internet status (" + internetStatus + ") Already disconnected on disconnect attempt");
            return;
        }
        final AtomicReference<IridiumApi.IridiumApiException> exception = new AtomicReference<IridiumApi.IridiumApiException>();

        VoidFunction threadFunction = new VoidFunction() {
            @Override
            public void Function() {
                try {
                    iridiumApi.testParsing();
                    disconnectResponse = iridiumApi.disconnect("guest","guest");
                } catch (IridiumApi.IridiumApiException ex) {
                    exception.set(ex);
                    disconnectResponse = null;
                }
            }
        };

        VoidFunction uiFunction = new VoidFunction() {
            @Override
            public void Function() {
                if(disconnectResponse != null){
                    Log.d("Iridium Go:Disconnect sent successfully");
                }
            }
            private void handleError(IridiumApi.IridiumApiException e) {
                Toast.makeText(AldevoApplication.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new MtThread().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, threadFunction, uiFunction);
        } else {
            new MtThread().execute(threadFunction, uiFunction);
        }
    }

    /**
     * signalStrength changes only when a reply arrives, so a failed call keeps the previous
     * reading. A value that is not an integer makes parseInt throw NumberFormatException, which is
     * not caught here.
     */
    public void getSignalStrength() {
        final AtomicReference<IridiumApi.IridiumApiException> exception = new AtomicReference<IridiumApi.IridiumApiException>();

        VoidFunction threadFunction = new VoidFunction() {
            @Override
            public void Function() {
                try {
                    signalResponse = iridiumApi.getSignal("guest","guest");
                } catch (IridiumApi.IridiumApiException ex) {
                    exception.set(ex);
                    signalResponse = null;
                }
                if(signalResponse != null) {
                    signalStrength = Integer.parseInt(signalResponse.getSignalStrength());
                }
            }
        };

        VoidFunction uiFunction = new VoidFunction() {
            @Override
            public void Function() {
                if(signalResponse != null){
                    Log.d("Signal = " + signalResponse.getSignalStrength() + " Iridium Registration:" + signalResponse.getStatusValueOf("Iridium registration"));
                }
            }

            private void handleError(IridiumApi.IridiumApiException e) {
                Toast.makeText(AldevoApplication.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new MtThread().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, threadFunction, uiFunction);
        } else {
            new MtThread().execute(threadFunction, uiFunction);
        }
    }

    /**
     * Sets internetStatus and callStatus together, and only when the reply carries an internet
     * status; it ignores spoofing and so replaces spoofed values.
     */
    public void getStatus() {
        final AtomicReference<IridiumApi.IridiumApiException> exception = new AtomicReference<IridiumApi.IridiumApiException>();

        VoidFunction threadFunction = new VoidFunction() {
            @Override
            public void Function() {
                try {
                    statusResponse = iridiumApi.getStatus("guest","guest");
                } catch (IridiumApi.IridiumApiException ex) {
                    exception.set(ex);
                    statusResponse = null;
                }
                if(statusResponse != null) {
                    if(statusResponse.getInternetConnectionStatus() != null) {
                        internetStatus = Integer.parseInt(statusResponse.getInternetConnectionStatus());
                        callStatus = statusResponse.getStatusValueOf("Call status");
                    }else{
                        Log.d("Internet connection status is null?");
                    }
                }
            }
        };

        VoidFunction uiFunction = new VoidFunction() {
            @Override
            public void Function() {
                if(statusResponse != null){
                    Log.d("Status = " + statusResponse.getInternetConnectionStatus());
                }
            }
            private void handleError(IridiumApi.IridiumApiException e) {
                Toast.makeText(AldevoApplication.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new MtThread().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, threadFunction, uiFunction);
        } else {
            new MtThread().execute(threadFunction, uiFunction);
        }
    }

    /**
     * Runs status and then signal in one background task instead of two separate ones.
     */
    public void getStatusAndSignalStrength() {
        StatusAndSignalStrengthAsyncTask statusAndSignalStrengthAsyncTask = new StatusAndSignalStrengthAsyncTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            statusAndSignalStrengthAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            statusAndSignalStrengthAsyncTask.execute();
        }
    }
    /**
     * Signal is requested only when the status call returned a reply; no reply counts as an
     * unreachable device. Unlike getStatus, it never updates callStatus from a reply.
     */
    private class StatusAndSignalStrengthAsyncTask extends AsyncTask<Void, Void, Void> {
        final AtomicReference<IridiumApi.IridiumApiException> exception = new AtomicReference<IridiumApi.IridiumApiException>();
        // Each poll keeps its own replies, so a poll running beside it cannot null them in use.
        IridiumGetStatusResponse statusResponse;
        IridiumGetSignal signalResponse;
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                statusResponse = iridiumApi.getStatus("guest", "guest");
            } catch (IridiumApi.IridiumApiException ex) {
                exception.set(ex);
                statusResponse = null;
            }
            if (statusResponse != null) {
                if (statusResponse.getInternetConnectionStatus() != null) {
                    internetStatus = Integer.parseInt(statusResponse.getInternetConnectionStatus());
                } else {
                    Log.d("Internet connection status is null?");
                }
                try {
                    signalResponse = iridiumApi.getSignal("guest", "guest");
                } catch (IridiumApi.IridiumApiException ex) {
                    exception.set(ex);
                    signalResponse = null;
                }
                if (signalResponse != null) {
                    signalStrength = Integer.parseInt(signalResponse.getSignalStrength());
                }
            } else {
                // Device unreachable: reset state unless a connection is being spoofed
                if (!spoofing){
                    signalResponse = null;
                    // Example: with spoofing off, a poll that gets no status reply leaves signal
                    // -1, internet 0 and call "idle".
                    signalStrength = -1;
                    internetStatus = 0;//No connection
                    callStatus = "idle";
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void results) {
            if (statusResponse != null) {
                Log.d("Status = " + statusResponse.getInternetConnectionStatus());
            }
            if (signalResponse != null) {
                Log.d("Signal = " + signalResponse.getSignalStrength() + " Iridium Registration:" + signalResponse.getStatusValueOf("Iridium registration"));
            }

        }
    }
    /**
     * Returning false from processBytes makes readBytes stop after one chunk; getResult's null is
     * never used.
     */
    class ResponseProcessor implements ByteProcessor<String> {
        /** Set by each read that brought bytes; a read at the end of the stream brings none. */
        boolean received;

        @Override
        public boolean processBytes(byte[] buf, int off, int len) throws IOException {
            // Any delivered chunk counts, even one that the text checks in onResponsePayload
            // ignore.
            received = true;
            String response = new String(Arrays.copyOfRange(buf, off, len));
            onResponsePayload(response);
            return false;
        }

        @Override
        public String getResult() {
            return null;
        }
    }
}
