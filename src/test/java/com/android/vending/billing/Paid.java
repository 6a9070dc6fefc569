package com.android.vending.billing;

/**
 * Test code only: makes the billing-service stand-in report an owned subscription, or none again.
 */
public class Paid {
    public static void own(String sku, String developerPayload) {
        synchronized (BillingService.owned) {
            BillingService.owned.add("{\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\"token-"
                    + sku + "\",\"developerPayload\":\"" + developerPayload + "\",\"autoRenewing\":true}");
        }
    }

    public static void none() {
        synchronized (BillingService.owned) {
            BillingService.owned.clear();
        }
    }
}
