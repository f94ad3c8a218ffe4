/*
 * Stand-in for Google Play Billing (no registry here serves it): only what PayNew calls, and a small in-memory
 * store behind it. The store's catalogue is filled with addProduct; purchases answer unpaid (USER_CANCELED) unless
 * a test's own call says setPaid(true). Answers come at once, but for launchBillingFlow, whose answer is posted to
 * the main Looper as Play's purchase screen would give it.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /**
     * Static store shared by every client and never cleared, unlike Play, which keeps products and
     * purchases on its servers.
     */
    private static final List<ProductDetails> catalogue = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean paid;
    private static int orderCount;

    /** Store side: puts a product on sale. */
    public static void addProduct(String productId, String productType, long priceAmountMicros, String priceCurrencyCode) {
        catalogue.add(new ProductDetails(productId, productType, priceAmountMicros, priceCurrencyCode));
    }

    /** Store side: whether the buyer pays (false, the default) or cancels Play's purchase screen. */
    public static void setPaid(boolean paid) {
        BillingClient.paid = paid;
    }

    private final String packageName;
    private final PurchasesUpdatedListener listener;

    private BillingClient(Builder builder) {
        packageName = builder.context.getPackageName();
        listener = builder.listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Answers OK synchronously on the calling thread and never calls onBillingServiceDisconnected;
     * Play Billing connects to the Play service and reports setup asynchronously.
     */
    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    /**
     * Product and purchase queries also answer before returning, unlike Play Billing's
     * asynchronous replies.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product wanted : params.productList) {
            for (ProductDetails details : catalogue) {
                if (details.getProductId().equals(wanted.productId) && details.getProductType().equals(wanted.productType)) {
                    found.add(details);
                }
            }
        }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), found);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (purchase.productType.equals(params.productType)) found.add(purchase);
        }
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        BillingResult answer;
        List<Purchase> purchases = null;
        if (!catalogue.contains(details)) {
            answer = result(BillingResponseCode.ITEM_UNAVAILABLE);
        } else if (!paid) {
            answer = result(BillingResponseCode.USER_CANCELED);
        } else {
            orderCount++;
            Purchase purchase = new Purchase("GPA.0000-" + orderCount, packageName, details.getProductId(),
                    details.getProductType(), System.currentTimeMillis(), UUID.randomUUID().toString(),
                    params.obfuscatedAccountId, params.obfuscatedProfileId);
            owned.add(purchase);
            purchases = List.of(purchase);
            answer = result(BillingResponseCode.OK);
        }
        List<Purchase> updated = purchases;
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(answer, updated));
        return result(BillingResponseCode.OK);
    }

    /**
     * Consume and acknowledge call their listener before returning; Play Billing answers later,
     * asynchronously.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = findOwned(params.purchaseToken);
        if (purchase != null) owned.remove(purchase);
        listener.onConsumeResponse(ownedResult(purchase), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = findOwned(params.purchaseToken);
        if (purchase != null) purchase.acknowledged = true;
        listener.onAcknowledgePurchaseResponse(ownedResult(purchase));
    }

    private static Purchase findOwned(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) return purchase;
        }
        return null;
    }

    private static BillingResult ownedResult(Purchase purchase) {
        return result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "response code " + code);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Pending purchases are always allowed here: the stand-in makes none. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(this);
        }
    }
}
