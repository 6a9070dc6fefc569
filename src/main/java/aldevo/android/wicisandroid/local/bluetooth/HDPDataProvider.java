package aldevo.android.wicisandroid.local.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothHealthAppConfiguration;
import android.bluetooth.BluetoothHealthCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import aldevo.android.wicisandroid.local.AbstractProvider;
import aldevo.android.wicisandroid.local.ProviderActivationEvent;
import aldevo.android.wicisandroid.local.Providers;
import aldevo.android.wicisandroid.local.bluetooth.support.BluetoothConnectionLogManager;
import aldevo.android.wicisandroid.local.bluetooth.support.BluetoothScanCoordinator;
import aldevo.android.wicisandroid.remote.AldevoConnection;

/**
 * Provider for the Bluetooth Health profile. It registers a sink configuration, opens channels to
 * bonded devices and drains their data.
 */
@Singleton
public class HDPDataProvider extends AbstractProvider implements BluetoothProvider {

    private static final String TAG = "BluetoothHDPService";
    private BluetoothHealth mBluetoothHealth;
    private BluetoothHealthAppConfiguration mHealthAppConfig;
    /**
     * Data type passed when registering the sink configuration.
     */
    private static final int HEALTH_PROFILE_SOURCE_DATA_TYPE = 4111;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter adaptor;
    private final Map<String, Integer> mChannelIds = new ConcurrentHashMap<String, Integer>();
    @Inject
    private Logger log;
    @Inject
    BluetoothConnectionLogManager logManager;
    @Inject
    BluetoothScanCoordinator scanCoordinator;

