/*
 * Shows one tracked device as its name above a table with one row per widget reference, and fills
 * those rows from data that the device's driver mapper renders. The constructor registers the view
 * on the Guava event bus and inflates its layout. initializeDeviceId then finds the DataDriver for
 * the device id and binds that driver's UiMapper to this view as its renderer. onData passes
 * tag/value pairs to the mapper, and this view implements the mapper's UiRenderer callbacks
 * createWidgets and setValue; setValue does nothing for a widget reference until createWidgets has
 * built its row. ProviderActivationEvent posts show or hide single sensor rows or the whole
 * device, and turn rendering on or off.
 */
package aldevo.android.wicisandroid;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import roboguice.RoboGuice;

import aldevo.android.wicisandroid.local.ProviderActivationEvent;
import aldevo.android.wicisandroid.local.Providers;
import aldevo.android.wicisandroid.remote.driver.DriverLoader;
import aldevo.android.wicisandroid.remote.driver.DriverRequest;
import aldevo.monitor.shared.bluetooth.DataDriver;
import aldevo.monitor.shared.bluetooth.configuration.UiVariable;
import aldevo.monitor.shared.bluetooth.configuration.UiWidget;
import aldevo.monitor.shared.bluetooth.internal.mapper.UiMapper;

public class DeviceTracking extends TableLayout implements UiMapper.UiRenderer {

    /**
     * Its text is the device id. Its visibility is what deviceIsVisible reports, and
     * onProviderChanged compares event device names against its text.
     */
    private TextView deviceName;
    /**
     * Holds one TableRow per widget reference, and each row wraps exactly one
     * DeviceWidgetTracking; onProviderChanged hides a sensor by hiding that row.
     */
    private TableLayout deviceVariablesContainer;
    /**
     * Stays null until initializeDeviceId finds a driver; onData drops every pair while it is
     * null.
     */
    private UiMapper uiMapper;
    /**
     * Keyed by widgetRef with at most one widget per reference. Entries are added only inside the
     * runnable that createWidgets posts, so they exist only once that runnable has run.
     */
    private Map<String, DeviceWidgetTracking> deviceWidgets = new HashMap<String, DeviceWidgetTracking>();
    /**
     * Volatile, so a value written by render on one thread is seen by onData running on another.
     */
    private volatile boolean shouldRender;
    private EventBus eventBus;
    /**
     * Resolved from the RoboGuice injector of the constructing context.
     */
    private final DriverLoader drivers;
    /**
     * The hosting activity, whose flags (isGPSOn, isActivOn, isStepTrackOn, isAccelOn, isUSAUnits)
     * choose which rows are visible, their backgrounds, their header labels and the unit
     * conversion. It is null when the context is of another type.
     */
    NewMainActivity mActivity;


    public DeviceTracking(EventBus eventBus, Context context) {
        super(context);
        this.eventBus = eventBus;
        // Registering on the bus is what lets the @Subscribe method onProviderChanged receive
        // ProviderActivationEvent posts.
        eventBus.register(this);
        drivers = RoboGuice.getInjector(context).getInstance(DriverLoader.class);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view (third argument true) puts the layout's children under this
        // table, so the findViewById calls below can find deviceName and deviceVariables.
        inflater.inflate(R.layout.device_view_tracking, this, true);

        deviceName = (TextView) findViewById(R.id.deviceName);
        deviceVariablesContainer = (TableLayout) findViewById(R.id.deviceVariables);
        shouldRender = true;
        this.mActivity = context instanceof NewMainActivity ? (NewMainActivity)context : null;
    }

    /**
     * Passing false makes onData discard incoming pairs. onProviderChanged calls this with the
     * event's on/off state when the whole device is shown or hidden.
     */
    public void render(boolean val) {
        shouldRender = val;
    }

    public boolean deviceIsVisible() {
        return deviceName.getVisibility() == VISIBLE;
    }

    /**
     * Returns false when the loader has no driver for the id; uiMapper is then left as it was. The
     * name text is set through post so that the view change runs on the UI thread, whatever thread
     * calls this.
     */
    public boolean initializeDeviceId(final String deviceId) {
        post(new Runnable() {
            @Override
            public void run() {
                deviceName.setText(deviceId);
            }
        });
        DriverRequest request = new DriverRequest();
        request.setDeviceId(deviceId);
        final DataDriver driver = drivers.get(request);
        boolean initialized;
        if (driver == null) {
            initialized = false;
        } else {
            uiMapper = driver.getUiMapper();
            // From here on, the mapper's UiRenderer calls (createWidgets, setValue) arrive at this
            // view.
            uiMapper.setRenderer(this);
            initialized = true;
        }
        return initialized;
    }

