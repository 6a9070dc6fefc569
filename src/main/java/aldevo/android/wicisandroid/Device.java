package aldevo.android.wicisandroid;

import android.content.Context;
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

public class Device extends TableLayout implements UiMapper.UiRenderer {

    private final DriverLoader drivers;
    private TextView deviceName;
    private TableLayout deviceVariablesContainer;
    private Map<String, DeviceWidget> deviceWidgets = new HashMap<String, DeviceWidget>();
    private UiMapper uiMapper;
    private EventBus eventBus;
    /**
     * Written by lifecycle calls on the UI thread and read in onData, which DataActivity calls
     * from the data listener's thread.
     */
    private volatile boolean shouldRender;
    NewMainActivity mActivity;

    public Device(EventBus eventBus, Context context) {
        super(context);
        this.eventBus = eventBus;
        this.eventBus.register(this);
        this.drivers = RoboGuice.getInjector(context).getInstance(DriverLoader.class);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.device_view, this, true);

        deviceName = (TextView) findViewById(R.id.deviceName);
        deviceVariablesContainer = (TableLayout) findViewById(R.id.deviceVariables);
        this.shouldRender = true;
        mActivity = (context instanceof NewMainActivity) ? (NewMainActivity) context : null;
    }

    public void render(boolean val) {
        shouldRender = val;
    }

    // return true if device is visible on gui
    public boolean deviceIsVisible()
    {
        return (deviceName.getVisibility() == View.VISIBLE);
    }

    //Shows the device id and loads its driver; returns false if no driver is available
    public boolean initializeDeviceId(final String deviceId) {
        // The name is set even when no driver is found and false is returned.
        this.post(new Runnable() {
            public void run() {
                deviceName.setText(deviceId);
            }
        });
        DriverRequest request = new DriverRequest();
        request.setDeviceId(deviceId);
        DataDriver driver = drivers.get(request);
        if (driver == null) {
            return false;
        }
        uiMapper = driver.getUiMapper();
        uiMapper.setRenderer(this);
        return true;
    }

    //call render data
    public void onData(String tag, String value) {
        System.out.println("Device.onData tag = [" + tag + "], value = [" + value + "]");
        // Data is dropped while paused, or when no driver mapper has been set.
        if (this.shouldRender && this.uiMapper != null) {
            this.uiMapper.renderData(tag, value);
        }
    }

    //renders widgets on screen
    public void createWidgets(Collection<UiWidget> widgetsConf, final Collection<UiVariable> uiVariables) { // display the specific widget
        final Map<String, UiWidget> widgetConfiguration = new HashMap<String, UiWidget>();

        //Adding all widgets to Map
        for (UiWidget widget : widgetsConf) {
            widgetConfiguration.put(widget.widgetRef, widget);
        }
        final List<UiVariable> createWidgets = new ArrayList<UiVariable>();

        //Used to check if widget is already present or not
        Set<String> toCreateWidgetTypes = new HashSet<String>();

        //checking all widgets for availability
        for (UiVariable ui : uiVariables) {
            // Skips references that already have a widget and duplicates within this call; e.g.
            // refs [hr, hr, temp] with hr already shown create only temp.
            if (this.getWidget(ui.widgetRef) == null) { //widget corresponding  to reference is not present
                if (!toCreateWidgetTypes.contains(ui.widgetRef)) { //widget not present in list
                    createWidgets.add(ui);
                    toCreateWidgetTypes.add(ui.widgetRef);
                }
            }
        }
        //rendering all widgets on GUI
        this.post(new Runnable() {
            public void run() {
                for (UiVariable ui : createWidgets) {
                    DeviceWidget deviceWidget = new DeviceWidget(getContext());
                    TableRow row = new TableRow(getContext());
                    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, 5, 0, 10);
                    row.addView(deviceWidget);
                    row.setLayoutParams(layoutParams);
                    TableLayout.LayoutParams params = new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 5, 0, 10);
                    deviceVariablesContainer.addView(row, params);
                    deviceWidgets.put(ui.widgetRef, deviceWidget);

                    //hide the widget if its data source is switched off in the activity
                    if(mActivity !=null)
                    {
                        //setting/not setting gps visibility
                        if (ui.widgetRef.equals("gpsother") || ui.widgetRef.equals("gps"))
                        {
                            if (mActivity.isGPSOn == false) //hide gps
                            {
                                row.setVisibility(View.GONE);
                            }
                        }

                        //setting/not setting activity visibility
                        else if(ui.widgetRef.equals("activity"))
                        {
                            if(mActivity.isActivOn  == false) //hide activity
                            {
                                row.setVisibility(View.GONE);
                            }
                        }

                        //setting/not step visibility
                        else if(ui.widgetRef.equals("steps"))
                        {
                            if(mActivity.isStepTrackOn  == false) //hide step
                            {
                                row.setVisibility(View.GONE);
                            }
                        }
                        else if(ui.widgetRef.equals("accel"))
                        {
                            if(mActivity.isAccelOn  == false) //hide acceleromter
                            {
                                row.setVisibility(View.GONE);
                            }
                        }
                    }

                }

                //rendering header text on gui and initializing the widgets
                for (UiVariable ui : uiVariables) {
                    DeviceWidget widget = getWidget(ui.widgetRef);
                    widget.setHeader(ui.positionInWidget, ui.headerText, ui.headerFontSize);
                    widget.initialize(widgetConfiguration.get(ui.widgetRef));
                }
            }
        });
    }

    //when a provider or device is activated or deactivated
    @Subscribe
    public void onProviderChanged(ProviderActivationEvent providerActivationEvent) {
        int newVisibility;
        // "On" shows the row, "off" uses GONE so the hidden row takes no space.
        if (providerActivationEvent.isOn()) //device activated
        {
            newVisibility = View.VISIBLE;
        } else //device deactivated
        {
            newVisibility = View.GONE;
        }

        //check if GPS stuff
        if (providerActivationEvent.getProvider().equals(Providers.GPS)) {
            // Hides the TableRow holding the widget, as createWidgets does, not the widget itself.
            // A device whose driver has no such widget, e.g. a wearable, has nothing to toggle.
            ViewParent gpsOtherView = this.deviceWidgets.containsKey("gpsother") ? this.deviceWidgets.get("gpsother").getParent() : null;
            ViewParent gpsView = this.deviceWidgets.containsKey("gps") ? this.deviceWidgets.get("gps").getParent() : null;

            if (gpsOtherView != null)
            {
                ((ViewGroup) gpsOtherView).setVisibility(newVisibility);
            }
            if (gpsView != null)
            {
                ((ViewGroup) gpsView).setVisibility(newVisibility);
            }
        } else if (providerActivationEvent.getProvider().equals(Providers.ACCELEROMETER)) {

            ViewParent parentView = this.deviceWidgets.containsKey("accel") ? this.deviceWidgets.get("accel").getParent() : null;
            if (parentView != null)
                ((ViewGroup) parentView).setVisibility(newVisibility);
        } else if (providerActivationEvent.getProvider().equals(Providers.ACTIVITY_RECOGNITION)) {

            ViewParent parentView = this.deviceWidgets.containsKey("activity") ? this.deviceWidgets.get("activity").getParent() : null;
            if (parentView != null)
                ((ViewGroup) parentView).setVisibility(newVisibility);

        } else if (providerActivationEvent.getProvider().equals(Providers.STEPS))
        //step sensor
        {

            ViewParent parentView = this.deviceWidgets.containsKey("steps") ? this.deviceWidgets.get("steps").getParent() : null;
            if (parentView != null)
                ((ViewGroup) parentView).setVisibility(newVisibility);
        } else {
            //hiding wearable devices stuff
            if (providerActivationEvent.getDevice().getName().toLowerCase().contains(deviceName.getText().toString().toLowerCase())) {
                if (!deviceWidgets.isEmpty()) {
                    // The table of all the device's widget rows is shown or hidden with its name.
                    ViewParent parentView = deviceVariablesContainer;
                    if (parentView != null) {
                        ((ViewGroup) parentView).setVisibility(newVisibility);
                        deviceName.setVisibility(newVisibility);//setting device name
                        render(providerActivationEvent.isOn());//hide/show widget

                    }
                }
            }
        }
    }

    //set Value on widget and convert to imperial if USA
    @Override
    public void setValue(String widgetType, int position, String value, String valueFontSize) { // display the value
        DeviceWidget widget = getWidget(widgetType);
        if (widget != null)//if widgetType exists
        {
            // Only position 0 of "temp" is converted; other positions pass through unchanged.
            if (widgetType.equalsIgnoreCase("temp")) //convert to fahrenheit
            {
                switch (position) {
                    case 0: //value position

                        //ensure Units are imperial and value is not default i.e -1f

                        if (mActivity != null && mActivity.isUSAUnits && (value.equalsIgnoreCase("-1.0") == false)) {
                            // 37.0 -> 1.8 * 37.0 + 32 = "98.60". %.2f uses the default locale, so
                            // the decimal separator follows the device settings.
                            value = String.format("%.2f", 1.8 * Float.parseFloat(value) + 32);
                        }


                        // "-1.0" becomes "-1" whatever the unit setting. A value already converted
                        // no longer equals "-1.0".
                        if(value.equalsIgnoreCase("-1.0"))
                        {
                            value = String.valueOf(-1);
                        }
                        break;

                }
            }

            widget.setValue(position, value, valueFontSize);
        }
    }

    /**
     * Returns null for a reference with no widget yet; setValue checks for it.
     */
    private DeviceWidget getWidget(String widgetType) {
        return this.deviceWidgets.get(widgetType);
    }
}
