/*
 * Shows one Device view for each device id that reports data through LocalDataService, replacing
 * the "no devices" text once the first data arrives. The listener is added in onResume and removed
 * in onPause, and each known Device has rendering switched on or off to match. onData ignores the
 * "android" id, forwards values to an existing Device, or hands creation to the UI thread, which
 * keeps the map of devices free of duplicates.
 */
package aldevo.android.wicisandroid;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import roboguice.inject.InjectView;

import aldevo.android.wicisandroid.local.LocalDataListener;
import aldevo.android.wicisandroid.local.LocalDataService;

public class DataActivity extends SharedActionBarActivity implements LocalDataListener {

    @InjectView(R.id.devicesAvailableTextBox)
    private TextView text;
    @InjectView(R.id.toolbar_header)
    Toolbar toolbar_header;
    @InjectView(R.id.dataWidgetContainer)
    private LinearLayout dataWidgetContainer;
    @Inject
    private LocalDataService localDataService;
    @Inject
    private EventBus eventBus;
    /**
     * Concurrent because onData reads it on the caller's thread while createAndAdd writes it on
     * the UI thread.
     */
    private Map<String, Device> devices = new ConcurrentHashMap<String, Device>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_vitals_fragment);
        text.setText("No wearable devices are currently connected");
        text.setVisibility(View.VISIBLE);
        toolbar_header.setTitleTextColor(getResources().getColor(android.R.color.white));
        toolbar_header.setTitle("My Vitals");
    }

    @Override
    public void onResume() {
        super.onResume();
        localDataService.registerListener(this);
        for (Device item : devices.values()) {
            item.render(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        localDataService.unregisterListener(this);
        for (Device item : devices.values()) {
            item.render(false);
        }
    }

    @Override
    public void onData(final String deviceId, final String tag, final Object value) {
        if ("android".equals(deviceId)) {
            return;
        }
        // A miss here is not final: several calls can see no device before the first creation
        // runs, so createAndAdd checks again.
        final Device device = devices.get(deviceId);
        if (device == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    text.setText("");
                    text.setVisibility(View.INVISIBLE);
                }
            });
            // Values are turned into strings with String.valueOf, so a null value arrives as
            // "null".
            createAndAdd(deviceId, tag, String.valueOf(value));
        } else {
            device.onData(tag, String.valueOf(value));
        }
    }

    private void createAndAdd(final String deviceId, final String tag, final String value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (DataActivity.this) {
                    //ensures that we create it only once even if data received frequently.
                    if (devices.containsKey(deviceId)) {
                        devices.get(deviceId).onData(tag, value);
                    } else {
                        Device device = new Device(eventBus, DataActivity.this);
                        // When no driver loads, the Device is neither shown nor stored, so the
                        // next value for that id tries creation again.
                        if (device.initializeDeviceId(deviceId)) {  //Check whether driver is loaded for this device
                            // Index 0 puts the newest device at the top of the container.
                            dataWidgetContainer.addView(device, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            devices.put(deviceId, device);
                            device.onData(tag, value);
                        }
                    }
                }
            }
        });
    }

}
