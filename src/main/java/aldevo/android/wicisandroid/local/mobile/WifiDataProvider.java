/*
 * Reports the current Wi-Fi signal level and the connected network's SSID each time update runs.
 * Both values come from WifiManager connection info. The no-argument getters read fresh connection
 * info on each call.
 */
package aldevo.android.wicisandroid.local.mobile;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import javax.inject.Singleton;

import aldevo.android.wicisandroid.local.AbstractProvider;
import aldevo.android.wicisandroid.local.Providers;

@Singleton
public class WifiDataProvider extends AbstractProvider {
	
	@Inject
	WifiManager wifiManager;
	
	private static final String WIFI_SIGNAL_TAG = "wifisignal";
	private static final String WIFI_NETWORK_TAG = "wifinetwork";
	
	@Inject
	public WifiDataProvider(EventBus eventBus) {
		super(eventBus);
	}
	
	@Override
	public Providers provider() {
		return Providers.WIFI;
	}

	@Override
	protected void onActivate() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	protected void onDeactivate() {
		throw new UnsupportedOperationException("Not implemented");
		
	}

	@Override
	public void update() {
		// A single snapshot is taken so the signal level and SSID describe the same connection.
		WifiInfo info = wifiManager.getConnectionInfo();
		addData(WIFI_SIGNAL_TAG, Integer.valueOf(getWifiPercent(info)));
		addData(WIFI_NETWORK_TAG, getSSID(info));
	}

	public int getWifiPercent(WifiInfo info) {
		// Maps the RSSI onto 100 levels, so the result ranges from 0 for the weakest signal to 99
		// for the strongest.
		return WifiManager.calculateSignalLevel(info.getRssi(), 100);
	}

	public String getSSID(WifiInfo info) {
		return info.getSSID();
	}
	
	/**
	 * Reads fresh connection info on each call, so two calls may see different connections.
	 */
	public int getWifiPercent() {
		return getWifiPercent(wifiManager.getConnectionInfo());
	}
	public String getSSID() {
		return getSSID(wifiManager.getConnectionInfo());
	}
}
