/*
 * Stand-in for the Google Play store's in-app billing service (the In-app Billing v3 service that
 * the app's IabHelper binds to with com.android.vending.billing.InAppBillingService.BIND). The store
 * is not on this machine. It answers unpaid: no purchase is owned, and a purchase flow starts a buy
 * screen that nothing answers, so it never completes. Only test code (in this package, under
 * src/test) may record an owned purchase.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class BillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_NOT_OWNED = 8;
    public static final String BUY_ACTION = "com.android.vending.billing.PURCHASE";

    // Purchase JSON of owned items ("productId", "purchaseState", "purchaseToken", ...); tests only.
    static final ArrayList<String> owned = new ArrayList<>();

    private final Context context;

    private BillingService(Context context) {
        this.context = context;
    }

    /** Binds to the service; null when it cannot be bound. */
    public static BillingService bind(Context context) {
        return new BillingService(context.getApplicationContext());
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    /** RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST. */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        synchronized (owned) {
            data.addAll(owned);
        }
        for (int i = 0; i < data.size(); i++) {
            signatures.add("");
        }
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    /** RESPONSE_CODE and BUY_INTENT: a buy screen that nothing on this machine answers. */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent buy = new Intent(BUY_ACTION).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (owned) {
            for (int i = 0; i < owned.size(); i++) {
                if (owned.get(i).contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
                    owned.remove(i);
                    return RESULT_OK;
                }
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
