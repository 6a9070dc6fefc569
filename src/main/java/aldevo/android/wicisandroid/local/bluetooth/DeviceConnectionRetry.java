/*
 * Reconnects devices that went off but are still marked as wanted. When the shared EventBus
 * delivers a DeviceStatusEvent saying a device is off, and the private "connected_devices"
 * preferences hold true for its address, a task on the AsyncTask thread pool waits five seconds
 * and checks the flag again. It then asks the low-power provider to activate the device and posts
 * a new on-status event.
 */
package aldevo.android.wicisandroid.local.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import roboguice.service.RoboService;

import trikita.log.Log;

import aldevo.android.wicisandroid.local.AbstractProvider;
import aldevo.android.wicisandroid.local.ProviderActivationEvent;
import aldevo.android.wicisandroid.local.Providers;

@Singleton
public class DeviceConnectionRetry extends RoboService {

    private final Context context;
    private final LowPowerDataProvider btle;
    private final EventBus eventBus;

    @Inject
    public DeviceConnectionRetry(final Context context, LowPowerDataProvider btle, EventBus eventBus) {
        eventBus.register(this);
        this.context = context;
        this.btle = btle;
        this.eventBus = eventBus;
    }


    @Subscribe
    public void handleDeviceStatusChanges(final DeviceStatusEvent event) {
        // Only off events start a retry, so the on event this method posts after each attempt does
        // not start another one.
        if (!event.isOn()) {
            if (shouldBeOn(event.getDevice().getAddress())) {
                // If the low-power provider does not know the device, this throws and no retry is
                // scheduled.
                final BluetoothProvider provider = getProviderFor(event.getDevice());
                // If the provider is not also an AbstractProvider, this cast throws
                // ClassCastException.
                final Providers providerType = ((AbstractProvider) provider).provider();
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The delay is a fixed five seconds; an interrupt only ends the wait
                            // early, and the attempt still follows.
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Asked again: the user may have switched the device off meanwhile.
                        if (!shouldBeOn(event.getDevice().getAddress())) {
                            return;
                        }
                        provider.onDeviceActivation(new ProviderActivationEvent(true, providerType, event.getDevice(), "Automatic connection attempt"));
                        eventBus.post(new DeviceStatusEvent(event.getDevice(), true));
                        Log.d("DeviceConnection retry", "Provider type:" + providerType + "Device: " + event.getDevice().getName());
                    }
                });
            }
        }
    }

    /**
     * A missing key or any error while reading the preferences gives false, so no retry happens.
     */
    private boolean shouldBeOn(String address) {
        boolean on = false;

        try {
            on = context.getSharedPreferences("connected_devices", Context.MODE_PRIVATE).getBoolean(address, false);
        } catch (Throwable e) {
            Log.e("DeviceConnection retry", "Failed to determine if the device should actualyl be on...", e);
        }
        return on;
    }

    private BluetoothProvider getProviderFor(BluetoothDevice device) {
        if (btle.hasDevice(device)) {
            return btle;
        }

        throw new UnsupportedOperationException("Provider not found for device");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
