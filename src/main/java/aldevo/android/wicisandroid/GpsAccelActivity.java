/*
 * Reads the four sensor switches saved in the "gps_accell" preferences and, for each one that is
 * on, prepares the provider and posts a ProviderActivationEvent(true, provider) on the Guava event
 * bus. Only GPS gets any preparation: the device location settings are checked and, if needed, the
 * user is sent to the settings screen or asked for fine-location permission. When started with the
 * "initialiseOnly" extra, the activity posts these events and then backs out at once.
 */
package aldevo.android.wicisandroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

import aldevo.android.wicisandroid.local.LocalDataListener;
import aldevo.android.wicisandroid.local.ProviderActivationEvent;
import aldevo.android.wicisandroid.local.Providers;
import aldevo.android.wicisandroid.remote.ConnectionStatusProvider;

public class GpsAccelActivity extends SharedActionBarActivity implements LocalDataListener {

    @InjectView(R.id.tb_header)
    Toolbar tb_header;

    @Inject
    private ConnectionStatusProvider connectionStatus;

    @Inject
    private EventBus eventBus;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps);
        // Same preference file and keys that GpsPositionFragment writes when its switches change,
        // so each missing key counts as off.
        final SharedPreferences prefs = getSharedPreferences("gps_accell", Context.MODE_PRIVATE);
        boolean accel = prefs.getBoolean("accel_on", false);
        boolean gps = prefs.getBoolean("gps_on", false);
        boolean activity = prefs.getBoolean("activity_on", false);
        boolean steps = prefs.getBoolean("step_on", false);

        // Preparing first and then posting means the GPS settings screen or permission prompt is
        // started before subscribers hear that GPS is on.
        if (accel) {
            ensureProviderActivated(Providers.ACCELEROMETER);
            eventBus.post(new ProviderActivationEvent(true, Providers.ACCELEROMETER));
        }

        if (gps) {
            ensureProviderActivated(Providers.GPS);
            eventBus.post(new ProviderActivationEvent(true, Providers.GPS));
        }

        if (activity) {
            ensureProviderActivated(Providers.ACTIVITY_RECOGNITION);
            eventBus.post(new ProviderActivationEvent(true, Providers.ACTIVITY_RECOGNITION));
        }

        if (steps) {
            ensureProviderActivated(Providers.STEPS);
            eventBus.post(new ProviderActivationEvent(true, Providers.STEPS));
        }

        // With this extra the screen only replays the saved provider states to the bus and then
        // closes, so callers can start it just for that side effect.
        if (getIntent().hasExtra("initialiseOnly")) {
            onBackPressed();
        }

        tb_header.setTitleTextColor(getResources().getColor(android.R.color.white));
        tb_header.setTitle("GPS Position");
    }

    /**
     * Does something only for GPS; ACCELEROMETER has an explicit empty case, and STEPS and
     * ACTIVITY_RECOGNITION reach no case and need nothing here.
     */
    private void ensureProviderActivated(Providers dataProvider) {
        switch (dataProvider) {
            case GPS:
                // LOCATION_PROVIDERS_ALLOWED holds a comma-separated list of enabled location
                // providers, so a list without "gps" means GPS is switched off in system settings.
                String allowedProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                if (!allowedProviders.contains("gps")) { //if gps is disabled
                    Intent gpsOptionsIntent = new Intent(
                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(gpsOptionsIntent);
                } else if (!canAccessLocation()) {
                    ActivityCompat.requestPermissions(this,  new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, 1337);
                }
                break;
            case ACCELEROMETER:
                break;
        }
    }

    private boolean canAccessLocation() {
        return (hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION));
    }

    private boolean hasPermission(String perm) {
        return (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, perm));
    }

    @Override
    public void onData(String deviceId, String tag, Object value) {

    }

    /**
     * Takes a View argument, the signature Android needs for a click handler declared in a layout,
     * and opens DataActivity.
     */
    public void viewMonitor(View view) {
        Intent intent = new Intent(this, DataActivity.class);
        startActivity(intent);
    }
}
