/*
 * Shows one on/off switch for each of four local data providers (GPS, steps, accelerometer,
 * activity recognition) and live readings from the "android" device. Flipping a switch writes the
 * new state both to the "gps_accell" preferences and to a flag on mActivity. It then posts a
 * ProviderActivationEvent on the Guava bus, which onProviderChanged here also receives to refresh
 * the steps start, stop and pause labels. LocalDataService delivers readings to onData, which
 * creates one DeviceTracking widget on the UI thread the first time and then passes it each
 * tag/value pair. onResume registers with the bus and the service and onPause unregisters, while
 * onRequestSignin and onActivityResult relay Google Fit sign-in for the steps provider.
 */
package aldevo.android.wicisandroid;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import roboguice.inject.InjectView;

import trikita.log.Log;

import aldevo.android.wicisandroid.local.LocalDataListener;
import aldevo.android.wicisandroid.local.LocalDataService;
import aldevo.android.wicisandroid.local.ProviderActivationEvent;
import aldevo.android.wicisandroid.local.Providers;
import aldevo.android.wicisandroid.local.mobile.StepsDataProvider;
import aldevo.android.wicisandroid.remote.ConnectedEvent;
import aldevo.android.wicisandroid.remote.ConnectionStatusProvider;
import aldevo.android.wicisandroid.remote.AldevoConnection;
import aldevo.android.wicisandroid.remote.RequestSigninEvent;

/**
 * RoboGuice singleton scope: every injection of this fragment gets the same instance, so its
 * fields, including devices, last as long as the injector.
 */
@Singleton
public class GpsPositionFragment extends BaseFragment implements LocalDataListener, View.OnClickListener {

    @Inject
    private EventBus eventBus;
    /**
     * Created by addDeviceRow in onViewCreated; onPause and onResume use them, so they rely on the
     * view having been built first.
     */
    private Switch gps, accel, steps, activityRec;
    @Inject
    private LocalDataService localDataService;

    @Inject
    AldevoConnection connection;

    @InjectView(R.id.dataProviderTable)
    private LinearLayout dataProviderTable;

    @InjectView(R.id.dataWidgetContainer)
    private LinearLayout dataWidgetContainer;

    @InjectView(R.id.viewMonitor)
    private Button viewMonitor;

    @InjectView(R.id.tv_activity)
    TextView tv_activity;

    @InjectView(R.id.tv_activity2)
    TextView tv_activity2;

    @Inject
    private ConnectionStatusProvider connectionStatus;
    @Inject
    private StepsDataProvider stepsDataProvider;
    /**
     * Request code of Google Fit's sign-in or consent screen, started when the steps provider
     * cannot connect.
     */
    private static final int REQUEST_FIT_SIGN_IN = 1001;
    /**
     * When true, onData still handles the "is fresh" tag but drops every reading after that.
     */
    boolean dontRender = false;
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    /**
     * Holds the last event posted by the switch listener.
     */
    ProviderActivationEvent providerActivationEvent;
    /**
     * Set by doNotRender; when it is set, switch changes are neither saved nor posted, and if it
     * is already set in onViewCreated no listener is attached.
     */
    boolean ignoreClicks = false;
    /**
     * Keyed by device id. onData reads it on whatever thread delivers data, and createAndAdd
     * writes it on the UI thread, hence the concurrent map.
     */
    private Map<String, DeviceTracking> devices = new ConcurrentHashMap<>();
    /**
     * True while the fragment is hidden or was created with "visiblity" false; the switch listener
     * ignores changes in that state.
     */
    private boolean gpsIsInvisible = false;

    public GpsPositionFragment(){ }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gps_position_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initComponents();
        UpdateLDListener(true);
        // The label passed here is also the switch's tag, and the listener below maps it back to a
        // preference key and provider, so the two string sets must match.
        gps = addDeviceRow("GPS", Providers.GPS);
        steps = addDeviceRow("Steps", Providers.STEPS);
        accel = addDeviceRow("Accelerometer", Providers.ACCELEROMETER);
        activityRec = addDeviceRow("Activity", Providers.ACTIVITY_RECOGNITION);

        // Set before any listener is attached, so restoring the saved state writes no preferences
        // and posts no events.
        gps.setChecked(mActivity.isGPSOn);
        steps.setChecked(mActivity.isStepTrackOn);

        accel.setChecked(mActivity.isAccelOn);
        activityRec.setChecked(mActivity.isActivOn);

        updateActivity(mActivity.isStepTrackOn);

