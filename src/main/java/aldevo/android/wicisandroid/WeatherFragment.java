/*
 * Shows a weather forecast for the phone's position or for a location the user enters, and lets
 * the user step through the cached forecasts. Forecasts live in the shared WeatherCache, so
 * setData and the next/prev buttons only read the cache and its current position. A fetch runs
 * through loadWeather: the MyThread task may first wait up to about 70 seconds for a satellite
 * link, then fetches in the background and renders on the UI thread. The edit dialog fills the
 * custom_* fields, which loadWeather sends instead of GPS values and then saves to preferences.
 * renderForecast later reads those preferences back.
 */
package aldevo.android.wicisandroid;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.mt.mtframework.VoidFunction;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import roboguice.inject.InjectView;

import trikita.log.Log;

import aldevo.android.wicisandroid.local.UnitsStatusChangeEvent;
import aldevo.android.wicisandroid.local.mobile.GpsDataProvider;
import aldevo.android.wicisandroid.remote.ConnectionStatusProvider;
import aldevo.android.wicisandroid.remote.WeatherApi;
import aldevo.android.wicisandroid.remote.AldevoConnection;
import aldevo.android.wicisandroid.remote.AldevoConnectionListener;
import aldevo.android.wicisandroid.remote.model.DeviceAssociationResponse;
import aldevo.android.wicisandroid.remote.model.WeatherForecast;
import aldevo.android.wicisandroid.util.MyPreferences;
import aldevo.android.wicisandroid.util.WeatherCache;
import aldevo.android.wicisandroid.webapi.DeviceAssociationApi;

/**
 * Registered as the click listener for the four buttons in initComponents, and on the event bus
 * from onViewCreated until onDestroyView.
 */
public class WeatherFragment extends BaseFragment implements View.OnClickListener, AldevoConnectionListener{
    /**
     * Injected by RoboGuice from weather_fragment; they can be used from onViewCreated on, which
     * is why initComponents runs there.
     */
    @InjectView(R.id.lat_text) private TextView lat_text;
    @InjectView(R.id.lng_text) private TextView lng_text;
    @InjectView(R.id.cloud_coverage) private TextView cloud_coverage;
    @InjectView(R.id.humidity) private TextView humidity;
    @InjectView(R.id.air_temp) private TextView air_temp;
    @InjectView(R.id.wind_chill) private TextView wind_chill;
    @InjectView(R.id.frost_bite) private TextView frost_bite;
    @InjectView(R.id.snow_min) private TextView snow_min;
    @InjectView(R.id.snow_max) private TextView snow_max;
    @InjectView(R.id.wind_speed) private TextView wind_speed;
    @InjectView(R.id.wind_dir) private TextView wind_dir;
    @InjectView(R.id.precipitation_type) private TextView precipitation_type;
    @InjectView(R.id.precipitation) private TextView precipitation;
    @InjectView(R.id.surface_pressure) private TextView surface_pressure;
    @InjectView(R.id.alt_text) private TextView alt_text;
    @InjectView(R.id.date_weather) private TextView date_weather;
    @InjectView(R.id.update) private Button update;
    @InjectView(R.id.prev) private ImageButton prev;
    @InjectView(R.id.next) private ImageButton next;
    @InjectView(R.id.edit) private ImageButton edit;


    @javax.inject.Inject
    private WeatherApi weatherApi;
    @javax.inject.Inject
    private GpsDataProvider gpsProvider;
    @Inject private ConnectionStatusProvider connectionStatus;
    @javax.inject.Inject
    DeviceAssociationApi deviceAssociationApi;
    @javax.inject.Inject private EventBus eventBus;
    /**
     * Taken from the "guid" argument in onCreate, then replaced in onViewCreated by the activity
     * intent's extra, which may be null; the fetch itself uses mActivity.guid.
     */
    private String guid = "";
    private Intent weatherIntent;

    /**
     * Decimal strings written by the edit dialog and sent by loadWeather(true); they keep their
     * "0" defaults until the user presses Calculate.
     */
    String custom_lat = "0";
    String custom_long = "0";
    String custom_altitude = "0";

    @Inject
    private AldevoConnection connection;

