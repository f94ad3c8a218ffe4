/* Stand-in for Google Play Billing (no registry here serves it): only what PayNew calls. */
package com.android.billingclient.api;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/** A purchase made through the stand-in store. */
public final class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String orderId;
    private final String packageName;
    private final String productId;
    final String productType;
    private final long purchaseTime;
    private final String purchaseToken;
    private final String obfuscatedAccountId;
    private final String obfuscatedProfileId;
    boolean acknowledged;

    Purchase(String orderId, String packageName, String productId, String productType, long purchaseTime,
             String purchaseToken, String obfuscatedAccountId, String obfuscatedProfileId) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.productId = productId;
        this.productType = productType;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public List<String> getProducts() {
        return List.of(productId);
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /**
     * Always PURCHASED here; Play can also report PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAutoRenewing() {
        return BillingClient.ProductType.SUBS.equals(productType);
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /**
     * Fixed at 1; Play can report more for multi-quantity purchases.
     */
    public int getQuantity() {
        return 1;
    }

    /** Play signs the original JSON with its key for the app; there is no Play key here. */
    public String getSignature() {
        return "";
    }

    /**
     * Built from the fields on each call; Play returns the JSON string it signed.
     */
    public String getOriginalJson() {
        JSONObject json = new JSONObject(true);
        json.put("orderId", orderId);
        json.put("packageName", packageName);
        json.put("productId", productId);
        json.put("purchaseTime", purchaseTime);
        json.put("purchaseState", getPurchaseState());
        json.put("purchaseToken", purchaseToken);
        json.put("obfuscatedAccountId", obfuscatedAccountId);
        json.put("obfuscatedProfileId", obfuscatedProfileId);
        json.put("autoRenewing", isAutoRenewing());
        json.put("acknowledged", acknowledged);
        json.put("quantity", getQuantity());
        return json.toJSONString();
    }
}
