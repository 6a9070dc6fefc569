/*
 * Runs as a single background service that gathers named values for each device, sends them to a
 * remote server as batches about once a second, and keeps a session token and the server's clock
 * in step. The constructor reads this device's MAC address (falling back to ANDROID_ID), reloads
 * the last stored token and starts three repeating tasks. initialize finds the device URL with GET
 * calls, then fetches a token and the server ticks. doRequest only sends once initialized is true
 * and a token exists. Pending values sit in the data map, keyed by MAC and guarded by its own
 * monitor; a batch is cleared when taken for sending and put back if sending is abandoned.
 */
package aldevo.android.wicisandroid.remote;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.http.AndroidHttpClient;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.provider.Settings;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.io.ByteStreams;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.service.RoboService;

import trikita.log.Log;

import aldevo.android.wicisandroid.HttpClientWrapper;
import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.config.PowerMode;
import aldevo.android.wicisandroid.local.mobile.GpsDataProvider;
import aldevo.android.wicisandroid.local.satphones.thuraya.ThurayaBinding;
import aldevo.android.wicisandroid.remote.model.TokenResult;
import aldevo.android.wicisandroid.storage.LocalStorage;
import aldevo.android.wicisandroid.util.CommonMethods;
import aldevo.android.wicisandroid.util.ExitAppEvent;
import aldevo.android.wicisandroid.webapi.DNSHelper;

/**
 * Guice creates one instance, so the timers, pending data, token and flags are shared by
 * everything that injects this connection.
 */
@Singleton
public class AldevoConnectionV5 extends RoboService implements AldevoConnection {

    private final ConnectionStatusProvider connectionStatus;
    private final LocalStorage storage;
    private final DeviceUrlProvider deviceUrl;
    /**
     * The constructor's call to setTimeOut gives this client a 20 second connection timeout.
     */
    private final HttpClient client = HttpClientWrapper.getClient();
    private final EventBus eventBus;
    private final String version;
    private final TicksProvider ticks;
    private final String targetUrl;

    @Inject
    private GpsDataProvider gpsDataProvider;
    @Inject
    private RemotePortProvider remotePort;

