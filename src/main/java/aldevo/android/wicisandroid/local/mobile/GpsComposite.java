/*
 * Bundles the injected GPS data provider and magnetometer provider into one singleton container,
 * passing both to the base container along with the event bus, and identifies the whole as
 * Providers.GPS.
 */
package aldevo.android.wicisandroid.local.mobile;

import com.google.common.eventbus.EventBus;

import javax.inject.Inject;
import javax.inject.Singleton;

import aldevo.android.wicisandroid.local.AbstractProviderContainer;
import aldevo.android.wicisandroid.local.Providers;

@Singleton
public class GpsComposite extends AbstractProviderContainer {

    @Inject
    public GpsComposite(EventBus eventBus,
                        GpsDataProvider gpsDataProvider,
                        MagnetometerProvider magnetometerProvider) {
        super(eventBus, gpsDataProvider, magnetometerProvider);
    }

    @Override
    public Providers provider() {
        return Providers.GPS;
    }

}
