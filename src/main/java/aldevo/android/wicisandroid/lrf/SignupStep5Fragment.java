/*
 * Runs the subscription step of signup with the in-app billing helper. Once the activity exists it
 * starts billing setup and queries the inventory, then shows the positive panel for a verified
 * full or legacy subscription and the neutral panel otherwise. Buttons start a lite or full
 * purchase, open the account settings, cancel to a fresh main activity, or continue. After a
 * purchase succeeds or is already owned, isFrom picks the route: login resets to the welcome
 * screen, inapp updates the host activity's subscription state and pops the parent's stack, and
 * anything else goes on with signup. mHelper is shared by every callback; onDestroy disposes it
 * and sets it to null.
 */
package aldevo.android.wicisandroid.lrf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import trikita.log.Log;

import aldevo.android.wicisandroid.NewMainActivity;
import aldevo.android.wicisandroid.R;
import aldevo.android.wicisandroid.WelcomeFragment;
import aldevo.android.wicisandroid.inapp.IabHelper;
import aldevo.android.wicisandroid.inapp.IabResult;
import aldevo.android.wicisandroid.inapp.Inventory;
import aldevo.android.wicisandroid.inapp.Purchase;
import aldevo.android.wicisandroid.model.SignUp;
import aldevo.android.wicisandroid.remote.StrippedChangeEvent;
import aldevo.android.wicisandroid.util.MyPreferences;

/**
 * IabHelper response codes (IABHELPER_*): IABHELPER_ERROR_BASE = -1000; IABHELPER_REMOTE_EXCEPTION = -1001; IABHELPER_BAD_RESPONSE = -1002;
 * IABHELPER_VERIFICATION_FAILED = -1003; IABHELPER_SEND_INTENT_FAILED = -1004; IABHELPER_USER_CANCELLED = -1005;
 * IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006; IABHELPER_MISSING_TOKEN = -1007; IABHELPER_UNKNOWN_ERROR = -1008;
 * IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009; IABHELPER_INVALID_CONSUMPTION = -1010; IABHELPER_SUBSCRIPTION_UPDATE_NOT_AVAILABLE = -1011;
 * IABHELPER_SUBSCRIPTION_ALREADY_OWNED = -1012;
 */
public class SignupStep5Fragment extends SignUpFragment implements View.OnClickListener {

    // Error code beginning number
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;
    public static final int IABHELPER_SUBSCRIPTION_UPDATE_NOT_AVAILABLE = -1011;
    /**
     * The purchase callback checks only this code: a failure with it is treated like success, so
     * someone who already holds the subscription can move on.
     */
    public static final int IABHELPER_SUBSCRIPTION_ALREADY_OWNED = -1012;


    private static final String TAG = SignupStep5Fragment.class.getSimpleName();

    // button to start the subscription process
    Button btn_subscribe, btn_subscribe_lite, btn_change_ac, btn_next, btn_cancel;
    View positiveView, neutralView;
    View progress;
    ImageView iv_back;

    // signup parameters
    SignUp signUp;
    /**
     * Set from the "isFrom" argument. "login" and "inapp" each pick a route after Next or a
     * purchase, and any other value means the normal signup flow. It is compared with equals, so
     * it must not be null.
     */
    String isFrom = "";
    /**
     * Passed as the developer payload when a purchase flow is launched, and compared with each
     * owned purchase's payload in verifyDeveloperPayload. It comes from the SignUp argument or, on
     * the isFrom route, from the host activity.
     */
    String email = "";
    /**
     * True after the inventory query finds a verified full or legacy purchase. A lite purchase
     * alone leaves it false.
     */
    private boolean mIsSubscribed = false;

