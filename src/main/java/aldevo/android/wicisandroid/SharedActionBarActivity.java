package aldevo.android.wicisandroid;

import roboguice.activity.RoboFragmentActivity;

/**
 * Base of the activities whose layouts hold their own toolbar (toolbar_header); RoboGuice injects
 * members on create and views on setContentView.
 */
public class SharedActionBarActivity extends RoboFragmentActivity {
}
