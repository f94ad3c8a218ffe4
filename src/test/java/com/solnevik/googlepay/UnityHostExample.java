/*
 * Acts as the game host in one Robolectric run: it stocks a one-time product and a subscription,
 * registers callbacks that only print, loads the catalogue and prints both prices. It then tries
 * two purchases and queries one-time purchases. Every callback prints one line to standard out, in
 * the order the calls happen. After each PayNew call it idles the main Looper, so posted purchase
 * answers are delivered before the next step.
 */
package com.solnevik.googlepay;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start: plays the Unity game's part with Robolectric as the Android host. Not a test; it asserts nothing.
 * Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Prices in micros: 4_990_000 is 4.99 USD and 9_990_000 is 9.99 EUR.
        BillingClient.addProduct("gems_500", BillingClient.ProductType.INAPP, 4_990_000, "USD");
        BillingClient.addProduct("club_month", BillingClient.ProductType.SUBS, 9_990_000, "EUR");

        PayNew pay = PayNew.getInstance();
        pay.setPayCallBack(new PayCallBack() {
            @Override
            public void onSkuDetail(List<String> skuDetails) {
                System.out.println("PayCallBack.onSkuDetail " + skuDetails);
            }

            @Override
            public void onPaySuccess(List<Purchase> purchases) {
                System.out.println("PayCallBack.onPaySuccess " + purchases.get(0).getOriginalJson());
            }

            @Override
            public void onPayFail(String code) {
                System.out.println("PayCallBack.onPayFail " + code);
            }

            @Override
            public void onAcknowledgePurchaseResponse(Purchase purchase, BillingResult billingResult) {
                System.out.println("PayCallBack.onAcknowledgePurchaseResponse " + purchase.getOrderId());
            }
        });
        pay.setQueryPurchasesListener(purchases -> System.out.println("QueryPurchasesListener.onSuccess " + purchases.size()));

        // The ids map to the same numbers PayNewTest uses: 0 for the one-time product and 2 for
        // the subscription.
        pay.querySkuDetail(activity, "{\"gems_500\":0,\"club_month\":2}");
        shadowOf(getMainLooper()).idle();
        // getPriceKV gives null for an id not in the catalogue, so only the ids loaded above are
        // printed.
        for (String id : new String[]{"gems_500", "club_month"}) {
            PayNew.KV<Long, String> price = pay.getPriceKV(id);
            System.out.println("getPriceKV(" + id + ") = " + price.k + " " + price.v);
        }
        // setPaid(true) is never called here, so the store cancels this purchase and the failure
        // callback prints.
        pay.InternalPay(activity, "gems_500", 0, "act1", "account1", "profile1");
        shadowOf(getMainLooper()).idle();
        // An id not in the catalogue, so the store answers ITEM_UNAVAILABLE and the purchase fails
        // too.
        pay.InternalPay(activity, "not_on_sale", 0, "act1", "account1", "profile1");
        shadowOf(getMainLooper()).idle();
        // No one-time purchase was paid in this run, so the query has nothing of its own to find.
        pay.queryPurchases(activity, PayNew.INAPP);
        shadowOf(getMainLooper()).idle();
    }
}
