/*
 * Reports the battery charge as a percentage under the "batterystatus" tag. Each update call emits
 * the cached value, re-reading the battery only when the cache is zero or after a run of calls.
 */
package aldevo.android.wicisandroid.local.mobile;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import javax.inject.Singleton;

import aldevo.android.wicisandroid.local.AbstractProvider;
import aldevo.android.wicisandroid.local.Providers;

@Singleton
public class BatteryDataProvider extends AbstractProvider {


    private int count = 0;
    private int secondsCount = 120;
    private double batteryPercent = 0.0;

    private static final String BATTERY_STATUS_TAG = "batterystatus";

    @Inject
    public BatteryDataProvider(EventBus eventBus) {
        super(eventBus);
    }

    @Override
    public Providers provider() {
        return Providers.BATTERY;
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
        // The counter must pass 120, so after a read the next one comes 121 calls later; a reading
        // of exactly 0 is fetched again on every call.
        if(count > secondsCount || batteryPercent == 0.0f){
            batteryPercent = getBatteryPercent();
            count = 0;
        }
        super.addData(BATTERY_STATUS_TAG, batteryPercent);

        count++;
    }

    public float getBatteryPercent(){
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver returns the last sticky battery broadcast without registering anything.
        Intent batteryStatus = context().registerReceiver(null, ifilter);

        int level=batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale=batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE,-1);
        // Level over scale as a percentage: level 45 on a scale of 50 gives 90.0.
        return ((float) level /  scale)*100;
    }


}
