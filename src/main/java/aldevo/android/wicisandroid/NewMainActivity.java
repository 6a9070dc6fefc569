package aldevo.android.wicisandroid;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

import aldevo.android.wicisandroid.util.MyPreferences;

/**
 * The app's main screen: a toolbar, the login and welcome area fl_splash_container, the content
 * area fl_main_container and a footer of tabs.
 */
public class NewMainActivity extends BaseActivity {
    private static final String TAG = "NewMainActivity";

    public static final int NO_SUBS = 0;
    public static final int LITE_SUBS = 1;
    public static final int FULL_SUBS = 2;

    public static final String ITEM_SKU_OLD = "wicis_subscription";
    public static final String ITEM_SKU_LITE = "wicis_subscription_lite";
    public static final String ITEM_SKU_FULL = "wicis_subscription_full";

    /**
     * Called on the UI thread with the result of a server call.
     */
    public interface Command {
        void execute(boolean result);
    }

    @Inject
    public EventBus eventBus;

    @InjectView(R.id.toolbar_header)
    public Toolbar toolbar_header;
    @InjectView(R.id.tl_footer)
    public TabLayout tl_footer;
    @InjectView(R.id.fl_splash_container)
    public FrameLayout fl_splash_container;
    @InjectView(R.id.fl_main_container)
    public FrameLayout fl_main_container;

    public String token;
    public String guid;
    public String sessionId;
    public String publicURL;
    public String lastError;
    public String dashboardId;
    public String firstName;
    public String lastName;
    public String userEmail;
    public String current_image_name;
    public String currentTier;
    public Uri imageUri;

    // Seconds to wait for the link before a queued command gives up.
    public int connectionWaitTimeout = 70;

    public boolean loggedIn;
    public boolean loginAttemptComplete;
    public boolean simulateSatConnections;
    public boolean debugSatNetwork;
    public boolean dashboardIsShared;
    public boolean facebookEnabled;
    public boolean startWithWearables;
    public boolean enableAppsFlyer;

    public boolean isStripped;
    public boolean isSubscribed;
    public boolean checkForGoogleSubscription;
    public int subscriptionStatus = NO_SUBS;
    public long subscriptionStartDate = -1;

    public boolean ThurayaIsAvailable;
    public boolean IGoIsAvailable;
    public boolean SidekickIsAvailable;

    public boolean isUSAUnits;
    public boolean isGPSOn;
    public boolean isAccelOn;
    public boolean isActivOn;
    public boolean isStepTrackOn;
    public boolean isGpsLatest;

    private FragmentManager.BackStackEntry lastBackStackEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_main);
        restoreSensorFlags();

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager manager = getSupportFragmentManager();
                int count = manager.getBackStackEntryCount();
                FragmentManager.BackStackEntry top = count > 0 ? manager.getBackStackEntryAt(count - 1) : null;
                // A popped entry is the one that was on top before; the new top is the previous one.
                if (lastBackStackEntry != null && (top == null || top.getId() < lastBackStackEntry.getId())) {
                    eventBus.post(new FragmentPoppedEvent(lastBackStackEntry, top));
                }
                lastBackStackEntry = top;
            }
        });
    }

    /**
     * The GPS screen's switches and the units setting, as they were last saved.
     */
    private void restoreSensorFlags() {
        SharedPreferences prefs = getSharedPreferences("gps_accell", MODE_PRIVATE);
        isGPSOn = prefs.getBoolean("gps_on", false);
        isAccelOn = prefs.getBoolean("accel_on", false);
        isActivOn = prefs.getBoolean("activity_on", false);
        isStepTrackOn = prefs.getBoolean("step_on", false);
        isUSAUnits = MyPreferences.getBooleanPref(this, "UNITS_STATUS");
    }

    /**
     * Shows in the toolbar whether GPS readings are coming in; may be called from any thread.
     */
    public void updateGpsLight(final boolean on) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toolbar_header.setLogo(on ? R.drawable.gps_light_on : R.drawable.gps_light_off);
            }
        });
    }

    /**
     * Shows fragment in the main container. With addToBackStack, the entry is named after the
     * fragment's class, so Back returns to the screen before it.
     */
    public void addFragment(Fragment fragment, boolean addToBackStack, boolean animate) {
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(R.anim.alpha_in, R.anim.alpha_out, R.anim.alpha_in, R.anim.alpha_out);
        }
        transaction.replace(R.id.fl_main_container, fragment, fragment.getClass().getName());
        if (addToBackStack) {
            transaction.addToBackStack(fragment.getClass().getName());
        }
        transaction.commitAllowingStateLoss();
    }
}