    /**
     * The profile service class that we use to get a proxy object for the Bluetooth Health SourceService profile
     * We use this proxy object to call public methods on the SourceService. We bind to the service using the
     * getProfileProxy() method of BluetoothAdapter and provide it with mBluetoothServiceListener, by which we get
     * a callback when the service is started and we can get the proxy object.
     */
    private final BluetoothProfile.ServiceListener mBluetoothServiceListener = new BluetoothProfile.ServiceListener() {
		
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEALTH) {
                mBluetoothHealth = (BluetoothHealth) proxy;
                // The registration result arrives later, in onHealthAppConfigurationStatusChange.
                // Until then mHealthAppConfig is null.
                mBluetoothHealth.registerSinkAppConfiguration(TAG, HEALTH_PROFILE_SOURCE_DATA_TYPE, mHealthCallback);

                if(HDPDataProvider.this.log.isLoggable(Level.INFO))
                    HDPDataProvider.this.log.info("onServiceConnected to profile: " + profile);

            }
        }
		
		@Override
		public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEALTH) {
                mBluetoothHealth = null;
            }
        }
    };

    /**
     * Callback that is invoked when the status for the application registration changes and when the channels are
     * connected or disconnected.
     */
    private final BluetoothHealthCallback mHealthCallback = new BluetoothHealthCallback() {

        @Override
        public void onHealthAppConfigurationStatusChange(BluetoothHealthAppConfiguration config, int status) {
            if (status == BluetoothHealth.APP_CONFIG_REGISTRATION_FAILURE) {
                // Cleared on failure so channel events no longer match a rejected configuration.
                mHealthAppConfig = null;
            } else if (status == BluetoothHealth.APP_CONFIG_REGISTRATION_SUCCESS) {
                mHealthAppConfig = config;
                // Connections asked for before the registration did nothing: the bonded devices
                // are connected now.
                publishKnownDevices();
            }
        }

        @Override
        public void onHealthChannelStateChange(BluetoothHealthAppConfiguration config,
                                               BluetoothDevice device, int prevState, int newState, ParcelFileDescriptor fd, int channelId) {
            if (HDPDataProvider.this.log.isLoggable(Level.FINE))
                HDPDataProvider.this.log.fine(String.format("prevState\t%d ----------> newState\t%d", prevState, newState));
            // Only a fresh connection on this app's own configuration starts a reader. Channels of
            // other configurations are ignored.
            if ((prevState == BluetoothHealth.STATE_CHANNEL_DISCONNECTED) && (newState == BluetoothHealth.STATE_CHANNEL_CONNECTED)) {
                if (config.equals(mHealthAppConfig)){ /*
                                   * Remember the channel and start reading from it.
                                   */
                    mChannelIds.put(device.getAddress(), channelId);
                    // Each connected channel gets its own reader; its id is kept per device for
                    // disconnectFrom.
                    new ReadThread(fd).start();
                }
            } else if ((prevState == BluetoothHealth.STATE_CHANNEL_CONNECTING) && (newState == BluetoothHealth.STATE_CHANNEL_DISCONNECTED)) {
			// unable to connect
            } else if ((newState == BluetoothHealth.STATE_CHANNEL_DISCONNECTED)) {
                if (config.equals(mHealthAppConfig)){ /*
                                   * The channel is disconnected now.
                                   */
                    mChannelIds.remove(device.getAddress());
                }
            }
        }
	};

    @Inject
    public HDPDataProvider(EventBus eventBus ){
        super (eventBus);
        eventBus.register(this);
    }

    @Override
    public void init(Context context, AldevoConnection aldevoConnection){
        super.init(context, aldevoConnection);
        bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        adaptor = bluetoothManager.getAdapter();
        // The proxy arrives later through mBluetoothServiceListener. Until then mBluetoothHealth
        // is null.
        adaptor.getProfileProxy(context, mBluetoothServiceListener, BluetoothProfile.HEALTH);

        onActivate();
    }

    @Override
    public void update() {

    }

    @Override
    public Providers provider() {
        return Providers.HDP_BLUETOOTH;
    }

    @Override
    protected void onActivate() {

    }

    @Override
    protected void onDeactivate() {

    }

    @Override
    public void startScan(ScanCallback cb) {
        // No real scan is done: bonded devices are connected and published at once, and cb is
        // never called.
        publishKnownDevices();
    }

    @Override
    public void stopScan() {

    }

    @Override
    public boolean hasDevice(BluetoothDevice device) {
        // Always false, so this provider claims no device.
        return false;
    }

    @Override
    public void publishKnownDevices() {
        //Looks for any bonded Device and allows for any application bound to it to be notified immediately instead of only on change.
        for(BluetoothDevice device : adaptor.getBondedDevices()){
            // Opens a channel to every bonded device, whether or not it offers the Health profile.
            connectTo(device, "cause I said so");
        }
        // The bonded set is read again and wrapped in a new list for listeners.
        getEventBus().post(new BluetoothDevicesAvailableEvent(new ArrayList<BluetoothDevice>(adaptor.getBondedDevices()), Providers.HDP_BLUETOOTH));


    }

    @Override
    @Subscribe
    public void onDeviceActivation(ProviderActivationEvent providerActivationEvent) {
        // Events for other providers are ignored. A null device does nothing, both on and off.
        if(provider() == providerActivationEvent.getProvider()){
            if(providerActivationEvent.isOn()){
                if(providerActivationEvent.getDevice() != null){
                    connectTo(providerActivationEvent.getDevice(), providerActivationEvent.getReason());
                }
            }else {
                if(providerActivationEvent.getDevice() != null){
                    disconnectFrom(providerActivationEvent.getDevice(), providerActivationEvent.getReason());
                }
            }
        }
    }

    /**
     * Closes the channel this device opened, if any. The reason argument is not used.
     */
    private void disconnectFrom(BluetoothDevice device, String reason) {
        Integer channelId = mChannelIds.get(device.getAddress());
        if (mBluetoothHealth != null && channelId != null) {
            mBluetoothHealth.disconnectChannel(device,mHealthAppConfig,channelId);
        }
    }

    /**
     * Does nothing until the Health proxy is connected and the registration has succeeded; the
     * bonded devices are connected then.
     */
    private void connectTo(BluetoothDevice device, String reason) {
        if (mBluetoothHealth != null && mHealthAppConfig != null) {
            mBluetoothHealth.connectChannelToSource(device, mHealthAppConfig);
        }
    }

    /*
     * Thread to read incoming data received from the channel fd; the data is discarded.
     */
    private class ReadThread extends Thread{
        private ParcelFileDescriptor mFd;
        public ReadThread(ParcelFileDescriptor fd){
            this.mFd = fd;
        }

        @Override
        public void run(){
            FileInputStream fis = new FileInputStream(mFd.getFileDescriptor());
            byte[] buffer = new byte[8192];
            int bytes;
            try {
                // Reads until end of stream or an IOException. The bytes are discarded.
                while((bytes = fis.read(buffer))> -1){

                }
            } catch (IOException e) {
            }
            try {
                if (mFd != null) {
                    // A failure while closing is swallowed.
                    mFd.close();
                }
            } catch (IOException e) {
            }
        }
    }

    public static final int RESULT_OK = 0;
    public static final int RESULT_FAIL = -1;
}