    // The helper object
    private IabHelper mHelper;
    /**
     * When true, the inventory callback marks the user as subscribed without looking at the
     * purchases.
     */
    private boolean testFlow = false;

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished (IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.e(TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

        /*
         * Check for items we own. Notice that for each purchase, we check the developer payload to see if it's correct! See
         * verifyDeveloperPayload().
         */
            Purchase premiumPurchase = inventory.getPurchase(NewMainActivity.ITEM_SKU_OLD);
            Purchase fullPurchase = inventory.getPurchase(NewMainActivity.ITEM_SKU_FULL);
            Purchase litePurchase = inventory.getPurchase(NewMainActivity.ITEM_SKU_LITE);


            if (testFlow) {
                mIsSubscribed = true;
            } else {
                // Either the legacy or the full SKU counts as subscribed, but only if its payload
                // matches this user's email. For example, a full purchase made with another
                // account's email leaves this false.
                mIsSubscribed =
                        (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase)) ||
                                (fullPurchase != null && verifyDeveloperPayload(fullPurchase));
            }
            Log.d(TAG, "User is " + (mIsSubscribed ? "PREMIUM" : "NOT PREMIUM"));
            // Only the legacy purchase is checked for auto renew, and the result is only logged.
            if (premiumPurchase != null && premiumPurchase.isAutoRenewing()) {
                Log.d(TAG, "User has enabled auto renew");
            } else {
                Log.d(TAG, "User has not enabled auto renew");
            }

            Log.d(TAG, "Initial inventory query finished; enabling main UI.");

            if (!mIsSubscribed) {

                // A user who already holds a verified lite purchase gets no lite button, so only
                // the full upgrade remains.
                if(litePurchase != null && verifyDeveloperPayload(litePurchase)) {
                    btn_subscribe_lite.setVisibility(View.GONE);
                }

                neutralView.setVisibility(View.VISIBLE);
                positiveView.setVisibility(View.GONE);
            } else {
                positiveView.setVisibility(View.VISIBLE);
                neutralView.setVisibility(View.GONE);
            }

            // When setup or the query fails, this line is never reached and the progress view
            // stays on screen.
            progress.setVisibility(View.GONE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both keys may be present. In that case the isFrom branch runs second, so email becomes
        // the host activity's userEmail instead of the one in SignUp.
        if (getArguments() != null) {
            if (getArguments().containsKey("SIGNUP")) {
                signUp = getArguments().getParcelable("SIGNUP");
                email = signUp.getEmail();
            }

            if (getArguments().containsKey("isFrom")) {
                isFrom = getArguments().getString("isFrom");
                email = mActivity.userEmail;
            }
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.signup_step_5_fragment, container, false);
        // When opened from inside the app, the toolbar header is hidden.
        if (isFrom.equals("inapp")) {
            view.findViewById(R.id.toolbar_header).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        positiveView = view.findViewById(R.id.ll_positive);
        neutralView = view.findViewById(R.id.ll_neutral);
        progress = view.findViewById(R.id.progress);
        btn_next = (Button) view.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
        btn_subscribe_lite = (Button) view.findViewById(R.id.btn_subscribe_lite);
        // The lite offer starts visible only when the activity is stripped and has no
        // subscription. The inventory callback can still hide it afterwards.
        if (mActivity.isStripped && (mActivity.subscriptionStatus == NewMainActivity.NO_SUBS)) {
            btn_subscribe_lite.setVisibility(View.VISIBLE);
        } else {
            btn_subscribe_lite.setVisibility(View.GONE);
        }
        btn_subscribe_lite.setOnClickListener(this);
        btn_subscribe = (Button) view.findViewById(R.id.btn_subscribe);
        btn_subscribe.setOnClickListener(this);
        btn_change_ac = (Button) view.findViewById(R.id.btn_change_ac);
        btn_change_ac.setOnClickListener(this);
        btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
        iv_back = (ImageView) view.findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //activate inapp
        mHelper = new IabHelper(getActivity(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        mHelper.enableDebugLogging(true);

        // Setup runs asynchronously. A failure is only logged, which leaves the progress view
        // showing and neither panel changed.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished (IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    return;
                }
                Log.d(TAG, "Hooray, IAB is fully set up: " + result);

                // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                // The helper allows only one async operation at a time. If another is running, the
                // query is skipped and only an error is logged.
                try {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.e(TAG, "Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                mActivity.onBackPressed();
                break;

            case R.id.btn_next:
                // Next takes the same route as a successful purchase: login resets to the welcome
                // screen, and every other case continues signup.
                if (isFrom.equalsIgnoreCase("login")) {
                    continueLogin();
                } else {
                    continueSignup();
                }
                break;

            case R.id.btn_subscribe_lite:
                startPurchase(NewMainActivity.ITEM_SKU_LITE);
                break;

            case R.id.btn_subscribe:
                startPurchase(NewMainActivity.ITEM_SKU_FULL);
                break;

            case R.id.btn_change_ac:
                startAddGoogleAccountIntent(mActivity);
                break;
            // Cancel stores the logged-out flag, then finishes this activity and starts
            // NewMainActivity from scratch.
            case R.id.btn_cancel:

                MyPreferences.setPref(mActivity, "is_user_logged_in", "NO");
                Intent mainActivityIntent = new Intent(mActivity, NewMainActivity.class);
                mActivity.overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                mActivity.finish();
                startActivity(mainActivityIntent);

                break;
        }
    }

    /**
     * Pops the whole back stack, including its first entry, and puts a new WelcomeFragment into
     * the splash container. Back then cannot return to any signup step.
     */
    private void continueLogin() {
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fl_splash_container, new WelcomeFragment(), WelcomeFragment.class.getName());
        fragmentTransaction.commit();

    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets any Context start the settings screen, and the account_types
     * extra limits it to Google accounts.
     */
    public static void startAddGoogleAccountIntent (Context context) {
        Intent addAccountIntent = new Intent("android.settings.ADD_ACCOUNT_SETTINGS").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        addAccountIntent.putExtra("account_types", new String[]{"com.google"});
        context.startActivity(addAccountIntent);
    }

    /**
     * Buys the legacy SKU, passing through the one-argument overload.
     */
    private void startPurchase (){
        startPurchase(NewMainActivity.ITEM_SKU_OLD);
    }

    private void startPurchase(final String ITEM_SKU) {
         startPurchase(ITEM_SKU, false);
    }

    /**
     * When unSubscribeLite is true and the target is full or legacy, it first queries the
     * inventory, consumes any owned lite purchase, and then calls the two-argument overload, which
     * passes false, so the recursion stops there. For example, (FULL, true) with lite owned runs
     * query, then consume, then startPurchase(FULL), then the purchase flow.
     */
    private void startPurchase(final String ITEM_SKU, boolean unSubscribeLite) {
        try {
            if (unSubscribeLite && (ITEM_SKU.equals(NewMainActivity.ITEM_SKU_FULL) || ITEM_SKU.equals(NewMainActivity.ITEM_SKU_OLD))) {
                mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished (IabResult result, Inventory inv) {
                        // If the query fails or no lite purchase is owned, it goes straight to the
                        // purchase. If the consume fails, the purchase is dropped and a failure
                        // toast is shown.
                        if (result.isSuccess() && inv.hasPurchase(NewMainActivity.ITEM_SKU_LITE)) {
                            try {
                                mHelper.consumeAsync(
                                        inv.getPurchase(NewMainActivity.ITEM_SKU_LITE),
                                        new IabHelper.OnConsumeFinishedListener() {
                                            @Override
                                            public void onConsumeFinished (Purchase purchase, IabResult result) {
                                                if(result.isSuccess()) {
                                                    startPurchase(ITEM_SKU);
                                                }else{
                                                    Toast.makeText(mActivity, R.string.sub_failure, Toast.LENGTH_SHORT)
                                                            .show();
                                                }
                                            }
                                        });
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                                Toast.makeText(mActivity, R.string.sub_failure, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }else{
                            startPurchase(ITEM_SKU);
                        }
                    }
                });
            } else {
                // Launches the subscription flow with email as the developer payload.
                // verifyDeveloperPayload later checks owned purchases against this value.
                mHelper.launchSubscriptionPurchaseFlow(mActivity, ITEM_SKU,
                        124,
                        new IabHelper.OnIabPurchaseFinishedListener() {
                            @Override
                            public void onIabPurchaseFinished (IabResult result, Purchase info) {
                                boolean continueAhead = false;
                                if (result.isFailure()) {
                                    Log.d(TAG, "Error purchasing: " + result);
                                    if (result.getResponse() == IABHELPER_SUBSCRIPTION_ALREADY_OWNED) {
                                        continueAhead = true;
                                    }
                                }
                                // A success counts only if the returned SKU is the one requested.
                                // An already-owned failure skips that check because info is not
                                // read then.
                                if (continueAhead || (result.isSuccess() && info.getSku().equals(ITEM_SKU))) {
                                    Log.d(TAG, "Success purchasing: " + result.getResponse());
                                    if (isFrom.equalsIgnoreCase("login")) {
                                        Toast.makeText(mActivity, R.string.subscribe_success, Toast.LENGTH_SHORT).show();
                                        continueLogin();
                                    } else if (isFrom.equalsIgnoreCase("inapp")) {
                                        // On the inapp route, a full or legacy purchase marks the
                                        // activity subscribed, clears the stripped flag in memory
                                        // and in the STRPD preference, and posts
                                        // StrippedChangeEvent so listeners can update. A lite
                                        // purchase only sets LITE_SUBS.
                                        boolean itsFullPurchase = (ITEM_SKU.equals(NewMainActivity.ITEM_SKU_FULL) || ITEM_SKU.equals(NewMainActivity.ITEM_SKU_OLD));
                                        if(itsFullPurchase){
                                            mActivity.isSubscribed = true;
                                            if(mActivity.isStripped) {
                                                mActivity.isStripped = false;
                                                MyPreferences.setPref(mActivity, "STRPD", false);
                                                mActivity.eventBus.post(new StrippedChangeEvent(mActivity.isStripped));
                                            }
                                            mActivity.subscriptionStatus = NewMainActivity.FULL_SUBS;
                                            Toast.makeText(mActivity, R.string.full_sub_success, Toast.LENGTH_LONG).show();

                                        }else {
                                            mActivity.subscriptionStatus = NewMainActivity.LITE_SUBS;
                                            Toast.makeText(mActivity, R.string.lite_sub_success, Toast.LENGTH_LONG).show();
                                        }
                                        // Pops the parent fragment's child stack when this screen
                                        // is nested, so the in-app screen closes. Without a
                                        // parent, nothing is popped.
                                        Fragment parent = getParentFragment();
                                        if(parent!=null) {
                                            parent.getChildFragmentManager().popBackStack();
                                        }
                                    } else {
                                        continueSignup();
                                    }
                                }
                            }
                        }, email);
            }
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    /**
     * Without express setup, step 6 is added on top of this screen and put on the back stack, so
     * Back returns here with signUp passed along. With express setup, getSignUp is called straight
     * away.
     */
    private void continueSignup() {
        if (!signUp.isExpressSetup()){
            SignupStep6Fragment signupStep6Fragment = new SignupStep6Fragment();
            Bundle bundle = new Bundle();
            if(signUp != null) {
                bundle.putParcelable("SIGNUP", signUp);
            }
            signupStep6Fragment.setArguments(bundle);

            FragmentManager signupFragmentManager = mActivity.getSupportFragmentManager();
            FragmentTransaction signupFragmentTransaction = signupFragmentManager.beginTransaction();

            signupFragmentTransaction.add(R.id.fl_splash_container, signupStep6Fragment);
            signupFragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            signupFragmentTransaction.addToBackStack(signupStep6Fragment.getClass().getName());
            signupFragmentTransaction.commit();
        } else {
                getSignUp(signUp);
        }
    }

    /**
     * Returns true only when the payload is non-null and exactly equal to email; the comparison is
     * case-sensitive. For example, a payload differing only in letter case fails and is logged.
     */
    private boolean verifyDeveloperPayload (Purchase purchase) {
        String payload = purchase.getDeveloperPayload();
        boolean isPayloadVerified = true;

        //check: payload data verificatin
        if (payload == null || (!payload.equals(email))) {
            isPayloadVerified = false;
            Log.d(TAG, "PAYLOAD VERIFICATION : " + payload);
        }
        return isPayloadVerified;
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (mHelper == null) return;
        // The helper returns true when the result belongs to its purchase flow and it has handled
        // the result. Any other result goes to the superclass.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onDestroy () {
        super.onDestroy();

        // Dispose may throw while an async operation is running, so it is caught. mHelper is set
        // to null regardless, and the inventory callback checks for that before doing anything.
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
        mHelper = null;
    }
}