        // Each enabled provider goes through ensureProviderActivated, but only the GPS case has
        // any effect.
        if (mActivity.isGPSOn)
            ensureProviderActivated(Providers.GPS);
        if (mActivity.isAccelOn)
            ensureProviderActivated(Providers.ACCELEROMETER);
        if (mActivity.isActivOn)
            ensureProviderActivated(Providers.ACTIVITY_RECOGNITION);
        if (mActivity.isStepTrackOn)
            ensureProviderActivated(Providers.STEPS);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing argument or a missing "visiblity" key counts as visible.
            gpsIsInvisible = !bundle.getBoolean("visiblity", true);
        }
        if (mActivity.getIntent().hasExtra("initialiseOnly"))
            mActivity.onBackPressed();

        // Maps the switch tag to a preference key, an mActivity flag and a provider. For example,
        // switching "Steps" on writes step_on=true, sets isStepTrackOn, calls
        // ensureProviderActivated(STEPS) and posts ProviderActivationEvent(true, STEPS). Switching
        // a provider off skips ensureProviderActivated but still posts the event.
        onCheckedChangeListener  = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(gpsIsInvisible || ignoreClicks){
                    return;
                }
                final SharedPreferences prefs = mActivity.getSharedPreferences("gps_accell", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                String deviceName = (String) buttonView.getTag();
                Providers provider = null;
                if (deviceName != null){
                    if (deviceName.equals("GPS")) {
                        editor.putBoolean("gps_on", isChecked);
                        mActivity.isGPSOn = isChecked;
                        provider = Providers.GPS;
                    }
                    else if (deviceName.equals("Activity")) {
                        editor.putBoolean("activity_on", isChecked);
                        mActivity.isActivOn = isChecked;
                        provider = Providers.ACTIVITY_RECOGNITION;
                    }
                    else if (deviceName.equals("Accelerometer")) {
                        editor.putBoolean("accel_on", isChecked);
                        mActivity.isAccelOn = isChecked;
                        provider = Providers.ACCELEROMETER;
                    }
                    else if (deviceName.equals("Steps")) {
                        editor.putBoolean("step_on", isChecked);
                        mActivity.isStepTrackOn = isChecked;
                        provider = Providers.STEPS;
                    }


                    // commit() writes synchronously, so the new value is already stored when the
                    // event below goes out.
                    editor.commit();

                    if (isChecked)
                        ensureProviderActivated(provider);

                    providerActivationEvent = new ProviderActivationEvent(isChecked, provider);
                    eventBus.post(providerActivationEvent);
                }
            }
        };

        if(!ignoreClicks){
            accel.setOnCheckedChangeListener(onCheckedChangeListener);
            gps.setOnCheckedChangeListener(onCheckedChangeListener);
            activityRec.setOnCheckedChangeListener(onCheckedChangeListener);
            steps.setOnCheckedChangeListener(onCheckedChangeListener);
        }

        // The states equal those set above, and CompoundButton only calls its listener when the
        // checked state actually changes, so this pass triggers no saves or posts.
        gps.setChecked(mActivity.isGPSOn);
        accel.setChecked(mActivity.isAccelOn);
        activityRec.setChecked(mActivity.isActivOn);
        steps.setChecked(mActivity.isStepTrackOn);


        // Toggles step tracking from the text button. The current value is read from the
        // preferences rather than the flag, inverted, saved, and mirrored onto the steps switch.
        // The event posted here reaches onProviderChanged, which swaps the start and stop labels.
        tv_activity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SharedPreferences prefs = mActivity.getSharedPreferences("gps_accell", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                mActivity.isStepTrackOn = prefs.getBoolean("step_on", false);
                mActivity.isStepTrackOn = !mActivity.isStepTrackOn;
                editor.putBoolean("step_on", mActivity.isStepTrackOn);
                editor.commit();
                // Detaching first keeps the switch listener from saving the value again and
                // posting a second event for the same change.
                steps.setOnCheckedChangeListener(null);
                steps.setChecked(mActivity.isStepTrackOn);
                steps.setOnCheckedChangeListener(onCheckedChangeListener);

                ProviderActivationEvent providerActivationEvent = new ProviderActivationEvent(mActivity.isStepTrackOn, Providers.STEPS);
                eventBus.post(providerActivationEvent);
            }
        });

        tv_activity2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPaused is static, so pausing here affects StepsDataProvider as a whole; only
                // the labels are refreshed, and no event is posted.
                StepsDataProvider.isPaused = !StepsDataProvider.isPaused;
                updateActivity(mActivity.isStepTrackOn);
            }
        });
    }

    private void initComponents() {
        mActivity.toolbar_header.setTitleTextColor(getResources().getColor(android.R.color.white));
        mActivity.toolbar_header.setTitle("GPS Position");
        viewMonitor.setOnClickListener(this);
    }

    /**
     * Makes the switches unclickable, saves every flag, and leaves the bus and the data service,
     * so paused screens get no readings and no events.
     */
    @Override
    public void onPause() {
        super.onPause();
        gps.setClickable(false);
        accel.setClickable(false);
        activityRec.setClickable(false);
        steps.setClickable(false);
        storeCurrentState();
        UpdateLDListener(false);
        eventBus.unregister(this);
        localDataService.unregisterListener(this);
        // Tells each DeviceTracking widget whether it is on screen; onResume and onHiddenChanged
        // send the opposite value.
        for (DeviceTracking device : devices.values())
            device.render(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        gps.setClickable(true);
        accel.setClickable(true);
        activityRec.setClickable(true);
        steps.setClickable(true);
        eventBus.register(this);
        localDataService.registerListener(this);
        UpdateLDListener(true);
        for (DeviceTracking device : devices.values())
            device.render(true);
    }

    /**
     * The devices' views go with this view and leave the bus; a new view gets its own from the
     * next readings.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        for (DeviceTracking device : devices.values())
            eventBus.unregister(device);
        devices.clear();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding turns the switch listener off through gpsIsInvisible. Showing again re-registers
        // with LocalDataService, because onPause and onResume do not run on hide and show.
        super.onHiddenChanged(hidden);
        gpsIsInvisible = hidden;
        if(!hidden){
            localDataService.registerListener(this);
            UpdateLDListener(true);
        }

        for (DeviceTracking device : devices.values())
            device.render(!hidden);
    }

    /**
     * Each row is inflated without a parent, tagged with its label, and added to dataProviderTable
     * with weight 1, so the rows share the table's width equally.
     */
    private Switch addDeviceRow(String deviceName, Providers provider) {

        // With a null root the XML layout params of switch_view are dropped, which is why explicit
        // params are passed to addView below.
        View switchParentView = mActivity.getLayoutInflater().inflate(R.layout.switch_view, null, false);
        Switch onOffSwitch = (Switch) switchParentView.findViewById(R.id.toggle);
        onOffSwitch.setTag(deviceName);

        TextView textView = (TextView) switchParentView.findViewById(R.id.label);
        textView.setText(deviceName);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        dataProviderTable.addView(switchParentView, params);

        return onOffSwitch;
    }

    /**
     * Copies the four mActivity flags into the preferences. onPause calls it so the next onCreate
     * of GpsAccelActivity, or the next restore, finds the latest state.
     */
    private void storeCurrentState() {
        SharedPreferences prefs = mActivity.getSharedPreferences("gps_accell", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("accel_on", mActivity.isAccelOn);
        editor.putBoolean("gps_on", mActivity.isGPSOn);
        editor.putBoolean("activity_on", mActivity.isActivOn);
        editor.putBoolean("step_on", mActivity.isStepTrackOn);
        editor.commit();
    }

    /**
     * Only checks whether GPS is enabled in system settings and opens the location settings screen
     * if it is not; unlike GpsAccelActivity, no permission request is made.
     */
    private void ensureProviderActivated(Providers dataProvider) {
        switch (dataProvider) {
            case GPS:
                String allowedProviders = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                if (!allowedProviders.contains("gps")) { //if gps is disabled
                    Intent gpsOptionsIntent = new Intent(
                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(gpsOptionsIntent);
                }
                break;
        }
    }

    @Override
    public void onData(String deviceId, String tag, Object data) {
        // updateGpsLight is called only when isGpsLatest is false, and the flag is then set, so
        // repeated "is fresh" readings do not call it again until the flag is false once more.
        if(tag.equalsIgnoreCase("is fresh")){
            if(!mActivity.isGpsLatest)
                mActivity.updateGpsLight(gps.isChecked());
            mActivity.isGpsLatest = true;
        }
        if (!dontRender) {
            // Readings from any device id other than "android" are dropped.
            if(deviceId.equals("android")) {
                String value = String.valueOf(data);
                DeviceTracking device = devices.get(deviceId);
                // The first reading for the device goes to createAndAdd as is, without the
                // coordinate trimming below.
                if (device == null && deviceId.equals("android")) {
                    createAndAdd(deviceId, tag, value);
                } else {
                    // Truncates rather than rounds: "51.123456789" splits on the literal dot into
                    // "51" and "123456789" and becomes "51.1234", "-0.98765" becomes "-0.9876",
                    // and a value without a dot is left unchanged.
                    if (tag.equals("gpslat") || tag.equals("gpslng")){
                        // keep at most four decimal places
                        String[] strs = value.split("[.]");
                        if (strs.length > 1) {
                            String decimalPlaces = strs[1].substring(0, Math.min(4, strs[1].length()));
                            value = strs[0] + "." + decimalPlaces;
                        }
                        Log.d("GPS: DATA processed");
                    }
                    device.onData(tag, value);
                }
            }
        }
    }
    /**
     * Views may only be added on the UI thread, so creation is posted there. Several readings can
     * queue runnables before the first one adds the device, so the map is checked again under the
     * fragment's lock. Later runnables then feed the existing widget instead of adding a
     * duplicate.
     */
    private void createAndAdd(final String deviceId, final String tag, final String value) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (GpsPositionFragment.this) {
                    if (devices.containsKey(deviceId)) {
                        devices.get(deviceId).onData(tag, value);
                    } else {
                        DeviceTracking device = new DeviceTracking(eventBus, mActivity);
                        //dont create and add if device id is bad
                        if (device.initializeDeviceId(deviceId)) {
                            // Index 0 places the widget at the top of the container.
                            dataWidgetContainer.addView(device, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            devices.put(deviceId, device);
                            device.onData(tag, value);
                        }
                    }
                }
            }
        });
    }

    public void viewMonitor() {
        mActivity.addFragment(new MyVitalsFragment(), true, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.viewMonitor:
                viewMonitor();
                break;
        }
    }

    /**
     * Stores 1 under "ld_busy_tab" in the "ld_busy" preferences, the value onAldevoConnected reads
     * back.
     */
    public void UpdateLDListener(boolean isbusy){
        final SharedPreferences prefs = mActivity.getSharedPreferences("ld_busy", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ld_busy_tab", 1);
        editor.commit();
    }

    @Subscribe
    public void onAldevoConnected(ConnectedEvent event) {
        // Runs only while the fragment is visible. For example, with cur_pos 2 and ld_busy_tab 0
        // the listener is registered again; with cur_pos 3 or ld_busy_tab 1 nothing happens. Both
        // values default to 1 when absent.
        if(isVisible()) {
            final SharedPreferences prefs = mActivity.getSharedPreferences("ld_busy", Context.MODE_PRIVATE);
            int cur_pos = prefs.getInt("cur_pos", 1);
            int ld_busy_tab = prefs.getInt("ld_busy_tab", 1);
            if (cur_pos != 3 && ld_busy_tab != 1) {
                localDataService.registerListener(this);
                UpdateLDListener(true);
            }
        }
    }

    /**
     * With steps on, the first button offers stop, and the second offers resume or pause depending
     * on the static isPaused. With steps off, the first button offers start and the second is
     * hidden.
     */
    private void updateActivity(boolean on) {
        if (on) {
            tv_activity.setText(R.string.stop_activity);
            tv_activity.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_stop), null);
            if (StepsDataProvider.isPaused) {
                tv_activity2.setText(R.string.resume_activity);
                tv_activity2.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_play_arrow), null);
            } else {
                tv_activity2.setText(R.string.pause_activity);
                tv_activity2.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_pause), null);
            }
            tv_activity2.setVisibility(View.VISIBLE);
        } else {
            tv_activity.setText(R.string.start_activity);
            tv_activity.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_play_arrow), null);
            tv_activity2.setVisibility(View.GONE);
        }
    }

    /**
     * The steps provider could not connect to Google Fit: where the user can resolve it (sign in,
     * consent), that screen is shown, and the provider reconnects once it is done.
     */
    @Subscribe
    public void onRequestSignin(RequestSigninEvent event) {
        // Results without a resolution are dropped without notice.
        if (event.getResult().hasResolution()) {
            try {
                // The screen is started through the activity with request code 1001, the code
                // onActivityResult below matches.
                event.getResult().startResolutionForResult(mActivity, REQUEST_FIT_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                Log.e("Google Fit sign-in could not be started", e);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FIT_SIGN_IN) {
            // Any result code, including cancel, goes to the steps provider, which decides whether
            // to reconnect.
            stepsDataProvider.onSignInDone(resultCode, data);
        }
    }

    @Subscribe
    public void onProviderChanged(ProviderActivationEvent providerActivationEvent) {
        Providers provider = providerActivationEvent.getProvider();
        if (provider != null) {
            if (provider.equals(Providers.STEPS)) {
                updateActivity(providerActivationEvent.isOn());
            }
        }
    }

    /**
     * Sets ignoreClicks, not dontRender, so readings still render while switch changes are neither
     * saved nor posted.
     */
    public void doNotRender() {
        ignoreClicks = true;
    }
}
