/*
 * Restarts the app after a crash and lets the previously installed handler finish the crash
 * handling. A failure while scheduling the restart is caught and logged, so the previous handler
 * runs in every case.
 */
package aldevo.android.wicisandroid.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import trikita.log.Log;

import aldevo.android.wicisandroid.NewMainActivity;
import aldevo.android.wicisandroid.AldevoApplication;

/**
 * Once installed, this becomes the handler for uncaught exceptions on every thread. It schedules a
 * restart of the main screen, then hands the exception on to the previous default handler, which
 * ends the process.
 */
public class DefaultExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {
    private final Activity activity;
    /**
     * Set by install; null when no default handler existed, in which case the exception is only
     * logged here.
     */
    private Thread.UncaughtExceptionHandler previous;

    public DefaultExceptionHandler(Activity a) {
        activity = a;
    }

    /**
     * Call once: a second call would store this handler as previous, and uncaughtException would
     * then call itself.
     */
    public void install() {
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }


    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("DefaultExceptionHandler", "Thread " + thread.getName() + " had some trouble", ex);


        try {
            deferredRestart();
        } catch (Exception restartEx) {
            Log.e("DefaultExceptionHandler", "Failed to restart", restartEx);
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }

    private void deferredRestart() {


        Intent mStartActivity = new Intent(activity, NewMainActivity.class);
        // NEW_TASK lets the activity start from the alarm outside an existing task, and CLEAR_TOP
        // drops activities above an existing NewMainActivity.
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        int mPendingIntentId = 0;
        PendingIntent mPendingIntent = PendingIntent.getActivity(AldevoApplication.getContext(), mPendingIntentId, mStartActivity,
                PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) AldevoApplication.getContext().getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake a sleeping device, so the restart fires one
        // second from now or at the next wake-up.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);

    }
}
