package aldevo.android.wicisandroid;

import android.app.Application;
import android.content.Context;

import java.io.File;

import roboguice.RoboGuice;
import trikita.log.Log;

import aldevo.android.wicisandroid.di.AldevoModule;

/**
 * The app's Application: sets RoboGuice up with AldevoModule before any screen is injected.
 */
public class AldevoApplication extends Application {
    private static final String TAG = "AldevoApplication";

    private static AldevoApplication instance;

    // Latest heart rate reading, 0 while none is known.
    public int heartRate;

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        RoboGuice.setUseAnnotationDatabases(false);
        RoboGuice.getOrCreateBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE,
                RoboGuice.newDefaultRoboModule(this), new AldevoModule(this));
    }

    /**
     * Deletes the app's cached files.
     */
    public void clearApplicationData() {
        deleteRecursive(getCacheDir());
        Log.d(TAG, "Application cache cleared");
    }

    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
                child.delete();
            }
        }
    }
}
