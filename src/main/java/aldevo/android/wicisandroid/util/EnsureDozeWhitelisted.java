/*
 * Asks the user to exempt the app from battery optimizations on Android 6.0 and later, and only
 * when no exemption exists yet.
 */
package aldevo.android.wicisandroid.util;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.google.inject.Inject;

public class EnsureDozeWhitelisted {

    private final Application app;
    private final PowerManager powerManager;

    @Inject
    public EnsureDozeWhitelisted(Application app, PowerManager powerManager) {
        this.app = app;
        this.powerManager = powerManager;
    }

    public void ensureWhitelisted() {
        // isIgnoringBatteryOptimizations and the settings action were added in API 23, so older
        // releases skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Intent intent = new Intent();

            if (!powerManager.isIgnoringBatteryOptimizations(app.getPackageName())) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + app.getPackageName()));
                // Needed because the activity is started from the application context, not from an
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                app.getApplicationContext().startActivity(intent);
            }
        }
    }
}