    /**
     * Forwards a pair only when rendering is on and a mapper is bound; otherwise the pair is lost
     * and not queued.
     */
    public void onData(String tag, String value) {
        // Printed before the checks, so pairs that are later dropped are logged as well.
        System.out.println("Device.onData tag = [" + tag + "], value = [" + value + "]");
        if (!shouldRender) {
            return;
        }
        if (uiMapper == null) {
            return;
        }
        uiMapper.renderData(tag, value);
    }

    /**
     * Works in two phases. On the calling thread it picks the first variable of each widgetRef
     * that has no widget yet. For example, variables gps#0, gps#1 and steps#0 with no widgets give
     * the list [gps#0, steps#0]. A posted runnable then builds one row per picked variable and
     * afterwards sets headers, icons and backgrounds for every variable passed in.
     */
    @Override
    public void createWidgets(Collection<UiWidget> widgetsConf, final Collection<UiVariable> uiVariables) {
        // A later config with the same widgetRef replaces an earlier one.
        final Map<String, UiWidget> widgetConfiguration = new HashMap<String, UiWidget>();
        for (final UiWidget widget : widgetsConf) {
            widgetConfiguration.put(widget.widgetRef, widget);
        }
        final List<UiVariable> createWidgets = new ArrayList<UiVariable>();
        Set<String> toCreateWidgetTypes = new HashSet<String>();
        for (UiVariable ui : uiVariables) {
            // The set keeps the list free of duplicates within this call, and getWidget skips
            // references whose widgets already exist.
            if (getWidget(ui.widgetRef) == null && !toCreateWidgetTypes.contains(ui.widgetRef)) {
                createWidgets.add(ui);
                toCreateWidgetTypes.add(ui.widgetRef);
            }
        }
        // All view construction happens in this runnable so that it runs on the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                for (UiVariable ui : createWidgets) {
                    DeviceWidgetTracking deviceWidget = new DeviceWidgetTracking(getContext());
                    TableRow row = new TableRow(getContext());
                    // Margins are 5 above and 10 below. The same values are set on the row and
                    // again on its table layout params.
                    TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 5, 0, 10);
                    row.addView(deviceWidget);
                    row.setLayoutParams(params);
                    TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                    tableParams.setMargins(0, 5, 0, 10);
                    deviceVariablesContainer.addView(row, tableParams);
                    // Registered before the visibility check, so onProviderChanged can later reach
                    // this row through the widget's getParent.
                    deviceWidgets.put(ui.widgetRef, deviceWidget);
                    // This code is to hide widgets at initializing stage.
                    if(mActivity != null &&
                            ((ui.widgetRef.equals("gpsother") || ui.widgetRef.equals("gps")) && !mActivity.isGPSOn
                                    || ui.widgetRef.equals("activity") && !mActivity.isActivOn
                                    || ui.widgetRef.equals("steps") && !mActivity.isStepTrackOn
                                    || ui.widgetRef.equals("accel") && !mActivity.isAccelOn)) {

                        // The branch chosen matches the disabled provider that put the row here.
                        // The background is set now so the row already has it when an event makes
                        // it visible; the second loop sets it only for providers that are on.
                        if(ui.widgetRef.equals("gps") && !mActivity.isGPSOn){
                            deviceWidget.setBackground(mActivity.getResources().getDrawable(R.drawable.bg_gps));
                        }
                        else if(ui.widgetRef.equals("gpsother") && !mActivity.isGPSOn){
                            deviceWidget.setBackground(mActivity.getResources().getDrawable(R.drawable.bg_gps_other));
                        }
                        else if(ui.widgetRef.equals("activity") && !mActivity.isActivOn){
                            deviceWidget.setBackground(mActivity.getResources().getDrawable(R.drawable.bg_activity));
                        }
                        else if(ui.widgetRef.equals("steps") && !mActivity.isStepTrackOn){
                            deviceWidget.setBackground(mActivity.getResources().getDrawable(R.drawable.bg_steps));
                        }
                        else if(ui.widgetRef.equals("accel") && !mActivity.isAccelOn){
                            deviceWidget.setBackground(mActivity.getResources().getDrawable(R.drawable.bg_accel));
                        }
                        // Hides the row, which is the same ViewGroup that onProviderChanged
                        // switches between VISIBLE and GONE.
                        row.setVisibility(GONE);
                    }
                }
                // Runs for every variable, including those whose widget existed before this call,
                // so headers and icons are applied again each time.
                for (UiVariable ui : uiVariables) {
                    final DeviceWidgetTracking widget = getWidget(ui.widgetRef);
                    widget.setGravity(Gravity.CENTER);
                    // gpsother headers containing "Altitude" or "Speed" are replaced by labels
                    // with units that match setValue's conversion at positions 0 and 2.
                    if (ui.widgetRef.equals("gpsother")) {
                        if (ui.headerText.contains("Altitude")) {
                            if (mActivity.isUSAUnits){
                                widget.setHeader(ui.positionInWidget, "Altitude(f)", ui.headerFontSize, mActivity);
                            }
                            else {
                                widget.setHeader(ui.positionInWidget, "Altitude(m)", ui.headerFontSize, mActivity);
                            }
                        }
                        else if (ui.headerText.contains("Speed")) {
                            if (mActivity.isUSAUnits){
                                widget.setHeader(ui.positionInWidget, "Speed(m/h)", ui.headerFontSize, mActivity);
                            }
                            else {
                                widget.setHeader(ui.positionInWidget, "Speed(km/h)", ui.headerFontSize, mActivity);
                            }
                        }
                        else {
                            widget.setHeader(ui.positionInWidget, ui.headerText, ui.headerFontSize, mActivity);
                        }
                    }
                    else {
                        widget.setHeader(ui.positionInWidget, ui.headerText, ui.headerFontSize, mActivity);
                    }
                    // Sets the icon from the UiWidget config whose widgetRef matches this
                    // variable.
                    widget.initialize(widgetConfiguration.get(ui.widgetRef));
                    if(ui.widgetRef.equals("gps") && mActivity.isGPSOn){
                        widget.setBackground(mActivity.getResources().getDrawable(R.drawable.bg_gps));
                    }
                    else if(ui.widgetRef.equals("gpsother") && mActivity.isGPSOn){
                        widget.setBackground(mActivity.getResources().getDrawable(R.drawable.bg_gps_other));
                    }
                    else if(ui.widgetRef.equals("activity") && mActivity.isActivOn){
                        widget.setBackground(mActivity.getResources().getDrawable(R.drawable.bg_activity));
                    }
                    else if(ui.widgetRef.equals("steps") && mActivity.isStepTrackOn){
                        widget.setBackground(mActivity.getResources().getDrawable(R.drawable.bg_steps));
                        if (ui.headerText.contains("Distance")) {
                            if (mActivity.isUSAUnits){
                                widget.setHeader(ui.positionInWidget, "Distance(miles)", ui.headerFontSize, mActivity);
                            }
                            else {
                                widget.setHeader(ui.positionInWidget, "Distance(km)", ui.headerFontSize, mActivity);
                            }
                        }
                    }
                    else if(ui.widgetRef.equals("accel") && mActivity.isAccelOn){
                        widget.setBackground(mActivity.getResources().getDrawable(R.drawable.bg_accel));
                    }
                }
            }
        });
    }

    /**
     * Routes GPS, ACCELEROMETER, ACTIVITY_RECOGNITION and STEPS events to their rows. Any other
     * event is checked against the device name and toggles the whole device.
     */
    @Subscribe
    public void onProviderChanged(ProviderActivationEvent providerActivationEvent) {
        // GONE also removes the view from the layout, so hidden rows take up no space.
        int newVisibility = providerActivationEvent.isOn() ? VISIBLE : GONE;
        // A GPS event toggles both the gps row and the gpsother row.
        if (providerActivationEvent.getProvider().equals(Providers.GPS)) {
            // Before its widgets are created the device has nothing to toggle.
            ViewParent gpsOtherView = deviceWidgets.containsKey("gpsother") ? deviceWidgets.get("gpsother").getParent() : null;
            ViewParent gpsView = deviceWidgets.containsKey("gps") ? deviceWidgets.get("gps").getParent() : null;
            if (gpsOtherView != null) {((ViewGroup) gpsOtherView).setVisibility(newVisibility);}
            if (gpsView != null) {((ViewGroup) gpsView).setVisibility(newVisibility);}
        }
        else if (providerActivationEvent.getProvider().equals(Providers.ACCELEROMETER)) {
            ViewParent parentView = deviceWidgets.containsKey("accel") ? deviceWidgets.get("accel").getParent() : null;
            if (parentView != null) {((ViewGroup) parentView).setVisibility(newVisibility);}
        }
        else if (providerActivationEvent.getProvider().equals(Providers.ACTIVITY_RECOGNITION)) {
            ViewParent parentView = deviceWidgets.containsKey("activity") ? deviceWidgets.get("activity").getParent() : null;
            if (parentView != null) {((ViewGroup) parentView).setVisibility(newVisibility);}
        }
        else if (providerActivationEvent.getProvider().equals(Providers.STEPS)) {
            ViewParent parentView = deviceWidgets.containsKey("steps") ? deviceWidgets.get("steps").getParent() : null;
            if (parentView != null) {
                // findViewById returns the first tv_value inside the row, which is the value of
                // the first detail column. It is cleared before the row is toggled.
                TextView stepsCountView = (TextView)((ViewGroup)parentView).findViewById(R.id.tv_value);
                if (stepsCountView != null){stepsCountView.setText("");}
                ((ViewGroup) parentView).setVisibility(newVisibility);
            }
        }
        else if (providerActivationEvent.getDevice().getName().toLowerCase().contains(deviceName.getText().toString().toLowerCase())) {
            // Once widgets exist, the table, the name and the rendering gate all follow the event
            // together.
            if (!deviceWidgets.isEmpty()) {
                // The table of all the device's widget rows is shown or hidden with its name.
                ViewParent parentView = deviceVariablesContainer;
                if (parentView != null) {
                    ((ViewGroup) parentView).setVisibility(newVisibility);
                    deviceName.setVisibility(newVisibility);
                    render(providerActivationEvent.isOn());
                }
            }
        }
    }

    /**
     * Adapts the value by widget reference and position, then writes it; a widgetType with no
     * widget is ignored. With isUSAUnits on, gpsother altitude "100" becomes 100 × 3.28084 =
     * 328.084, shown as "328", and speed "10" becomes 6.21371, shown as "6.2". A non-numeric value
     * on these paths throws NumberFormatException from Float.parseFloat on the caller's thread.
     */
    @Override
    public void setValue(final String widgetType, final int position, final String value, final String valueFontSize) {
        final DeviceWidgetTracking widget = getWidget(widgetType);
        // Set only for a steps altitude of "-1", so that value is shown as it is instead of the
        // "---" that setValue substitutes.
        boolean negativeValuesOk = false;
        if (widget != null) {
            String valueShow = value;
            if (widgetType.equalsIgnoreCase("gpsother")) {
                switch (position) {
                    case 0: // Altitude
                        if (mActivity.isUSAUnits){valueShow =  String.format("%.0f", Float.parseFloat(value) * 3.28084d);}
                        break;
                    case 2: // Speed
                        // String.format uses the default locale, so the decimal separator may be a
                        // comma.
                        if (mActivity.isUSAUnits){valueShow = String.format("%.1f", Float.parseFloat(value) * 0.621371d);}
                        break;
                }
            }
            else if (widgetType.equalsIgnoreCase("steps")) {
                switch (position) {
                    case 0: // Steps taken
                        // An empty step count is shown as "0".
                        if (value.equalsIgnoreCase("") || value.isEmpty()){valueShow = "0";}
                        break;
                    case 1:
                        // The sentinels -1 and -2 are replaced by setup prompts before the
                        // widget's own "-1" → "---" substitution can apply.
                        if (value.equalsIgnoreCase("-1")){valueShow = "Please setup weight";}
                        else if (value.equalsIgnoreCase("-2")){valueShow = "Please setup age";}
                        break;
                    case 2: // Distance traveled
                        // "-1" gives a GPS prompt. Otherwise metric values keep four decimals, for
                        // example "1.5" becomes "1.5000", and US values are multiplied by 0.621371
                        // first.
                        if (value.equals("-1")){valueShow = "Please Activate GPS";}
                        else if (mActivity.isUSAUnits){valueShow = String.format("%.4f", Float.parseFloat(value) * 0.621371d);}
                        else {valueShow = String.format("%.4f", Float.parseFloat(value));}
                        break;
                    case 3: // Altitude
                        if (value.equalsIgnoreCase("-1")){negativeValuesOk = true;}
                        else if (mActivity.isUSAUnits){valueShow = String.format("%.0f", Float.parseFloat(value) * 3.28084d);}
                        break;
                }
            }
            // setAnyValue writes the text unchanged. setValue shows "-1" as "---".
            if(negativeValuesOk){widget.setAnyValue(position, valueShow, valueFontSize);}
            else {widget.setValue(position, valueShow, valueFontSize);}
        }
    }

    /**
     * Returns null for a reference that createWidgets has not built yet.
     */
    private DeviceWidgetTracking getWidget(String widgetType) {
        return deviceWidgets.get(widgetType);
    }
}
