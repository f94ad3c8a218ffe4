/*
 * Callbacks the game hands in to hear of the catalogue JSON, a successful purchase, a failure with
 * a string code, and each consume or acknowledge result.
 */
package com.solnevik.googlepay;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * 支付回调，由游戏传入
 */
public interface PayCallBack {
    /** 商品信息(json) */
    void onSkuDetail(List<String> skuDetails);

    void onPaySuccess(List<Purchase> purchases);

    /** @param code "0"支付失败 "-1"没有连接支付服务 */
    void onPayFail(String code);

    /** 订单消耗或确认成功 */
    void onAcknowledgePurchaseResponse(Purchase purchase, BillingResult billingResult);
}
