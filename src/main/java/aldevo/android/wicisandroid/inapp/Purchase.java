/*
 * Parses one purchase record's JSON into separate fields and keeps the raw JSON and the signature
 * alongside them. The item type comes from the caller, not from the JSON.
 */
package aldevo.android.wicisandroid.inapp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item as the billing service reports it (its purchase JSON and signature).
 */
public class Purchase {
    String mItemType;
    String mOrderId;
    String mPackageName;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;
    boolean mIsAutoRenewing;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // Only JSON that is not an object throws. Each opt call below gives an empty string, 0 or
        // false for a missing key instead of failing.
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        // Prefers "token" and falls back to "purchaseToken", then to an empty string when neither
        // key exists.
        mToken = o.optString("token", o.optString("purchaseToken"));
        mIsAutoRenewing = o.optBoolean("autoRenewing");
        mSignature = signature;
    }

    public String getSku() { return mSku; }
    /** 0 purchased, 1 cancelled, 2 refunded. */
    public int getPurchaseState() { return mPurchaseState; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public boolean isAutoRenewing() { return mIsAutoRenewing; }

    @Override
    public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