    /**
     * deviceMac is this device's own address; mac is the address now used in URLs and as the data
     * key, and setDevice can replace it.
     */
    private String deviceMac;
    /**
     * Two threads serve the three repeating tasks below, so a task can wait for a thread while
     * another one is blocked in a network call.
     */
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);
    /**
     * One JSON object for each MAC, each holding "mac", "deviceId" and every variable added under
     * that MAC; the map is locked on itself while it is filled, drained or restored.
     */
    private final Map<String, JSONObject> data = new HashMap<String, JSONObject>();
    /**
     * Stops runs of initialize from the sender task, the 20 second task and handleRequestResponse
     * from overlapping.
     */
    private final Object initializeLock = new Object();
    private String currentDeviceId;
    private String mac;
    private TokenResult token;
    /**
     * Set only after a token has been fetched or reused. doRequest sends nothing while it is
     * false, and a failed response read sets it back to false.
     */
    private boolean initialized = false;
    /**
     * Wall-clock milliseconds of the last success; initialize returns early within
     * attemptReconnectTime of it, and setting it to 0 forces the next initialize to run.
     */
    private long lastSuccessfulPost = 0;
    /**
     * True while forcePost runs, which can include retries, so the one-second sender skips its
     * turn instead of starting a second post.
     */
    private volatile boolean requestInFlight = false;
    private volatile AldevoConnectionListener transmittingListener;
    private MessagePacker messagePacker;
   private String TAG = "WicisConnectionV5";
    /**
     * Counts consecutive send failures in forcePost; a successful post or the cutoff resets it.
     */
    private int  errorCount = 0;
    private int bumpTick = 0;

    /**
     * The token is loaded and handed to the packer before the timers start, because their first
     * runs come one second later and doRequest reads that token. The wifiManager and connectivity
     * arguments are not stored.
     */
    @Inject
    public AldevoConnectionV5(MessagePacker messagePacker, EventBus eventBus, TicksProvider ticks,
                             @Named("TARGET_URL") String targetUrl, @Named("API_VERSION") String version,
                             WifiManager wifiManager, LocalStorage storage,
                             ConnectivityManager connectivity, DeviceUrlProvider deviceUrl, ConnectionStatusProvider connectionStatusProvider, ThurayaBinding binding) {

        // Registering lets onAppExit receive ExitAppEvent from the bus.
        eventBus.register(this);

        connectionStatus = connectionStatusProvider;
        this.storage = storage;
        this.deviceUrl = deviceUrl;
        this.eventBus = eventBus;
        this.messagePacker = messagePacker;
        this.version = version;
        this.ticks = ticks;

        deviceMac = getMacAddress();
        System.out.println("mac >>> " + deviceMac);
        mac = deviceMac;

        this.targetUrl = targetUrl;

        // A stored token lets initialize go on sending with it when a new token cannot be fetched.
        token = storage.loadLastConnectionInfo();
        this.messagePacker.setToken(token);

        setTimeOut();
        startTimers(binding);
        resetDevice();
    }

    /**
     * Takes the first interface whose name contains "wlan", or failing that "eth", and formats its
     * hardware address as upper-case hex pairs joined by colons. ANDROID_ID is returned instead
     * when no interface matches, when the address is null, when it equals one of two fixed values
     * checked below, or when any exception occurs.
     */
    public static String getMacAddress() {
        try {

            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            NetworkInterface macInterface = null;
            for (NetworkInterface nif : all) {

                if (nif.getName().toLowerCase().indexOf("wlan") >= 0) {

                    System.out.println("mac find wlan0 >>> " );
                    macInterface = nif;
                    break;
                }
            }
            if (macInterface == null)
                for (NetworkInterface nif : all ) {

                    if (nif.getName().toLowerCase().indexOf("eth") >= 0) {

                        System.out.println("mac find eth0 >>> ");
                        macInterface = nif;
                        break;
                    }
                }
            if (macInterface != null) {

                byte[] macBytes = macInterface.getHardwareAddress();
                if (macBytes == null) {

                    Log.d("getMac returns NULL! - return Secure.ANDROID_ID");
                    return Settings.Secure.getString(AldevoApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                }

                StringBuilder macText = new StringBuilder();
                for (byte b : macBytes) {
                    // & binds before |, so byte 0x0A becomes 0xFF0A, giving "ff0a" and then "0a";
                    // byte -1 becomes 0xFFFF, giving "ff". Each byte therefore always yields
                    // exactly two hex digits.
                    macText.append(Integer.toHexString(b & 0xFF | 0xFF00).substring(2) + ":");

                }

                // Removes the trailing colon; an empty address array leaves an empty string, and
                // that is what gets returned.
                if (macText.length() > 0) {
                    macText.deleteCharAt(macText.length() - 1);
                }
                // This check and the next one compare against fixed addresses, and ANDROID_ID is
                // returned in their place.
                if ("02:00:00:44:55:66".equalsIgnoreCase(macText.toString())) {

                    return Settings.Secure.getString(AldevoApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                }
                if ( macText.toString().toUpperCase().equalsIgnoreCase("02:00:00:00:00:00") ) {

                    Log.d("getMac returns bogus default ANDROID MAC! - return Secure.ANDROID_ID");
                    return Settings.Secure.getString(AldevoApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                }

                Log.d("getMac returns a good MAC:" + macText.toString().toUpperCase());
                return macText.toString().toUpperCase();
            }

        } catch (Exception ex) {
            Log.d("getMac got an exception! - return Secure.ANDROID_ID", ex);
        }
        return Settings.Secure.getString(AldevoApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Each task catches Throwable because scheduleAtFixedRate cancels all further runs of a task
     * once it throws.
     */
    private void startTimers(final ThurayaBinding binding) {
        timer.scheduleAtFixedRate(new Runnable() {
            Integer tick = 0;

            @Override
            public void run() {
                try {
                    // While in live mode and not yet initialized, initialize is tried every
                    // second; its own time check still limits how often it reaches the network.
                    if (connectionStatus.getPowerModeManager().isLiveMode() && !initialized) {
                        initialize();
                    }
                    if (!requestInFlight) {
                        // && binds before ||, so a post is made when the satellite binding is
                        // ready, or when smart network mode is on and a network is connected.
                        if (binding.isReadyToSend() || connectionStatus.smartNetworkMode() && connectionStatus.isConnectedToNetwork()) {
                            doRequest();
                        }

                        tick++;
                        if (tick % 5 == 0) {
                        }
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "Problem dispatching request 1", e);
                }
            }
        }, 1, 1, TimeUnit.SECONDS);

        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    connectionStatus.bump();
                    // The post-increment tests the old value, so bumpIridium runs on the first
                    // tick and then on every fifth (bumpTick 0, 5, 10, ...).
                    if ( (bumpTick++ % 5) == 0 ) {
                        connectionStatus.bumpIridium();
                    }

                } catch (Throwable e) {
                    Log.e(TAG, "Problem dispatching request - bump 2", e);
                }
            }
        }, 1, 1, TimeUnit.SECONDS);

        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every 20 seconds initialize is called even when already initialized; it
                    // returns early if a post succeeded within attemptReconnectTime.
                    if (binding.isReadyToSend() || connectionStatus.smartNetworkMode() && connectionStatus.isConnectedToNetwork()) {
                        initialize();
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "Problem dispatching request - 3 ", e);
                }

            }
        }, 1, 20, TimeUnit.SECONDS);
    }

    private void setTimeOut() {
        // Only the connection timeout is set; no socket read timeout is set here.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 20000);
    }

    @Subscribe
    protected void onAppExit(ExitAppEvent event) {
        timer.shutdownNow();
        stopSelf();
    }

    /**
     * Steps, in order, under initializeLock: time check, network check, MAC refresh, device URL
     * lookup (up to five GETs), token fetch, then clock sync from the returned ticks.
     */
    private void initialize() {
        String url;

        synchronized (initializeLock) {
            // For example, with attemptReconnectTime 60000 and the last success 30 s ago, this
            // returns at once; zeroing lastSuccessfulPost makes it pass.
            if (lastSuccessfulPost>System.currentTimeMillis() - connectionStatus.attemptReconnectTime()) {
                return;
            }
            // Cleared before the network checks, so even when one of them returns, doRequest stops
            // sending until a token is obtained again.
            initialized = false;
            if (!connectionStatus.isConnectedToNetwork() || !connectionStatus.canSendDataNow()) {
                return;
            }

            DNSHelper.skipNameResolution(connectionStatus.getIGoMode());

            // If mac currently holds the ANDROID_ID fallback, reading the hardware address is
            // tried again.
            if ( mac.indexOf(Settings.Secure.getString(AldevoApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID))>=0 ) {

                deviceMac = getMacAddress();
                mac = deviceMac;

                System.out.println("Connection is recovered. Get mac >>> " + deviceMac);
            }

            int count = 0;
            // Stops as soon as a device URL is set. After the fifth attempt, ++count reaches 5 and
            // the method returns even if that attempt succeeded, so the token fetch waits for the
            // next call. Attempts after the first are spaced 100 ms apart.
            while (deviceUrl.isNotSet()) {
                if (count > 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                url = targetUrl.replace("{PORT}", remotePort.getPort() + "") + "?mac=" + mac;
                String base = get(DNSHelper.getInstance().getIpForUrl(url));
                if (base != null) {
                    // A base ending in ".com/device/" with port 8443 and version "v5" becomes
                    // ".com:8443/device/v5".
                    deviceUrl.setDeviceUrl(base.replace(".com/device/", ".com:" + remotePort.getPort() + "/device/") + version);
                }
                if (++count > 4) {
                    return;
                }
            }

            // The round trip is timed so that half of it can be added to the server ticks as
            // latency.
            long start = ticks.noneAdjustedTime();
            url = deviceUrl.getDeviceUrl() + "/token?mac=" + mac + "&deviceId=android";

            String resultStr = get(DNSHelper.getInstance().getIpForUrl(url));

            // A null result means the GET failed. The stored token is reused, pending values are
            // dropped, and the success time is set, so retries wait for attemptReconnectTime.
            if (resultStr == null) {
                Log.i(TAG, "unable to fetch token going to try to reuse the last one");
                if (token != null) {
                    Log.i(TAG, "Using previous token: " + token);
                    initialized = true;
                    clearRequestData();
                    lastSuccessfulPost = System.currentTimeMillis();
                }
                return;
            }

            try {
                // An empty body returns with initialized still false.
                if (resultStr.isEmpty()) return;
                JSONObject resultObj = new JSONObject(resultStr);

                if (resultObj.has("error")) {
                    handleError(resultObj.getString("error"));
                    return;
                }

                long end = ticks.noneAdjustedTime();
                // A reply missing "token" or "guid" throws JSONException here, which is logged and
                // leaves initialized false.
                token = new TokenResult(resultObj.getString("token"), resultObj.getString("guid"));
                Log.i(TAG, "Connected as: " + token);

                storage.storeConnectionInfo(token);
                messagePacker.setToken(token);

                long ticks = resultObj.getLong("ticks");
                // For example, start 1000 and end 1400 give latency 200, so the clock is set to
                // the server ticks plus 200.
                feedTicks(ticks, (end - start) / 2);

                initialized = true;
                // Pending values are dropped, so the first batch under the new token starts empty.
                clearRequestData();
                lastSuccessfulPost = System.currentTimeMillis();
            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse response", e);
            }
            return;
        }
    }

    @Override
    public TokenResult getTokenResult() {
        return token;
    }

    @Override
    public synchronized void setDevice(String deviceId, String mac) {
        this.currentDeviceId = deviceId;
        this.mac = mac;
    }

    @Override
    public synchronized void resetDevice() {
        setDevice("android", deviceMac);
    }

    @Override
    public void addVariable(String name, Object value) {
        synchronized (data) {
            JSONObject deviceData = data.get(mac);
            try {
                if (deviceData == null) {
                    deviceData = new JSONObject();
                    deviceData.put("mac", mac);
                    deviceData.put("deviceId", currentDeviceId);
                    data.put(mac, deviceData);
                }
                deviceData.put(name, value);
            } catch (JSONException e) {
                Log.i(TAG, "Failed to add data", e);
            }
        }
    }

    /**
     * Returns the body decoded with the platform default charset, whatever the status code, so an
     * error page comes back as text; any failure returns null.
     */
    private String get(String url) {
        try {
            Log.i(TAG, "Calling GET url: " + url);
            HttpGet get = new HttpGet(url);
            // Adds an Accept-Encoding gzip header; getUngzippedContent below unpacks the body only
            // when the response is gzip-encoded.
            AndroidHttpClient.modifyRequestToAcceptGzipResponse(get);
            HttpResponse response = client.execute(get);
            byte[] data = ByteStreams.toByteArray(AndroidHttpClient.getUngzippedContent(response.getEntity()));
            String s = new String(data);
            Log.i(TAG, "Get result: " + s);
            return s;
        } catch (Throwable e) {
            Log.e(TAG, "Failed get call to url: " + url, e);
        }
        return null;
    }

    private void feedTicks(long ticks, long latency) {
        long serverTime = ticks + latency;
        this.ticks.initTicks(serverTime);
    }

    /**
     * doRequest calls this inside synchronized(data).
     */
    private void clearRequestData() {
        data.clear();
    }

    /**
     * Puts a batch that was not sent back into the pending data, under the values added since, so
     * the next post carries it.
     */
    private void restoreRequestData(JSONObject request) {
        synchronized (data) {
            try {
                JSONArray batch = request.getJSONArray("data");
                for (int i = 0; i < batch.length(); i++) {
                    JSONObject deviceData = batch.getJSONObject(i);
                    // put returns the entry added for this MAC since the batch was taken, and its
                    // keys are copied over the older batch values. For example, speed=5 in the
                    // batch and speed=7 added since gives speed=7. Entries without "mac" go under
                    // the null key.
                    JSONObject newer = data.put(deviceData.optString("mac", null), deviceData);
                    Iterator<String> keys = newer == null ? Collections.<String>emptyIterator() : newer.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        deviceData.put(key, newer.get(key));
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to keep unsent data", e);
            }
        }
    }

    /**
     * Returns true whenever initialized, even if nothing was sent; the scheduler ignores the
     * result. A batch is posted every time this runs, even with an empty data array, so each post
     * also carries the current tick.
     */
    private boolean doRequest() {
        if (initialized) {
            String url = deviceUrl.getDeviceUrl() + "/record";
            if (getTokenResult() == null) {
                return true;
            }

            JSONObject request;
            synchronized (data) {
                request = buildRequestBody();
                // Checked after building and before clearing, so values stay pending when sending
                // is not allowed.
                if (!initialized || !connectionStatus.canSendDataNow()) {
                    return true;
                }
                clearRequestData();
            }
            try {
                requestInFlight = true;
                // Blocks this timer thread until the batch is sent or canSendDataNow turns false.
                forcePost(url, request);
            } finally {
                requestInFlight = false;
            }
            return true;
        }
        return false;
    }

    /**
     * Posts one batch, handles the reply, and counts IO failures and error replies toward the
     * live-mode cutoff.
     */
    private void forcePost(String url, JSONObject request) {
        boolean sent = false;

        boolean first = true;
        // Retries until sent, with no attempt limit; the loop ends early only when
        // canSendDataNow() turns false, and the batch then goes back to the pending data. Every
        // attempt after the first is followed by a 500 ms pause.
        do {
            long start = ticks.noneAdjustedTime();
            if (!connectionStatus.canSendDataNow()) {
                Log.w(TAG, "Was supposed to send data but can't right now");
                restoreRequestData(request);
                return;
            }
            Log.i(TAG, "Executing doRequest: " + start + " url: " + url);
            try {
                // Paired with onTransmissionEnded in the finally block, so the transmitting flag
                // is reset even when an exception is thrown.
                onTransmissionStarted();

                HttpPost post = new HttpPost(DNSHelper.getInstance().getIpForUrl(url));

                try {
                    // If encoding fails, sent is set so the loop ends after this attempt instead
                    // of retrying a batch that cannot be encoded.
                    byte[] data = convertToRequestBody(post, request);
                    AbstractHttpEntity entity = getCompressedEntity(data);
                    post.setEntity(entity);
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Error building request", e);
                    sent = true;
                } catch (JSONException e) {
                    Log.e(TAG, "Error building request", e);
                    sent = true;
                }

                HttpResponse response = client.execute(post);

                // The body is read before the status check, so ticks, notifications and the
                // re-initialize handling still apply to error replies.
                handleRequestResponse(start, response);
                // An error status such as 500 means the server did not take the batch.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    throw new IOException("Server answered " + response.getStatusLine());
                }

                notifyOnDataSent(request);
                errorCount = 0;
                sent = true;
                Log.d(TAG, "Sending Data");
            } catch (IOException e) {
                Log.e(TAG, "Error sending request", e);
                ++errorCount;
                // After 11 consecutive failures in inReach mode, live mode is switched off, and
                // canSendDataNow() can then end the loop. The counter restarts either way.
                if ( errorCount > 10) {

                    if ( connectionStatus.getPowerModeManager().getPowerMode().getInReachMode() ) {
                        connectionStatus.getPowerModeManager().setLiveMode(false);
                    }
                    errorCount = 0;
                }
            } finally {
                onTransmissionEnded();
            }
            if (!first) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            first = false;
        } while (sent == false);

    }

    /**
     * isJsonMode is always false here, so the body is MessagePack with a matching Content-Type;
     * the JSON branch would send indented text in the default charset.
     */
    private byte[] convertToRequestBody(HttpPost post, JSONObject request) throws JSONException {
        if (isJsonMode()) {
            return request.toString(1).getBytes();
        }
        else {
            post.setHeader("Content-Type", "message/pack");
            return messagePacker.convertToMessagePackBody(request);
        }
    }

    /**
     * Bodies under 200 bytes are sent as is; a 150-byte body goes uncompressed, a 200-byte one is
     * gzipped. close() writes the gzip trailer before the bytes are read.
     */
    public static AbstractHttpEntity getCompressedEntity(byte[] data) throws IOException {
        AbstractHttpEntity entity;
        if (data.length < 200) {
            entity = new ByteArrayEntity(data);
        } else {
            ByteArrayOutputStream arr = new ByteArrayOutputStream();
            OutputStream zipper = new GZIPOutputStream(arr);
            zipper.write(data);
            zipper.close();
            entity = new ByteArrayEntity(arr.toByteArray());
            entity.setContentEncoding("gzip");
        }
        return entity;
    }

    /**
     * Updates the packer and the sent counters. When the first entry has "text", it is treated as
     * a user post, so the command is marked completed and its first ten characters are logged. In
     * inReach mode a non-empty batch can end live mode.
     */
    private void notifyOnDataSent(JSONObject request) {
        try {
            messagePacker.onDataSent();
            JSONArray data = request.getJSONArray("data");
            connectionStatus.onDataSent(data.length());

            PowerMode powerMode = connectionStatus.getPowerModeManager().getPowerMode();
            powerMode.incrementDataPacketsSent();
            if (data.length()!=0) {
                Log.d(TAG, "Packet sent:" + data.toString() );
            }

            if ( data.length() != 0 && data.getJSONObject(0).has("text") ) {

                if ( powerMode.getInReachMode() ) {
                    powerMode.setInReachPaused(false);
                }
                CommonMethods.showToast("Post sent.");

                String message = data.getJSONObject(0).getString("text");
                CommonMethods.markCommandCompleted();
                // For example, "Hello world!" (12 characters) is logged as "Post sent: Hello
                // worl...".
                if (message.length()> 10) {
                    CommonMethods.logTransaction("Post sent: " + message.substring(0, 10) + "...");
                }
                else {
                    CommonMethods.logTransaction("Post sent: " + message.substring(0, message.length()));
                }
            }

            if (powerMode.getInReachMode()) {

                // Requiring data.length() != 0 keeps empty tick-only posts from ending the online
                // period; live mode stays on while a long send is in progress or
                // waitForOnlineToExpire returns true.
                if ( powerMode.getDataPacketsSent()>=1 && powerMode.getInReachPaused() == false && data.length() != 0) {
                    if (!connectionStatus.getLongSendInProgress() && !connectionStatus.getPowerModeManager().waitForOnlineToExpire()) {
                        connectionStatus.getPowerModeManager().setLiveMode(false);
                    }
                    Log.d(TAG, "inReachMode on and " + powerMode.getDataPacketsSent() + " packets have been sent. Returning to offline modeJson:" + data.length() + ":" + data.toString());
                    powerMode.clearDataPacketsSentCount();
                }
                else {
                    if ( data.length() > 0 ) {
                        Log.d(TAG, "inReachMode on and " + powerMode.getDataPacketsSent() + " packets have been sent. Json:" + data.length() + ":" +  data.toString());
                    }
                    else {
                        Log.d(TAG, "inReachMode on and " + powerMode.getDataPacketsSent() + " packets have been sent. Json: - tick no data packet");
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Should never happen because it's valid right?");
        }
    }


    /**
     * Resets the transmitting flag on the status provider, then tells the listener, if one is set.
     */
    private void onTransmissionEnded() {
        connectionStatus.setTransmitting(false);
        if (transmittingListener != null) {
            transmittingListener.onTransmissionEnded();
        }

    }

    private void onTransmissionStarted() {
        connectionStatus.setTransmitting(true);
        if (transmittingListener != null) {
            transmittingListener.onTransmissionStarted();
        }
    }

    /**
     * A 200 reply updates lastSuccessfulPost. A body that is not JSON triggers an immediate
     * re-initialize. A read error, or JSON without "ticks", clears initialized, so doRequest stops
     * until initialize runs again.
     */
    private void handleRequestResponse(long start, HttpResponse response) {
        Log.i(TAG, "response for doRequest: " + start);

        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            lastSuccessfulPost = System.currentTimeMillis();
        }
        try {
            byte[] data = ByteStreams.toByteArray(AndroidHttpClient.getUngzippedContent(response.getEntity()));
            String resultBody = new String(data);
            JSONObject reply;
            try {
                reply = new JSONObject(resultBody);
            } catch (JSONException ex) {
                lastSuccessfulPost = 0;
                // Zeroing first makes the time check in initialize pass, so the device URL and
                // token are requested again right away.
                initialize();
                Log.w(TAG, "Expected json but got: " + resultBody, ex);
                return;
            }

            if (reply.has("notifications")) {
                handleNotifications(reply.getJSONArray("notifications"));
            }

            if (reply.has("error")) {
                handleError(reply.getString("error"));
            }
            long latency = (ticks.noneAdjustedTime() - start) / 2;
            feedTicks(reply.getLong("ticks"), latency);
        } catch (IOException e) {
            lastSuccessfulPost = 0;
            initialized = false;
            Log.e(TAG, "Problem getting response", e);
        } catch (JSONException e) {
            lastSuccessfulPost = 0;
            Log.e(TAG, "Problem parsing json", e);
            initialized = false;
            if (targetUrl.contains("192.168.1.94")) {
                eventBus.post(new NotificationEvent("Driver probably setup wrong", "Driver setup wrong"));
            }
        }
    }

    /**
     * Each entry needs "title" and "message"; a malformed entry is skipped and the rest are still
     * posted to the bus.
     */
    private void handleNotifications(JSONArray notifications) {
        if (notifications.length() == 0) {
            return;
        }
        for (int i = 0; i < notifications.length(); i++) {
            try {
                JSONObject notification = notifications.getJSONObject(i);
                eventBus.post(new NotificationEvent(notification.getString("title"), notification.getString("message")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void handleError(String error) {
    }

    /**
     * Must run with the data monitor held and a token set, as doRequest ensures. tick and totick
     * come from separate currentTime calls. In inReach live mode, with an offline period of 600 s,
     * planned_online is now plus 600000. When not live, neither planned time is included. On
     * JSONException the partly built object is returned.
     */
    private JSONObject buildRequestBody() {
        JSONObject request = new JSONObject();
        try {
            request.put("guid", token.getGuid());
            request.put("tick", ticks.currentTime());
            request.put("totick", ticks.currentTime());

            PowerModeSummary powerModeSummary = connectionStatus.getPowerModeManager().getPowerModeSummary();
            PowerMode powerMode = connectionStatus.getPowerModeManager().getPowerMode();
            if (!powerMode.getInReachMode() && powerModeSummary.isLive()) {
                request.put("planned_offline", powerModeSummary.getPlannedOfflineTime(ticks.currentTime()));
                request.put("planned_online", powerModeSummary.getNextPlannedOnline(ticks.currentTime()));
            } else if (powerMode.getInReachMode() && powerModeSummary.isLive()) {
                request.put("planned_offline", ticks.currentTime());
                request.put("planned_online", ticks.currentTime() + (powerMode.getOfflinePeriodSeconds() * 1000));
            }

            JSONArray jsonData = new JSONArray();

            // One element for each MAC that has pending values.
            for (JSONObject deviceData : data.values()) {
                jsonData.put(deviceData);
            }
            request.put("data", jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void setTransmittingListener(AldevoConnectionListener listener) {
        transmittingListener = listener;
    }

    /**
     * Fixed to false, so convertToRequestBody always uses the MessagePack branch.
     */
    public boolean isJsonMode() {
        return false;
    }
}
