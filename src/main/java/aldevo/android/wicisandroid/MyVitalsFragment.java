/*
 * Shows one Device widget per wearable that reports readings through LocalDataService, plus a "no
 * devices" notice while none is visible. In onData, the first reading from an unknown device
 * creates and adds its widget on the UI thread, and later readings go to the existing widget.
 * Lifecycle and visibility callbacks switch each widget's rendering on or off and refresh the
 * notice. reconnectListeners registers the fragment with LocalDataService under conditions kept in
 * the "ld_busy" shared preferences. Readings may arrive off the UI thread, so the device map is
 * concurrent and view work goes through runOnUiThread.
 */
package aldevo.android.wicisandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import aldevo.android.wicisandroid.local.LocalDataListener;
import aldevo.android.wicisandroid.local.LocalDataService;
import aldevo.android.wicisandroid.remote.ConnectedEvent;
import aldevo.android.wicisandroid.remote.AldevoConnection;

public class MyVitalsFragment extends BaseFragment implements LocalDataListener{

    @Inject AldevoConnection connection;

    @Inject
    private EventBus eventBus;
    @Inject
    private LocalDataService localDataService;

     LinearLayout dataWidgetContainer;

    TextView text;
    /**
     * Set from the "isFrom" argument. Any value other than "tabs", including the default empty
     * string, makes initComponents install a back arrow.
     */
    String isFrom="";

    /**
     * Keyed by device id. It is filled only in createAndAdd and emptied in onDestroyView.
     */
    private Map<String, Device> devices = new ConcurrentHashMap<String, Device>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments may be absent; in that case isFrom keeps its empty default.
        Bundle b = getArguments();
        if(b!= null && b.containsKey("isFrom"))
        {
            isFrom = b.getString("isFrom");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_vitals_fragment, container, false);
    }
    View rootView;
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initComponents(view);
        rootView = view;

        // The notice starts visible. refreshOnEmptyHeader in onResume hides it once a device
        // widget is visible.
        text.setText("No wearable devices are currently connected");
        text.setVisibility(View.VISIBLE);

    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);

        // Listeners are reconnected only when the fragment becomes shown. Widgets render when it
        // is shown and stop when it is hidden.
        if (!hidden){
            reconnectListeners();
        }
        for (Device device : devices.values()) {
            device.render(!hidden);
        }
        refreshOnEmptyHeader();

    }

    /**
     * Shows the notice when no device reports deviceIsVisible, which includes the case of an empty
     * map.
     */
    private void refreshOnEmptyHeader() {
        boolean oneFound = false;
        for(Device device : devices.values()){
            if(device.deviceIsVisible()){
                oneFound = true;
            }
        }
        if(!oneFound){
            text.setVisibility(View.VISIBLE);
        }else{
            text.setVisibility(View.GONE);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        eventBus.register(this);
        // Registers here on every resume, independent of the preference check in
        // reconnectListeners.
        localDataService.registerListener(this);

        for (Device device : devices.values()) {

            device.render(true);
        }
        // check now for the headline
        refreshOnEmptyHeader();
    }


    private void initComponents(View view) {
        text = (TextView)view.findViewById(R.id.devicesAvailableTextBox);
        dataWidgetContainer = (LinearLayout)view.findViewById(R.id.dataWidgetContainer);

        if(!isFrom.equalsIgnoreCase("tabs")) {
            mActivity.toolbar_header.setNavigationIcon(R.drawable.back);
            mActivity.toolbar_header
                    .setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mActivity.onBackPressed();
                        }
                    });
        }
    }


    @Override
    public void onData(String deviceId, String tag, Object value) {
        // Readings whose device id is "android" never get a widget.
        if("android".equals(deviceId)){
            return;
        }

        Device device = devices.get(deviceId);
        // This check happens outside any lock. createAndAdd checks again because two readings for
        // a new id can both see null before either widget is added.
        if (device == null) {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // INVISIBLE keeps the notice's space in the layout, unlike the GONE that
                    // refreshOnEmptyHeader uses.
                    MyVitalsFragment.this.text.setVisibility(View.INVISIBLE);
                }
            });
            createAndAdd(deviceId, tag, String.valueOf(value));
        } else {
            device.onData(tag, String.valueOf(value));
        }

    }
    private void createAndAdd(final String deviceId, final String tag, final String value) {

        mActivity.runOnUiThread(new Runnable() {
            public void run() {

                // Holds the activity's monitor so the containsKey check and the later put act as
                // one step.
                synchronized (mActivity) {

                    if (devices.containsKey(deviceId)) {
                        devices.get(deviceId).onData(tag, value);

                    } else {

                        Device device = new Device(eventBus,mActivity);
                        // A widget is added only if initializeDeviceId accepts the id. A rejected
                        // id is not stored, so each later reading for it tries to create a widget
                        // again.
                        if (device.initializeDeviceId(deviceId)) {

                            // Index 0 puts the most recently added device at the top of the
                            // container.
                            dataWidgetContainer.addView(device, 0, new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                            // Stored before the first reading is applied, so later readings find
                            // this widget instead of creating another.
                            devices.put(deviceId, device);
                            device.onData(tag, value);
                        }
                    }
                }
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();

        eventBus.unregister(this);
        localDataService.unregisterListener(this);
        // Stops rendering on pause, matching the render(true) in onResume.
        for (Device device : devices.values()) {

            device.render(false);
        }
    }
    /**
     * The devices' views go with this view and leave the bus; a new view gets its own from the
     * next readings.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        for (Device device : devices.values()) {
            // Device widgets are on the event bus, so each one is unregistered before the map is
            // dropped.
            eventBus.unregister(device);
        }
        devices.clear();
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) reconnectListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isVisible()) reconnectListeners();
    }

    /**
     * Both subscribers take ConnectedEvent, and Guava's EventBus dispatches by parameter type, so
     * each such event calls both methods. The second call returns early once ld_busy_tab is 3.
     */
    @Subscribe
    public void onAldevoConnected(ConnectedEvent connEvent) {
        if (isVisible()) reconnectListeners();
    }

    @Subscribe
    public void onAldevoDisconnected(ConnectedEvent connEvent) {
        if (isVisible()) reconnectListeners();
    }

    /**
     * Registers only while the fragment is visible and the stored cur_pos is 3. It then writes
     * ld_busy_tab as 3, so later calls return early until that value is changed elsewhere. With
     * the defaults (cur_pos 1, ld_busy_tab 0) nothing is registered. commit() writes the change
     * synchronously.
     */
    private void reconnectListeners() {
        if (isVisible()) {

            SharedPreferences preferences = mActivity.getSharedPreferences("ld_busy",
                    Context.MODE_PRIVATE);
            int ld_busy_tab = preferences.getInt("ld_busy_tab",0);
            int cur_pos = preferences.getInt("cur_pos",1);
            if (cur_pos != 3)
            {
                return;
            }
            if (ld_busy_tab == 3)return;
            localDataService.registerListener(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("ld_busy_tab", 3);
            editor.commit();
        }
    }

}
