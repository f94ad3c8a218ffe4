/*
 * Robolectric tests that drive PayNew against the in-memory BillingClient and check what comes
 * back on three outputs. Each message sent to Unity lands in UnityPlayer.messages, where the tests
 * pick entries by the method name at index 1 and read the body at index 2. PayCallBack and
 * QueryPurchasesListener calls are recorded in calls, and statistics events are read from the
 * StatisticsManager log tag. setUp stocks the store once, clears messages and loads the catalogue
 * before every test. Purchase answers arrive only after idle(), because launchBillingFlow posts
 * its answer to the main Looper.
 */
package com.solnevik.googlepay;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PayNewTest {
    /**
     * The body the tests expect on acknowledgePurchase after a consume or acknowledge succeeds; a
     * repeated confirm sends an empty string instead.
     */
    private static final String SUCCESS = "商品订单消耗成功";
    /**
     * Static because the store's catalogue is static: adding the products in every setUp would
     * list each one twice, and queryProductDetailsAsync would then return duplicates.
     */
    private static boolean onSale;

    private final PayNew pay = PayNew.getInstance();
    /**
     * Each callback appends its name and key argument in call order; index 0 holds setUp's
     * onSkuDetail, so tests read purchase callbacks from index 1 on.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        if (!onSale) {
            // Prices are in micros: 990_000 is 0.99 USD and 4_990_000 is 4.99 EUR.
            BillingClient.addProduct("coins_100", PayNew.INAPP, 990_000, "USD");
            BillingClient.addProduct("no_ads", PayNew.INAPP, 2_990_000, "USD");
            BillingClient.addProduct("vip_month", PayNew.SUBS, 4_990_000, "EUR");
            onSale = true;
        }
        // messages is static and outlives a test, so it is emptied before each one.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        pay.setPayCallBack(new PayCallBack() {
            @Override
            public void onSkuDetail(List<String> skuDetails) {
                calls.add("onSkuDetail " + skuDetails.get(0));
            }

            @Override
            public void onPaySuccess(List<Purchase> purchases) {
                calls.add("onPaySuccess " + purchases.get(0).getOrderId());
            }

            @Override
            public void onPayFail(String code) {
                calls.add("onPayFail " + code);
            }

            @Override
            public void onAcknowledgePurchaseResponse(Purchase purchase, BillingResult billingResult) {
                calls.add("onAcknowledgePurchaseResponse " + purchase.getOrderId());
            }
        });
        pay.setQueryPurchasesListener(purchases -> calls.add("onSuccess " + purchases.get(0).getOrderId()));
        // A JSON object of product id to a number; idle() then runs anything posted to the main
        // Looper, so the catalogue is in before a test starts.
        pay.querySkuDetail(activity, "{\"coins_100\":0,\"no_ads\":1,\"vip_month\":2}");
        idle();
    }

    @After
    public void tearDown() {
        // paid is static in BillingClient, and the fast-confirm setting also persists, so both go
        // back to unpaid and fast confirm on, the state the other tests assume.
        BillingClient.setPaid(false);
        pay.setFastConfirmPurchase(true);
    }

    @Test
    public void loadCatalogue_sendsBothTypesToUnityCallbackAndPreferences() {
        // The catalogue comes as a JSON array string; ids are sorted before comparing, so the
        // order the products come back in does not matter.
        String data = last("SkuDetail");
        List<String> ids = JSON.parseArray(data).stream()
                .map(o -> ((JSONObject) o).getString("productId")).sorted().collect(Collectors.toList());
        assertEquals(List.of("coins_100", "no_ads", "vip_month"), ids);
        assertTrue(calls.contains("onSkuDetail " + data));
        // The same string is stored under the key SkuDetail in the preferences file named
        // SPUtils.NAME.
        assertEquals(data, activity.getSharedPreferences(SPUtils.NAME, Context.MODE_PRIVATE).getString("SkuDetail", null));
    }

    @Test
    public void paidPurchase_isReportedThenConsumedAtOnce() {
        // With paid set, launchBillingFlow makes an order GPA.0000-n and posts an OK answer, which
        // idle() then delivers.
        BillingClient.setPaid(true);
        pay.InternalPay(activity, "coins_100", 0, "act", "account", "profile");
        idle();
        assertEquals(List.of("1"), all("internalPayResult"));
        JSONObject purchase = JSON.parseObject(last("InternalPayComplete"));
        String orderId = purchase.getString("orderId");
        assertEquals("coins_100", purchase.getString("productId"));
        // subList(1, 3) skips setUp's onSkuDetail; onPaySuccess must come before the acknowledge
        // response.
        assertEquals(List.of("onPaySuccess " + orderId, "onAcknowledgePurchaseResponse " + orderId), calls.subList(1, 3));
        assertEquals(SUCCESS, last("acknowledgePurchase"));

        // The store answers queries synchronously, so no idle is needed; consumeAsync already
        // removed the order, so it must be absent.
        pay.queryPurchases(activity, PayNew.INAPP);
        assertFalse(last("Purchase").contains(orderId));
    }

    @Test
    public void failedPurchases_answerZero() {
        // paid is false here, so the store answers USER_CANCELED.
        pay.InternalPay(activity, "coins_100", 0, "act", "account", "profile");
        idle();
        assertEquals(List.of("0"), all("internalPayResult"));
        assertEquals(List.of(""), all("InternalPayComplete"));
        assertEquals("onPayFail 0", calls.get(1));
        // The failure is also logged as a PayFail custom event.
        assertTrue(statistics().stream().anyMatch(l -> l.startsWith("customEvent PayFail")));

        // Both calls fail even though paid: an id outside the catalogue, and vip_month asked for
        // with PayNew.INAPP though it is sold as a subscription.
        BillingClient.setPaid(true);
        pay.InternalPay(activity, "not_on_sale", 0, "act", "account", "profile");
        pay.InternalPay(activity, "vip_month", PayNew.INAPP, "act", "account", "profile");
        // One idle delivers both posted answers; each adds a "0" and an empty completion after the
        // first failure's.
        idle();
        assertEquals(List.of("0", "0", "0"), all("internalPayResult"));
        assertEquals(List.of("", "", ""), all("InternalPayComplete"));
    }

    @Test
    public void manualConfirm_keepsFindsAndAcknowledgesTheSubscription() {
        // With fast confirm off, a paid subscription is reported but neither consumed nor
        // acknowledged.
        pay.setFastConfirmPurchase(false);
        BillingClient.setPaid(true);
        pay.InternalPay(activity, "vip_month", 2, "act", "account", "profile");
        idle();
        String orderId = JSON.parseObject(last("InternalPayComplete")).getString("orderId");
        // Not acknowledged yet, so nothing was sent on acknowledgePurchase.
        assertTrue(all("acknowledgePurchase").isEmpty());

        // The order is still owned, so the subscription query lists it and the listener fires.
        pay.queryPurchases(activity, PayNew.SUBS);
        assertTrue(last("Purchase").contains(orderId));
        assertTrue(calls.stream().anyMatch(c -> c.startsWith("onSuccess ")));

        // While fast confirm is on, confirmPurchase sends nothing.
        pay.setFastConfirmPurchase(true);
        pay.confirmPurchase(activity, orderId);
        assertTrue(all("acknowledgePurchase").isEmpty());

        // With fast confirm off, confirmPurchase acknowledges the order and reports it to both
        // Unity and the callback.
        pay.setFastConfirmPurchase(false);
        pay.confirmPurchase(activity, orderId);
        assertEquals(List.of(SUCCESS), all("acknowledgePurchase"));
        assertTrue(calls.contains("onAcknowledgePurchaseResponse " + orderId));

        // A second confirm for the same order answers an empty string, though the store still
        // holds it as owned.
        pay.confirmPurchase(activity, orderId);
        assertEquals(List.of(SUCCESS, ""), all("acknowledgePurchase"));
    }

    @Test
    public void priceKV_givesOneTimePriceFirstSubscriptionPhaseOrNull() {
        // k is the price in micros and v the currency code.
        PayNew.KV<Long, String> coins = pay.getPriceKV("coins_100");
        assertEquals(990_000L, (long) coins.k);
        assertEquals("USD", coins.v);
        // For a subscription, the first pricing phase supplies both values.
        PayNew.KV<Long, String> vip = pay.getPriceKV("vip_month");
        assertEquals(4_990_000L, (long) vip.k);
        assertEquals("EUR", vip.v);
        // An id outside the catalogue gives null, not a KV of nulls.
        assertNull(pay.getPriceKV("not_on_sale"));
    }

    @Test
    public void confirmedPurchase_reachesStatistics() {
        BillingClient.setPaid(true);
        // act7 is the value expected as actId in the tracking line.
        pay.InternalPay(activity, "no_ads", 1, "act7", "account", "profile");
        idle();
        List<String> logs = statistics();
        assertTrue(logs.contains("customEvent CallPay {\"projectId\":\"no_ads\"}"));
        assertTrue(logs.contains("customEvent youloftpaysuccess {\"projectId\":\"no_ads\"}"));
        // Exactly one purchase is tracked, with the micros price 2990000 (2.99 USD for no_ads),
        // the type string inapp and the actId given to InternalPay.
        List<String> tracked = logs.stream().filter(l -> l.startsWith("validateAndTrackInAppPurchase")).collect(Collectors.toList());
        assertEquals(1, tracked.size());
        assertTrue(tracked.get(0).startsWith("validateAndTrackInAppPurchase price=2990000 currency=USD productType=inapp actId=act7"));
    }

    /**
     * Runs everything posted to the main Looper, which is how purchase answers reach PayNew.
     */
    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Bodies sent for one Unity method, oldest first.
     */
    private static List<String> all(String method) {
        return UnityPlayer.messages.stream().filter(m -> m[1].equals(method)).map(m -> m[2]).collect(Collectors.toList());
    }

    /**
     * Throws if nothing was sent under that method name, since the index size - 1 is then -1.
     */
    private static String last(String method) {
        List<String> sent = all(method);
        return sent.get(sent.size() - 1);
    }

    /**
     * Messages logged under the StatisticsManager tag, as captured by ShadowLog.
     */
    private static List<String> statistics() {
        return ShadowLog.getLogsForTag("StatisticsManager").stream().map(l -> l.msg).collect(Collectors.toList());
    }
}
