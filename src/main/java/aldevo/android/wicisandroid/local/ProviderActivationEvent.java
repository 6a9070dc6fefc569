/*
 * Event that turns one provider on or off. AbstractProvider and AbstractProviderContainer match it
 * on getProvider. The device and reason are only set by the four-argument constructor and are null
 * otherwise.
 */
package aldevo.android.wicisandroid.local;

import android.bluetooth.BluetoothDevice;

public class ProviderActivationEvent {
	private boolean on = false;
	private Providers provider;
	private BluetoothDevice device;
	private String reason;
	
	public ProviderActivationEvent(boolean on, Providers provider) {
		this.on = on;
		this.provider = provider;		
	}

	public ProviderActivationEvent(boolean on, Providers provider, BluetoothDevice device, String reason) {
		this(on, provider);
		this.device = device;
		this.reason = reason;
	}
	
	public boolean isOn() {
		return on;
	}
	
	public Providers getProvider() {
		return provider;
	}

	public BluetoothDevice getDevice() {
		return device;
	}
	public String getReason() {
		return reason;
	}
}
