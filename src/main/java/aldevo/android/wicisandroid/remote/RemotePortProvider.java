/*
 * Holds the remote port, which switches to 194 while a SideKick is reported on and back to the
 * injected default otherwise, and builds API URLs from it. Both URL builders append
 * ":port/mobile/" and the endpoint name to a base.
 */
package aldevo.android.wicisandroid.remote;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;

import javax.inject.Named;
import javax.inject.Singleton;

import aldevo.android.wicisandroid.config.SideKickOnEvent;
import aldevo.android.wicisandroid.webapi.DNSHelper;

@Singleton
public class RemotePortProvider {
	/**
	 * Volatile because the EventBus handler may write it on a different thread from the URL
	 * builders that read it.
	 */
	private volatile int port;
	private final int defaultPort;
	private final String apiEndpoint;

	private final int SIDEKICK_PORT = 194;

    @Inject
	public RemotePortProvider(
			EventBus eventBus,
			@Named("DEFAULT_REMOTE_PORT") int defaultPort,
			@Named("API_BASE_URL") String apiEndpoint) {
		eventBus.register(this);
		this.defaultPort = defaultPort;
		this.port = defaultPort;
		this.apiEndpoint = apiEndpoint;
	}

	@Subscribe
	public void onSideKickConfigured(SideKickOnEvent event) {
		this.port = event.isOn() ? SIDEKICK_PORT : this.defaultPort;
	}

	public int getPort() {
		return this.port;
	}

	public String getApiUrl(String endPoint) {
		// Replaces the configured base with the address DNSHelper resolves for it, keeping the
		// current port.
		return DNSHelper.getInstance().getIpForUrl(apiEndpoint) + ":" + getPort() + "/mobile/" + endPoint;
	}

	public String getHostNameApiUrl(String endPoint){
		// Keeps the configured host name, e.g. endpoint "status" with the SideKick on gives the
		// base followed by ":194/mobile/status".
		return apiEndpoint + ":" + getPort() + "/mobile/" + endPoint;
	}
}