    /**
     * Copied from the "isFrom" argument when present, otherwise left empty.
     */
    private String isFrom = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the fragment was created without a Bundle, so each key is
        // read only when it is present.
        Bundle b = getArguments();
        if (b != null) {
            if (b.containsKey("guid")) {
                guid = b.getString("guid");
            }
            if (b.containsKey("isFrom")) {
                isFrom = b.getString("isFrom");
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.weather_fragment,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initComponents();
        eventBus.register(this);

        // Must run after initComponents and registration, because setData may start a fetch at
        // once.
        weatherIntent = mActivity.getIntent();
        guid = weatherIntent.getStringExtra("guid");

        setData();
    }

    /**
     * Ends the bus registration made in onViewCreated, so a closed weather screen is not kept.
     */
    @Override
    public void onDestroyView() {
        eventBus.unregister(this);
        super.onDestroyView();
    }

    /**
     * Renders the entry at the cache's current position. With no cached list it blanks the view
     * and calls onUpdate, which fetches only if there is a GPS fix.
     */
    public void setData() {
        // Only writes a marker to standard output.
        System.out.println(">=<");
        WeatherCache weatherCache = WeatherCache.getInstance(mContext);
        List<WeatherForecast> list = weatherCache.getWeatherList();
        if (list == null || list.isEmpty()) {
            resetView();
        }
        // For a non-empty list the stored position is used as it is, so it has to be a valid index
        // for that list.
        if (list != null && !list.isEmpty()) {
            WeatherForecast forecast = list.get(weatherCache.getWeatherForecastPosition());
            renderForecast(forecast);
        }else{
            onUpdate();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            setData();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Needs mActivity and the injected views, so it can only be called after the view exists.
     */
    private void initComponents() {
        mActivity.toolbar_header.setTitleTextColor(getResources().getColor(android.R.color.white));
        mActivity.toolbar_header.setTitle("Weather");
        next.setOnClickListener(this);
        prev.setOnClickListener(this);
        update.setOnClickListener(this);
        edit.setOnClickListener(this);
    }

    /**
     * Posts the message to the UI thread, so it is safe to call from any thread; a null dialog is
     * ignored, and show() again on a dialog that is already showing keeps it open.
     */
    private void progressDialogOnThread(final ProgressDialog progressDialog, final String message) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog!=null) {
                    progressDialog.setMessage(message);
                    progressDialog.show();
                }
            }
        });
    }

    /**
     * Blocks the calling thread for one second; it is called only from doInBackground, never on
     * the UI thread.
     */
    private void mySleep(int seconds){
        try {
            TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * isFromEdit picks the source of the coordinates: the custom_* fields from the edit dialog, or
     * the GPS provider. It also picks which values end up in the custom_* preferences once the
     * fetch succeeds.
     */
    public void loadWeather(final boolean isFromEdit) {
        // The fetch runs on a worker thread and the result is handled on the UI thread, so the
        // failure is passed between them through this reference; null means success.
        final AtomicReference<WeatherApi.WeatherApiException> exception = new AtomicReference<>();
        VoidFunction threadFunction = new VoidFunction() {
            @Override
            public void Function() {
                WeatherCache weatherCache = WeatherCache.getInstance(mContext);
                try {
                    Log.d("Requesting weather data");
                    // With no patient guid yet, one is fetched from the device association and
                    // saved with its token before the weather request. If that lookup fails the
                    // request still goes out with the empty guid.
                    if (mActivity.guid == null || mActivity.guid.isEmpty()){
                        try {
                            DeviceAssociationResponse deviceAssociationResponse = deviceAssociationApi.getDeviceAssociationList();
                            mActivity.guid = deviceAssociationResponse.getPatientsGuid();
                            mActivity.token = deviceAssociationResponse.getToken();
                            MyPreferences.setPref(mActivity, "saved_guid", mActivity.guid);
                            MyPreferences.setPref(mActivity, "saved_token", mActivity.token);
                            Log.d("Recovered from empty guid(" + mActivity.guid + ") and token");
                        } catch (DeviceAssociationApi.DeviceAssociationApiException e) {
                            Log.e("Couldn't get the device association!");
                        }
                    }
                    // The altitude goes through Float.parseFloat and back to a string, so "1500"
                    // is sent as "1500.0"; a non-numeric altitude throws here before any request
                    // is made. The last argument is true only for GPS-based fetches.
                    weatherCache.setWeatherList(weatherApi.fetchWeather(
                            mActivity.guid,
                            isFromEdit ? custom_lat : gpsProvider.getLatitude(),
                            isFromEdit ? custom_long : gpsProvider.getLongitude(),
                            isFromEdit ? String.valueOf(Float.parseFloat(custom_altitude)) : String.valueOf(Float.parseFloat(gpsProvider.getAltitude())), !isFromEdit));
                    Log.d("Weather data request complete");
                } catch (WeatherApi.WeatherApiException ex) {
                    // Only WeatherApiException is caught; the cache keeps its previous list, and
                    // the UI step shows the message in a toast.
                    exception.set(ex);
                    Log.d("Weather data request exception");
                    // Clears the paused flag that onPreExecute may have set, so the power mode is
                    // not left paused after a failure.
                    connectionStatus.getPowerModeManager().getPowerMode().setInReachPaused(false);
                }
            }
        };
        VoidFunction uiFunction = new VoidFunction() {
            @Override
            public void Function() {
                WeatherCache weatherCache = WeatherCache.getInstance(mContext);
                if (exception.get() != null) {
                    handleError(exception.get());
                } else {
                    // A successful edited fetch saves the custom location and sets the flag. A GPS
                    // fetch clears the flag and stores "0" strings, which renderForecast then
                    // replaces with the GPS position.
                    if(isFromEdit) {
                        MyPreferences.setPref(mActivity, "is_weather_edited", true);
                        MyPreferences.setPref(mActivity, "custom_latitude", custom_lat);
                        MyPreferences.setPref(mActivity, "custom_longitude", custom_long);
                        MyPreferences.setPref(mActivity, "custom_altitude", custom_altitude);
                    }else{
                        MyPreferences.setPref(mActivity, "is_weather_edited", false);
                        MyPreferences.setPref(mActivity, "custom_latitude", "0");
                        MyPreferences.setPref(mActivity, "custom_longitude", "0");
                        MyPreferences.setPref(mActivity, "custom_altitude", "0");
                    }
                    // Shows the fourth forecast (the last one if fewer) and keeps it as the
                    // cache position, so next and prev step from the entry shown.
                    weatherCache.setWeatherForecastPosition(3);
                    renderForecast(weatherCache.getWeatherList().get(weatherCache.getWeatherForecastPosition()));
                }
                // Runs on both the success and the error path, but only if the task reaches its UI
                // step (doQuery true and fragment still added).
                connectionStatus.getPowerModeManager().getPowerMode().setInReachPaused(false);
            }

            private void handleError(WeatherApi.WeatherApiException e) {
                Toast.makeText(AldevoApplication.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }

        };

        // From Honeycomb on, plain execute() runs tasks one after another on a single shared
        // thread; the thread pool executor lets this long satellite wait run beside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new MyThread().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, threadFunction, uiFunction);
        } else {
            new MyThread().execute(threadFunction, uiFunction);
        }
    }

    /**
     * Location text comes from one of three sources: stored custom values when there is no usable
     * fix, stored custom values in the primary colour when the edited flag is set, or live GPS
     * values. Then each forecast field is written through setText.
     */
    public void renderForecast(WeatherForecast forecast) {

        if (forecast==null){
            resetView();
            return;
        }
        // A provider reporting "---" for latitude or longitude counts as having no fix, just like
        // hasLocation() being false.
        if(!gpsProvider.hasLocation() || gpsProvider.getLatitude().equalsIgnoreCase("---") || gpsProvider.getLongitude().equalsIgnoreCase("---")){
            lat_text.setTextColor(getResources().getColor(android.R.color.black));
            lng_text.setTextColor(getResources().getColor(android.R.color.black));
            alt_text.setTextColor(getResources().getColor(android.R.color.black));
            lat_text.setText("Latitude: " + String.format("%.4f",Float.parseFloat(MyPreferences.getNZPref(mActivity, "custom_latitude"))));
            lng_text.setText("Longitude: " + String.format("%.4f",Float.parseFloat(MyPreferences.getNZPref(mActivity, "custom_longitude"))));
            // Altitude is stored in metres and multiplied by 3.28084 for US units, so 1000 m shows
            // as "Altitude: 3281(f)".
            if(!mActivity.isUSAUnits)
                alt_text.setText("Altitude: " + String.format("%.0f",Float.parseFloat(MyPreferences.getNZPref(mActivity, "custom_altitude"))) + "(m)");
            else
                alt_text.setText("Altitude: " + String.format("%.0f",  (Float.parseFloat(MyPreferences.getNZPref(mActivity, "custom_altitude")) * 3.28084)) + "(f)");
        }else {
            // The primary colour marks coordinates the user entered, even while a live fix exists.
            if (MyPreferences.getBooleanPref(mActivity, "is_weather_edited")){
                lat_text.setTextColor(getResources().getColor(R.color.colorPrimary));
                lng_text.setTextColor(getResources().getColor(R.color.colorPrimary));
                alt_text.setTextColor(getResources().getColor(R.color.colorPrimary));
                lat_text.setText("Latitude: " + String.format("%.4f",Float.parseFloat(MyPreferences.getNZPref(mActivity, "custom_latitude"))));
                lng_text.setText("Longitude: " + String.format("%.4f",Float.parseFloat(MyPreferences.getNZPref(mActivity, "custom_longitude"))));
                if(!mActivity.isUSAUnits)
                    alt_text.setText("Altitude: " + String.format("%.0f",Float.parseFloat(MyPreferences.getNZPref(mActivity, "custom_altitude"))) + "(m)");
                else
                    alt_text.setText("Altitude: " +  String.format("%.0f",((Float.parseFloat(MyPreferences.getNZPref(mActivity, "custom_altitude")) * 3.28084))) + "(f)");
            }else {
                // With live GPS and no edit, the GPS position is shown and also written to the
                // custom_* preferences, so the no-fix branch can fall back to the last known
                // position.
                lat_text.setTextColor(getResources().getColor(android.R.color.black));
                lng_text.setTextColor(getResources().getColor(android.R.color.black));
                alt_text.setTextColor(getResources().getColor(android.R.color.black));
                lat_text.setText("Latitude: " + String.format("%.4f",Float.parseFloat(gpsProvider.getLatitude())));
                lng_text.setText("Longitude: " + String.format("%.4f",Float.parseFloat(gpsProvider.getLongitude())));
                if(!mActivity.isUSAUnits)
                    alt_text.setText("Altitude: " + String.format("%.0f",Float.parseFloat(gpsProvider.getAltitude())) + "(m)");
                else
                    alt_text.setText("Altitude: " + String.format("%.0f", (Float.parseFloat(gpsProvider.getAltitude()) * 3.28084)) + "(f)");
                // Stored with a dot whatever the phone's locale, as Float.parseFloat reads them back.
                MyPreferences.setPref(mActivity, "custom_latitude",String.format(Locale.US, "%.4f",Float.parseFloat(gpsProvider.getLatitude())));
                MyPreferences.setPref(mActivity, "custom_longitude",String.format(Locale.US, "%.4f",Float.parseFloat(gpsProvider.getLongitude())));
                MyPreferences.setPref(mActivity, "custom_altitude",String.format(Locale.US, "%.0f",Float.parseFloat(gpsProvider.getAltitude())));
            }
        }


        // The raw string is passed as well as the label, so setText can catch the -1 marker before
        // the formatted text is used.
        setText(cloud_coverage, forecast.getTotalCloudPercent(), "Total Cloud Percent: " + forecast.getTotalCloudPercent() + "%");
        setText(humidity, forecast.getHumidityPercent(), "Humidity Percent: " + forecast.getHumidityPercent() + "%");

        // The temperature is read as Fahrenheit and converted for metric display, e.g. 32 becomes
        // "0.0 ℃". A -1 value becomes "---", because setText checks the raw string.
        if(!mActivity.isUSAUnits)
            setText(air_temp, forecast.getAirTemperature(), "Air Temperature" + ": " + String.format("%.1f", getCelsiusFromFahrenheit(Float.parseFloat(forecast.getAirTemperature()))) + " ℃");
        else
            setText(air_temp, forecast.getAirTemperature(), "Air Temperature" + ": " + String.format("%.1f", Float.parseFloat(forecast.getAirTemperature())) + " ℉");
        setText(wind_chill, forecast.getWindChill(), "Wind Chill: " + forecast.getWindChill());
        setText(frost_bite, forecast.getFrostBiteMinutes(), "Frost bite: " + forecast.getFrostBiteMinutes() + " mins");
        setText(snow_min, forecast.getSnowMinInches(), "Snow min: " + forecast.getSnowMinInches() + " inches");
        setText(snow_max, forecast.getSnowMaxInches(), "Snow max: " + forecast.getSnowMaxInches() + " inches");
        setText(wind_speed, forecast.getWindSpeedKnots(), "Wind Speed: " + forecast.getWindSpeedKnots() + " Knots");
        // The wind direction is parsed as a double before the -1 check, so this line runs whatever
        // the value is.
        String windDirection = headingToString(forecast.getWindDirectionAsDouble());
        setText(wind_dir, forecast.getWindDirection(), "Wind Direction" + ": " + windDirection);
        setText(precipitation_type, forecast.getPrecipitationType(), "Precipitation Type: " + forecast.getPrecipitationType());
        setText(precipitation, forecast.getPrecipitation(), "Precipitation: " + forecast.getPrecipitation());
        setText(surface_pressure, forecast.getSurfacePressure(),"Surface Pressure" + ": " + forecast.getSurfacePressure() + " mb");

        date_weather.setText("Date: " + forecast.getDate());
    }
    /**
     * "-1" and "-1.0" mark a missing value. The label up to its first colon is kept, so "Snow min:
     * -1 inches" becomes "Snow min: ---". The formatted text must contain a colon.
     */
    private void setText(TextView textView, String value, String formatted) {
        if("-1".equals(value) || "-1.0".equals(value))
            textView.setText(formatted.substring(0, formatted.indexOf(":"))+ ": ---");
        else
            textView.setText(formatted);
    }

    /**
     * Blanks the fields to "---" when there is no forecast; the snow, altitude and
     * position-independent buttons keep whatever they showed.
     */
    private void resetView() {
        lat_text.setText("Latitude: ---");
        lng_text.setText("Longitude: ---");
        cloud_coverage.setText("Total Cloud Percent: ---");
        humidity.setText("Humidity Percent: ---");
        air_temp.setText("Air Temperature: ---");
        wind_chill.setText("Wind Chill: ---");
        frost_bite.setText("Frost bite: ---");
        wind_speed.setText("Wind Speed Knots: ---");
        wind_dir.setText("Wind Direction: ---");
        precipitation_type.setText("Precipitation Type: ---");
        precipitation.setText("Precipitation: ---");
        surface_pressure.setText("Surface Pressure: ---");
        date_weather.setText("Date: ---");
    }

    /**
     * Moves forward only while a later entry exists, so the position stays at most size-1; at the
     * end the button does nothing.
     */
    public void onNext() {
        WeatherCache weatherCache = WeatherCache.getInstance(mContext);
        int pos = weatherCache.getWeatherForecastPosition();
        List<WeatherForecast> list = weatherCache.getWeatherList();
        if (list != null) {
            if(pos<list.size()-1) {
                weatherCache.setWeatherForecastPosition(++pos);
                renderForecast(list.get(pos));
            }
        }
    }

    /**
     * Stops at index 0. It reads the list without a null check, so it relies on a list existing
     * whenever the position is above 0.
     */
    public void onPrevious() {
        WeatherCache weatherCache = WeatherCache.getInstance(mContext);
        List<WeatherForecast> list = weatherCache.getWeatherList();
        int pos = weatherCache.getWeatherForecastPosition();
        if(pos!= 0) {
            weatherCache.setWeatherForecastPosition(--pos);
            renderForecast(list.get(pos));
        }
    }

    /**
     * Example: 212 °F gives (212-32)*5/9 = 100 °C.
     */
    public float getCelsiusFromFahrenheit(float fahrenheit) {
        return ((fahrenheit - 32) * 5) / 9;
    }
    /**
     * Fetches only with a usable GPS fix. Without one, the alert is shown only when the fragment
     * is visible, so a hidden fragment calling setData raises no dialog.
     */
    public void onUpdate() {
        if(gpsProvider!=null && gpsProvider.hasLocation() && !gpsProvider.getLatitude().equalsIgnoreCase("---") && !gpsProvider.getLongitude().equalsIgnoreCase("---")) {
            loadWeather(false);
        }else if(isVisible()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);
            builder.setMessage("GPS coordinates are not available");
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    public void viewMonitor(){
        mActivity.addFragment(new MyVitalsFragment(), true, true);
    }

    /**
     * Turns a bearing in degrees into one of 16 compass points plus the number. Above 360 or below
     * -180 it returns "Unknown".
     */
    public String headingToString(double bearing) {
        // Bearings strictly between -180 and 0 are moved into 180..360, so -90 becomes 270.
        if ((bearing < 0) && (bearing > -180))
            bearing += 360.0;
        if ((bearing > 360) || (bearing < -180)) {
            return "Unknown";
        } else {
            String directionString[] = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW", "N"};
            // The 11.25 offset centres each 22.5° sector on its point. For 100: (111.25 % 360) /
            // 22.5 = 4.94, floor 4, giving "E (100.0 deg)". For 350: 361.25 % 360 = 1.25, index 0,
            // giving "N".
            String direction = directionString[(int) Math.floor(((bearing + 11.25) % 360) / 22.5)];
            return direction + " (" + bearing + " deg)";
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id; ids with no case are ignored.
        switch (v.getId()){
            case R.id.viewMonitor:
                viewMonitor();
                break;
            case R.id.next:
                onNext();
                break;
            case R.id.prev:
                onPrevious();
                break;
            case R.id.update:
                onUpdate();
                break;
            case R.id.edit:
                onEdit();
                break;
        }
    }

    /**
     * Builds the custom-location dialog. The user can type coordinates directly, or give a start
     * point with a distance and bearing to move from it. Calculate stores the result in the
     * custom_* fields and starts an edited fetch.
     */
    private void onEdit() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);

        View view = LayoutInflater.from(mActivity).inflate(R.layout.edit_weather_dialog, null);
        final TextView tv_curr_alt = (TextView) view.findViewById(R.id.tv_curr_alt);
        final EditText et_alt = (EditText) view.findViewById(R.id.et_altitude);
        final EditText et_lat = (EditText) view.findViewById(R.id.et_latitude);
        final EditText et_long = (EditText) view.findViewById(R.id.et_longitude);
        final TextView tv_dist = (TextView) view.findViewById(R.id.tv_dist);
        final EditText et_dist = (EditText) view.findViewById(R.id.et_distance);
        final EditText et_bearing = (EditText) view.findViewById(R.id.et_bearing);


        if(mActivity.isUSAUnits){
            tv_curr_alt.setText("Current altitude (f):");
            tv_dist.setText("Distance from here (mi):");
        }else{
            tv_curr_alt.setText("Current altitude (m):");
            tv_dist.setText("Distance from here (km):");
        }

        // Prefilled from GPS with Locale.US, so the decimal point is a dot that Double.parseDouble
        // can read back.
        if(gpsProvider.hasLocation()) {
            et_lat.setText(String.format(Locale.US, "%.4f",Float.parseFloat(gpsProvider.getLatitude())));
            et_long.setText(String.format(Locale.US, "%.4f",Float.parseFloat(gpsProvider.getLongitude())));
            // In US units the altitude is shown in feet: 1000 m / 0.3048 = 3281.
            if(mActivity.isUSAUnits) et_alt.setText(String.format("%.0f", Float.parseFloat(gpsProvider.getAltitude())/0.3048));
            else et_alt.setText(String.format("%.0f", Float.parseFloat(gpsProvider.getAltitude())));
        }

        alertDialog.setView(view);
        alertDialog.setPositiveButton("Calculate",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Latitude and longitude are required. A non-numeric entry in any field makes
                // parseDouble throw inside this click handler.
                if(!et_lat.getText().toString().trim().isEmpty() && !et_long.getText().toString().trim().isEmpty()) {
                    // With both distance and bearing the destination is computed; if either is
                    // blank the typed coordinates are used as they are.
                    if (!et_dist.getText().toString().trim().isEmpty() && !et_bearing.getText().toString().trim().isEmpty()){
                        double lat1 = Double.parseDouble(et_lat.getText().toString().trim());
                        double lon1 = Double.parseDouble(et_long.getText().toString().trim());
                        double dist = Double.parseDouble(et_dist.getText().toString().trim());
                        double bearing = Double.parseDouble(et_bearing.getText().toString().trim());
                        // Miles are turned into the kilometres the helpers expect: 10 mi becomes
                        // 16.09 km.
                        if(mActivity.isUSAUnits){
                            dist = 1.60934 * dist;
                        }

                        double newlat = calculateNewLatitude(lat1, lon1, dist, bearing);
                        double newlon = calculateNewLongitude(lat1, lon1, dist, bearing, newlat);
                        custom_lat = Double.toString(newlat);
                        custom_long = Double.toString(newlon);
                    }else{
                        custom_lat = et_lat.getText().toString().trim();
                        custom_long = et_long.getText().toString().trim();
                    }

                    // A blank altitude counts as 0. Feet are divided back to metres, so 3281
                    // becomes about 1000.2 m.
                    double altitude = 0;
                    if(!et_alt.getText().toString().trim().isEmpty()) altitude = Double.parseDouble(et_alt.getText().toString().trim());
                    if(mActivity.isUSAUnits) altitude = altitude / 3.28040;
                    custom_altitude = Double.toString(altitude);
                    // Starts the fetch before dismissing. The custom_* fields are already set, and
                    // the background step reads them.
                    loadWeather(true);
                    dialog.dismiss();
                }else{
                    Toast.makeText(mActivity, "Please enter latitude, longitude to calculate.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        alertDialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
    /**
     * Uses the destination formula on a sphere of 6,371,000 m, with dist in kilometres and bearing
     * in degrees clockwise from north.
     */
    private double calculateNewLatitude(double lat1, double lon1, double dist, double bearing){
        double φ1 = Math.toRadians(lat1);
        double λ1 = Math.toRadians(lon1);
        double earthsRadius = 6371000;
        double distance = dist * 1000;
        // 0.0174533 converts degrees to radians. From latitude 0, heading 0 for 111.19 km: the
        // angle is 111190/6371000 = 0.01745 rad, so the new latitude is 1.0°.
        double φ2 = Math.asin(Math.sin(φ1) * Math.cos(distance / earthsRadius) +
                Math.cos(φ1) * Math.sin(distance / earthsRadius) * Math.cos(bearing * 0.0174533));
        return Math.toDegrees(φ2);
    }
    /**
     * Needs the new latitude from calculateNewLatitude as lat2, so the two helpers must be called
     * in that order.
     */
    private double calculateNewLongitude(double lat1, double lon1, double dist, double bearing, double lat2){
        double φ1 = Math.toRadians(lat1);
        double φ2 = Math.toRadians(lat2);
        double λ1 = Math.toRadians(lon1);
        double earthsRadius = 6371000;
        double distance = dist * 1000;
        double λ2 = λ1 + Math.atan2(Math.sin(bearing * 0.0174533) * Math.sin(distance / earthsRadius) * Math.cos(φ1),
                Math.cos(distance / earthsRadius) - Math.sin(φ1) * Math.sin(φ2));
        // For example λ2 = 190° (3.316 rad): (3.316 + 9.425) % 6.283 = 0.175, minus π gives -2.967
        // rad, which is -170°.
        return Math.toDegrees((λ2 + 3 * Math.PI) % (2 * Math.PI) - Math.PI); // normalise to -180..+180°
    }

    @Subscribe
    public void onUnitsStatusChangeEvent(UnitsStatusChangeEvent event) {
    }
    @Override
    public void onTransmissionStarted() {
        // AldevoConnectionListener callbacks may come from another thread, so both are moved onto
        // the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAldevoConnected()) {
                }
            }
        });
    }


    @Override
    public void onTransmissionEnded() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
    /**
     * True only when the network is up and data was sent recently.
     */
    private boolean isAldevoConnected() {
        return connectionStatus.isConnectedToNetwork() && connectionStatus.isDataSentRecently();
    }

    /**
     * Runs functions[0] in the background, after waiting for a satellite link if needed, then
     * functions[1] on the UI thread. Callers must pass exactly these two functions in that order.
     */
    class MyThread extends AsyncTask<VoidFunction,String,Long> {
        /**
         * Set in doInBackground and run in onPostExecute, so the UI step runs on the main thread.
         */
        VoidFunction mUIFunction;
        ProgressDialog progressDialog;
        /**
         * True once the fetch is allowed: at once off the satellite network, or when the satellite
         * link reports internet status 4. onPostExecute checks it before running the UI step.
         */
        Boolean doQuery = false;

        public MyThread(){
        }

        /**
         * Runs on the UI thread before the background work. When the power mode's getInReachMode()
         * is on, it forces live mode and sets the paused flag, which the UI step clears later.
         */
        @Override
        protected void onPreExecute() {
            if(connectionStatus.getPowerModeManager().getPowerMode().getInReachMode()) {
                connectionStatus.getPowerModeManager().setLiveMode(true);
                connectionStatus.getPowerModeManager().getPowerMode().setInReachPaused(true);
            }

            // Not cancelable, so the user waits for the satellite loop, up to about 70 seconds, or
            // for the fetch.
            progressDialog= new ProgressDialog(mActivity);
            progressDialog.setMessage("Please wait...");
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Long doInBackground(VoidFunction... functions) {
            if(connectionStatus.onSatNetwork()){
                connectionStatus.getPowerModeManager().setLiveMode(true);
                boolean waitForConnection = false;
                int countSinceStatusChange = 0;
                for (int i = 0; i < 70; i++) {
                    if (doQuery) break;  // Exit early if we are doing the query
                    // Enough signal but not yet connected means the link is still coming up, so
                    // the message is shown only on the first pass.
                    if (connectionStatus.getInternetStatus() < 4 && connectionStatus.getSignalStrength()>3 && !connectionStatus.connectedState()) {
                        if (!waitForConnection) publishProgress("Connecting sat phone to the Internet.  Please wait... ("+i+")");
                        waitForConnection = true;
                    }else{
                        // Any other state resets the reconnect counter, so the counter only counts
                        // passes spent in the waiting branch.
                        countSinceStatusChange = 0;
                        if(connectionStatus.getSignalStrength()<= 3){
                            publishProgress("Signal Strength("+connectionStatus.getSignalStrength()+") is too low to connect("+ i + ")");
                        }else if(!connectionStatus.connectedState()){
                            publishProgress("Connection establishing..");
                        }
                        else if (connectionStatus.getInternetStatus() == 4){
                            publishProgress("Processing...");
                            // Ends the loop on the next pass, after the one-second sleep below.
                            doQuery = true;
                        }
                    }
                    try {
                        TimeUnit.SECONDS.sleep(1);
                        publishProgress(connectionStatus.getSatelliteConnectionDescription() + " ("+i+")");
                        // When internetStatus is still 0 after more than 10 checks -- reconnect
                        if(++countSinceStatusChange > 10){
                            if (connectionStatus.getInternetStatus() == 0) {
                                connectionStatus.getPowerModeManager().setLiveMode(true);
                                Log.d("Satellite:  Trying to connect again");
                                countSinceStatusChange = 0;
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // When connection attempt fails
                if(connectionStatus.getInternetStatus() != 4){
                    publishProgress("Connection attempt timed out..");
                    // On timeout, live mode is turned off again, but only in the mode that
                    // onPreExecute forced into live.
                    if (connectionStatus.getPowerModeManager().getPowerMode().getInReachMode()) {
                        connectionStatus.getPowerModeManager().setLiveMode(false);
                    }
                    mySleep(1);
                }
            }
            else doQuery = true;

            // Reads the two functions by position, so the caller's order (fetch, then UI) matters.
            VoidFunction f = functions[0];
            if (doQuery) {
                publishProgress("Fetching weather...");
                mySleep(1);
                f.Function();
            } else {
                // Without a query the UI step is also skipped in onPostExecute, so the paused flag
                // is not cleared on this path.
                progressDialog.dismiss();
            }
            mUIFunction = functions[1];

            return 0L;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if(progress[0] != null) {
                progressDialogOnThread(progressDialog, progress[0]);
            }
        }

        @Override
        protected void onPostExecute(Long result) {
            progressDialog.dismiss();
            // isAdded() keeps the UI step from touching views or the activity after the fragment
            // has been detached while the task ran.
            if (doQuery && isAdded()) {
                mUIFunction.Function();
            }
        }
    }

}
