/*
 * Wraps the store's version 3 billing calls behind a setup step, one shared operation slot and
 * listener callbacks. startSetup binds BillingService and, only if subscriptions are supported,
 * marks the helper set up. Every later operation first passes checkSetupDone, then claims the slot
 * with flagStartAsync, and flagEndAsync frees it when the work ends. A purchase opens the store's
 * buy screen and keeps its request code and listener until handleActivityResult turns the returned
 * extras into a Purchase and an IabResult. Inventory and consume calls run on a new thread and
 * hand their results to the main-looper handler unless the helper was disposed.
 */
package aldevo.android.wicisandroid.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.BillingService;

import org.json.JSONException;

import java.util.ArrayList;

import trikita.log.Log;

/**
 * Talks to the store's in-app billing service (version 3) for subscriptions: setup, the inventory
 * of owned items, the purchase flow and consuming a purchase. Results reach the listeners on the
 * UI thread. One asynchronous operation runs at a time.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * Codes the store itself returns; getResponseDesc also names 3 and 8.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * The helper's own result codes are negative, so they never clash with the store's
     * non-negative codes.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_SUBSCRIPTION_ALREADY_OWNED = -1012;

    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Set only by a successful startSetup and cleared by dispose.
     */
    public boolean mSetupDone = false;
    boolean mDisposed = false;
    boolean mDebugLog = false;
    /**
     * Read and written inside the synchronized flag methods and dispose; mAsyncOperation names the
     * running operation in the busy error messages.
     */
    boolean mAsyncInProgress = false;
    String mAsyncOperation = "";

    Context mContext;
    String mSignatureBase64;
    /**
     * Null before setup, when binding fails and after dispose; the background threads copy it into
     * a local before using it.
     */
    BillingService mService;
    /**
     * Posting through the main looper runs inventory, consume and setup listeners on the UI
     * thread, whichever thread finished the work.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * State of the one pending purchase, written when the buy screen is launched and read by
     * handleActivityResult.
     */
    int mRequestCode;
    String mPurchasingItemType;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context rather than ctx itself.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds to the billing service and checks that it offers subscriptions. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Calling startSetup a second time on a set-up helper throws.
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        mService = BillingService.bind(mContext);
        final IabResult result;
        if (mService == null) {
            // 3 is the store's billing-unavailable code, as getResponseDesc shows.
            result = new IabResult(3, "Billing service unavailable on device.");
        } else if (mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_SUBS) != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
        } else {
            // This is the only place mSetupDone becomes true, so after a failed setup every other
            // operation throws IllegalStateException from checkSetupDone.
            mSetupDone = true;
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        }
        logDebug("Setup finished: " + result);
        if (listener != null) {
            // Although setup runs on the caller's thread, the listener is posted, so it runs on
            // the main thread; called from the main thread, it runs after startSetup returns.
            mHandler.post(new Runnable() {
                public void run() {
                    listener.onIabSetupFinished(result);
                }
            });
        }
    }

    public void dispose() throws IabAsyncInProgressException {
        // The busy check is made under the lock, so dispose fails instead of dropping the service
        // under a running inventory or consume thread.
        synchronized (this) {
            if (mAsyncInProgress) {
                throw new IabAsyncInProgressException("Can't dispose because an async operation (" + mAsyncOperation + ") is in progress.");
            }
        }
        mSetupDone = false;
        // Background threads that finish later see mDisposed and skip their listener.
        mDisposed = true;
        mService = null;
        mPurchaseListener = null;
    }

    /** Starts the store's buy screen for a subscription; the result arrives in handleActivityResult. */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        checkSetupDone("launchSubscriptionPurchaseFlow");
        // Setup is checked before the slot is claimed; if another operation holds the slot the
        // exception reaches the caller and the listener is not called.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_SUBS, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logError("Unable to buy item, Error response: " + getResponseDesc(response));
                // The slot is freed before the listener runs, so the listener may start another
                // operation.
                flagEndAsync();
                // Example: the store answers 7 (already owned), so the listener gets -1012; any
                // other failing code is passed on unchanged.
                result = new IabResult(response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
                        ? IABHELPER_SUBSCRIPTION_ALREADY_OWNED : response, "Unable to buy item");
                if (listener != null) listener.onIabPurchaseFinished(result, null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Saved before the buy screen starts, so the request code coming back through the
            // activity can be matched.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = ITEM_TYPE_SUBS;
            // The activity receives the result in onActivityResult with this requestCode and must
            // pass it to handleActivityResult; until then the slot stays claimed.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            logError("SendIntentException while launching purchase flow for sku " + sku);
            flagEndAsync();
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            if (listener != null) listener.onIabPurchaseFinished(result, null);
        }
    }

    /** Hands the buy screen's result to the purchase listener; false when the result is not ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code return false and change nothing, so the caller can
        // route them elsewhere.
        if (requestCode != mRequestCode) return false;
        checkSetupDone("handleActivityResult");
        // Slot and listener are cleared before any outcome is built, so a buy result is delivered
        // to the listener once.
        flagEndAsync();
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (data == null) {
            logError("Null data in IAB activity result.");
            if (listener != null) listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A result without RESPONSE_CODE is treated as OK.
        int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        IabResult result;
        Purchase purchase = null;
        // Example: RESULT_OK with response 7 gives -1012, RESULT_CANCELED gives -1005, and any
        // other resultCode gives -1006; only RESULT_OK with response 0 parses a Purchase.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null) {
                result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "IAB returned null purchaseData");
            } else {
                try {
                    // mPurchasingItemType was set to "subs" when the flow was launched.
                    purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = new IabResult(responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
                    ? IABHELPER_SUBSCRIPTION_ALREADY_OWNED : responseCode, "Problem purchashing item.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        logDebug("Purchase finished: " + result);
        if (listener != null) listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Reads the owned subscriptions in the background. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                // The listener always receives this inventory, which stays empty when the query
                // fails.
                final Inventory inv = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                BillingService service = mService;
                if (service == null) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service disconnected.");
                } else {
                    // A null continuation token asks the store for the first page of owned
                    // subscriptions.
                    Bundle owned = service.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_SUBS, null);
                    int response = owned.getInt("RESPONSE_CODE");
                    ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // Example: response 0 with no data list gives -1002; a non-zero response is
                    // reported as it came.
                    if (response != BILLING_RESPONSE_RESULT_OK || data == null) {
                        result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                                "Error refreshing inventory (querying owned items).");
                    } else {
                        try {
                            for (int i = 0; i < data.size(); i++) {
                                // Signatures are matched to purchases by index; a missing or
                                // shorter signature list gives a null signature. A parse error
                                // stops the loop, and purchases already added stay in the
                                // inventory.
                                inv.addPurchase(new Purchase(ITEM_TYPE_SUBS, data.get(i),
                                        signatures != null && i < signatures.size() ? signatures.get(i) : null));
                            }
                        } catch (JSONException e) {
                            result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                        }
                    }
                }
                // Freed on the worker thread before posting, so the listener can start the next
                // operation.
                flagEndAsync();
                final IabResult finalResult = result;
                // Once dispose has run, the result is dropped without a callback.
                if (!mDisposed && listener != null) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            listener.onQueryInventoryFinished(finalResult, inv);
                        }
                    });
                }
            }
        }).start();
    }

    /** Consumes (gives back) an owned purchase in the background. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                String token = purchase.getToken();
                BillingService service = mService;
                // A null or empty token is reported as -1002 without calling the store.
                if (token == null || token.equals("")) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                } else if (service == null) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service disconnected.");
                } else {
                    // The store's response becomes the result code as it is, with only the message
                    // chosen by success.
                    int response = service.consumePurchase(3, mContext.getPackageName(), token);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                }
                flagEndAsync();
                final IabResult finalResult = result;
                if (!mDisposed && listener != null) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            listener.onConsumeFinished(purchase, finalResult);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Gives "code:text" for logs; a code not listed, such as 5, gives "5:Unknown".
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "0:OK";
            case 1: return "1:User Canceled";
            case 3: return "3:Billing Unavailable";
            case 7: return "7:Item Already Owned";
            case 8: return "8:Item not owned";
            case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
            case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
            case IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE: return "-1009:Subscriptions not available";
            case IABHELPER_SUBSCRIPTION_ALREADY_OWNED: return "-1012:Subscription already owned";
            default: return code + ":Unknown";
        }
    }

    void checkSetupDone(String operation) {
        if (!mSetupDone) {
            logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Check and set happen under one lock, so two threads cannot both claim the slot.
     */
    synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    synchronized void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    void logDebug(String msg) {
        // Debug messages appear only after enableDebugLogging(true); errors are always logged.
        if (mDebugLog) Log.d(TAG, msg);
    }

    void logError(String msg) {
        Log.e(TAG, "In-app billing error: " + msg);
    }
}
