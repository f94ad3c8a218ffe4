/*
 * Stand-in for the maker's statistics SDK, whose analytics service is not here: each event and each tracked
 * purchase is written, with its fields, to the Android log under the tag "StatisticsManager".
 */
package com.solnevik.statistics;

import android.util.Log;

public class StatisticsManager {
    private static final String TAG = "StatisticsManager";

    public static void customEvent(String event, String param) {
        Log.i(TAG, "customEvent " + event + " " + param);
    }

    public static void validateAndTrackInAppPurchase(String publicKey, String signature, String purchaseData,
                                                     long priceAmountMicros, String priceCurrencyCode,
                                                     String productType, String actId) {
        Log.i(TAG, "validateAndTrackInAppPurchase price=" + priceAmountMicros + " currency=" + priceCurrencyCode
                + " productType=" + productType + " actId=" + actId + " publicKey=" + publicKey
                + " signature=" + signature + " purchaseData=" + purchaseData);
    }
}
