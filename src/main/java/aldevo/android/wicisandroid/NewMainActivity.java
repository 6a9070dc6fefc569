package aldevo.android.wicisandroid;

import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;

import aldevo.android.wicisandroid.inapp.IabHelper;
import roboguice.inject.InjectView;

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
    private IabHelper iabHelper;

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
     * The in-app billing helper, created on first use; its setup is started by the caller.
     */
    public IabHelper getIABHelper() {
        if (iabHelper == null) {
            iabHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        }
        return iabHelper;
    }

    /**
     * Hides the soft keyboard from the focused view.
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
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
