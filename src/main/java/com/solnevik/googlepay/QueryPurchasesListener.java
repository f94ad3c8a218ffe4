/*
 * Callback the game hands in to receive the purchases a query found.
 */
package com.solnevik.googlepay;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * 查询未消耗订单的回调，由游戏传入
 */
public interface QueryPurchasesListener {
    void onSuccess(List<Purchase> purchases);
}
