package aldevo.android.wicisandroid.local.fake;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import javax.inject.Singleton;

import aldevo.android.wicisandroid.local.AbstractProvider;
import aldevo.android.wicisandroid.local.Providers;

/**
 * A simulated pulse oximeter for local development builds (build string "localdev"): each second
 * it sends a pulse rate swinging between 60 and 100 and a saturation between 95 and 99 as device
 * "nonin9560", the way the Bluetooth oximeter's readings arrive. Always on.
 */
@Singleton
public class FakeDataProvider extends AbstractProvider {

    public static final String DEVICE_ID = "nonin9560";
    public static final String MAC = "00:00:00:00:00:00";

    private int tick = 0;

    @Inject
    public FakeDataProvider(EventBus eventBus) {
        super(eventBus);
    }

    @Override
    public Providers provider() {
        return Providers.FAKE;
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
        double phase = 2 * Math.PI * (tick++ % 60) / 60.0;
        addData(DEVICE_ID, MAC, "spo2rate", (int) Math.round(80 + 20 * Math.sin(phase)));
        addData(DEVICE_ID, MAC, "spo2sat", (int) Math.round(97 + 2 * Math.cos(phase)));
    }
}
