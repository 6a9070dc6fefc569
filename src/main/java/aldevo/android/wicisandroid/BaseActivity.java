package aldevo.android.wicisandroid;

import roboguice.activity.RoboFragmentActivity;

/**
 * Base of the app's activities without a shared toolbar: RoboGuice injects members on create and
 * views on setContentView.
 */
public class BaseActivity extends RoboFragmentActivity {
}
