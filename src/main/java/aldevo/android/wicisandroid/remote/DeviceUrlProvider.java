/*
 * Singleton holder for one device URL; isNotSet is true until setDeviceUrl stores a non-null
 * value, and storing null resets it.
 */
package aldevo.android.wicisandroid.remote;

import com.google.inject.Singleton;

@Singleton
public class DeviceUrlProvider {

    private String deviceUrl;

    public String getDeviceUrl() {
        return deviceUrl;
    }

    public void setDeviceUrl(final String targetUrl) {
        this.deviceUrl = targetUrl;
    }

    public boolean isNotSet() {
        return this.deviceUrl == null;
    }
}
