/*
 * Wraps the Play Billing client as one shared instance that loads product details, starts
 * purchases, and consumes or acknowledges them. querySkuDetail must run first, because it fills
 * allSkuMap (the local 0/1/2 type for each product id) and allSkuSet (the returned details), and
 * InternalPay and confirmPurchase read both. Every public operation first goes through
 * connectGooglePay, whose callback receives either the connected client or null. Purchase results
 * come back through onPurchasesUpdated, which hands them to a one-shot handler that InternalPay
 * installs. Depending on fastConfirmPurchase, a purchase is either confirmed at once or kept in
 * allPurchase until confirmPurchase(activity, orderId) is called. Outcomes go to PayCallBack, to
 * UnityPlayerBridge messages and to statistics events.
 */
package com.solnevik.googlepay;

import android.app.Activity;
import android.util.Log;
import android.webkit.ValueCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.solnevik.core.SolneVikSdk;
import com.solnevik.core.utils.LogUtils;
import com.solnevik.statistics.StatisticsManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Registered in connectGooglePay as the client's purchases-updated listener, so the billing
 * library sends every purchase update to onPurchasesUpdated here.
 */
public class PayNew implements PurchasesUpdatedListener {
    /**
     * String result codes. They are sent as the "internalPayResult" message and passed to
     * PayCallBack.onPayFail.
     */
    private static final String ERROR = "0";
    private static final String OK = "1";
    private static final String USER_CANCEL = "2";
    private static final String ITEM_UNAVAILABLE = "3";
    private static final String ITEM_ALREADY_OWNED = "4";
    private static final String TAG = "Unity";
    /**
     * Used both as the method name of the bridge message and as the SPUtils key under which the
     * serialized product details are cached.
     */
    private static final String SKU_DETAIL = "SkuDetail";
    /**
     * Target object name for every UnityPlayerBridge.sendMsg call in this class.
     */
    private static final String UNITY_OBJECT = "PottingMobile";
    /**
     * Reported instead of ERROR when the billing service could not be connected.
     */
    private static final String NO_SERVICE = "-1";
    public static final String INAPP = "inapp";
    public static final String SUBS = "subs";
    /**
     * Created lazily in getInstance under the class lock.
     */
    private static PayNew instance;

    /**
     * One-shot handler set by InternalPay after it launches a purchase flow, and cleared by
     * onPurchasesUpdated after its first use. A second InternalPay before the first update arrives
     * replaces it.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener;
    /**
     * Built once in connectGooglePay and reused by every later call.
     */
    private BillingClient mBillingClient;
    /**
     * May be null. Every use checks for null before calling it.
     */
    private PayCallBack mPayCallBack;
    private QueryPurchasesListener mQueryPurchasesListener;
    /**
     * Holds the value from the most recent InternalPay call. confirmPurchase reads it when
     * tracking, including for purchases that came from queryPurchases.
     */
    private String actId="";

    // 快速消耗订单
    private boolean fastConfirmPurchase = true;
    /**
     * Private so that getInstance is the only way to get the object.
     */
    private PayNew() {

    }

    /**
     * Takes the class lock on every call, not only the first, so concurrent callers always receive
     * the same instance.
     */
    public static PayNew getInstance() {
        synchronized (PayNew.class) {
            if (instance == null) {
                instance = new PayNew();
            }
            return instance;
        }
    }

    //------------------------------------------------------导出方法-------------------------------------------------------
    /**
     * 设置 是否快速消耗订单（启用后不能再手动消耗订单)
     * @param fastConfirmPurchase
     */
    public void setFastConfirmPurchase(boolean fastConfirmPurchase){
        // When true, queryPurchases and InternalPay confirm each purchase as soon as it is seen,
        // and confirmPurchase(activity, orderId) refuses to run. When false, purchases collect in
        // allPurchase for manual confirmation.
        this.fastConfirmPurchase = fastConfirmPurchase;
    }

    /**
     * 设置回调方法
     * @param mPayCallBack
     */
    public void setPayCallBack(PayCallBack mPayCallBack) {
        this.mPayCallBack = mPayCallBack;
    }
    /**
     * 设置回调方法
     * @param listener
     */
    public void setQueryPurchasesListener(QueryPurchasesListener listener) {
        // The listener receives the raw purchase list from queryPurchases, and only when the
        // result is OK and the list is non-empty.
        mQueryPurchasesListener = listener;
    }

    /**
     * 查询商品信息
     * @param activity
     * @param skuIdJson json字符串的key-value集合
     */
    public void querySkuDetail(Activity activity, String skuIdJson){
        // Runs three asynchronous steps in order: connect, query in-app details, then query
        // subscription details. The result is reported only after the last step finishes.
        connectGooglePay(activity,new ValueCallback<BillingClient>() {
            @Override
            public void onReceiveValue(BillingClient mBillingClient) {
                if (mBillingClient!=null){
                    List<QueryProductDetailsParams.Product> inappList = new ArrayList<>();
                    List<QueryProductDetailsParams.Product> subsList = new ArrayList<>();
                    // Expects a JSON object that maps product id to local type, for example
                    // {"coins_100":0,"vip_month":2}. This replaces allSkuMap wholesale, while
                    // allSkuSet only ever grows.
                    HashMap<String, Integer> map = JSON.parseObject(skuIdJson, new TypeReference<HashMap<String, Integer>>() {});
                    allSkuMap=map;
                    // Each id is queried both as INAPP and as SUBS instead of using its mapped
                    // type, so its details are found whichever type the store really gives it.
                    for (Map.Entry<String,Integer> kv:map.entrySet()){
                        inappList.add(getQueryProduct(kv.getKey(), BillingClient.ProductType.INAPP));
                        subsList.add(getQueryProduct(kv.getKey(), BillingClient.ProductType.SUBS));
                    }

                    QueryProductDetailsParams allInApp = QueryProductDetailsParams.newBuilder()
                            .setProductList(inappList)
                            .build();
                    // The subscription query is nested inside the in-app callback so that both
                    // result sets are in allSkuSet before anything is reported. Details are added
                    // whatever the billingResult code is.
                    mBillingClient.queryProductDetailsAsync(allInApp, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                            if (productDetailsList!=null&&productDetailsList.size()>0) {
                                allSkuSet.addAll(productDetailsList);
                            }
                            QueryProductDetailsParams allSubs = QueryProductDetailsParams.newBuilder()
                                    .setProductList(subsList)
                                    .build();
                            mBillingClient.queryProductDetailsAsync( allSubs, new ProductDetailsResponseListener() {
                                @Override
                                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                                    if (productDetailsList!=null&&productDetailsList.size()>0) {
                                        allSkuSet.addAll(productDetailsList);
                                    }
                                    // Serializes the whole accumulated set, including products
                                    // from earlier calls. The same string goes to the callback as
                                    // a one-element list, to the bridge, and to the SPUtils cache.
                                    String data= JSON.toJSONString(allSkuSet);
                                    if (mPayCallBack!=null)mPayCallBack.onSkuDetail(List.of(data));
                                    UnityPlayerBridge.sendMsg(UNITY_OBJECT,SKU_DETAIL,data);
                                    new SPUtils(activity).putString(SKU_DETAIL,data);
                                }
                            });
                        }
                    });
                }else {
                    // On connection failure the bridge receives an empty string, and PayCallBack
                    // is not notified.
                    Log.e(TAG,"not connect google pay service");
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT,SKU_DETAIL,"");
                }
            }
        });
    }

    /**
     * 查询未消耗订单信息
     * @param activity context
     * @param skuType 必须单独查询订阅和内购 消耗请单独查询
     */
    public void queryPurchases(Activity activity, String skuType){
        // skuType must be a product type string such as "inapp" or "subs", because it is passed
        // straight to QueryPurchasesParams.
        connectGooglePay(activity,new ValueCallback<BillingClient>() {
            @Override
            public void onReceiveValue(BillingClient mBillingClient) {
                if (mBillingClient!=null){
                    QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                            .setProductType(skuType)
                            .build();
                    mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            // An error code and an empty list both take the else branch, so the
                            // bridge cannot tell them apart. Either way it receives an empty
                            // "Purchase" message.
                            if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK
                                    &&list!=null&&list.size()>0){
                                if (mQueryPurchasesListener!=null)mQueryPurchasesListener.onSuccess(list);
                                List<JSONObject> purchaseJson=new ArrayList<>();
                                for (Purchase info:list){
                                    // Only the first product id of each purchase goes into its
                                    // JSON object.
                                    JSONObject json = rePurchaseInfo(
                                            info.getOrderId(),
                                            info.getPackageName(),
                                            info.getProducts().get(0),
                                            info.getPurchaseTime(),
                                            info.getPurchaseState(),
                                            info.getPurchaseToken(),
                                            info.isAutoRenewing(),
                                            info.isAcknowledged(),
                                            info.getQuantity()
                                    );
                                    purchaseJson.add(json);
                                }
                                // Sends a JSON array of rePurchaseInfo objects before any
                                // confirmation starts. Confirmation results arrive later as
                                // separate "acknowledgePurchase" messages.
                                UnityPlayerBridge.sendMsg(UNITY_OBJECT,"Purchase",JSON.toJSONString(purchaseJson));
                                //启用了自动消耗则自动消费订单
                                if(fastConfirmPurchase)for (Purchase info:list)confirmPurchase(activity,info);
                                else allPurchase.addAll(list);
                            }else {
                                Log.e(TAG,"no missing order : "+billingResult.getResponseCode());
                                UnityPlayerBridge.sendMsg(UNITY_OBJECT,"Purchase","");
                            }
                        }
                    });
                }else {
                    Log.e(TAG,"not connect google pay service");
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT,"Purchase","");
                }
            }
        });
    }

    /**
     * 购买消耗型
     * @param activity
     * @param skuId
     * @param type
     */
    public void InternalPay(Activity activity, String skuId, int type,String actId,String accountId,String profileId){
        // Maps the local int type with getSkuType: 0 or 1 becomes inapp, 2 becomes subs, and any
        // other value becomes "". An empty type never matches in getDetailsBY, so such a call ends
        // in the "pay fail3" branch.
        InternalPay(activity,skuId,getSkuType(type),actId,accountId,profileId);
    }
    // accountId用户帐户标识符
    // profileId用户配置文件标识符
    public void InternalPay(Activity activity, String skuId, String skuType,String actId,String accountId,String profileId){
        // Stored before connecting, so confirmPurchase can pass it to tracking once the purchase
        // is confirmed.
        this.actId=actId;
        connectGooglePay(activity,new ValueCallback<BillingClient>() {
            @Override
            public void onReceiveValue(BillingClient mBillingClient) {
                if (mBillingClient!=null){

                    // Needs details loaded earlier by querySkuDetail. It returns null if the id is
                    // unknown or its type differs from skuType.
                    ProductDetails productDetails = getDetailsBY(skuId,skuType);
                    if (productDetails!=null) {
                        BillingFlowParams.ProductDetailsParams.Builder build=BillingFlowParams.ProductDetailsParams.newBuilder();

                        // 使用 ProductDetails 对象设置参数
                        //如果是订阅，使用数组里第一个套餐
                        if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)){
                            // For subscriptions the first offer is used, and its offer token must
                            // be set for the billing flow to accept a subscription product.
                            ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails().get(0);
                            build = build.setOfferToken(subscriptionOfferDetails.getOfferToken());
                        }
                        BillingFlowParams.ProductDetailsParams productDetailsParams = build
                                .setProductDetails(productDetails)
                                .build();

                        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = List.of(productDetailsParams);
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .setObfuscatedAccountId(accountId)//混淆帐号
                                .setObfuscatedProfileId(profileId)///混淆角色
                                .build();
                        // The result does not come back from this call. It arrives later through
                        // onPurchasesUpdated, which runs the handler assigned on the next line.
                        mBillingClient.launchBillingFlow(activity, billingFlowParams);
                        // Success means the first PURCHASED entry whose products include skuId,
                        // after which the handler returns, so other entries are not reported.
                        // Entries in any other state, such as pending, fall through to the failure
                        // reports.
                        purchasesUpdatedListener=(billingResult, list) -> {
                            if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK&&list!=null&&list.size()>0) {
                                for (Purchase info : list){
                                    if (info.getPurchaseState()==Purchase.PurchaseState.PURCHASED){
                                        for (String sku:info.getProducts()){
                                            if (sku.equals(skuId)){
                                                LogUtils.d("pay success:"+skuId);
                                                // Success is reported as "1" first, then the
                                                // purchase details follow as a separate
                                                // "InternalPayComplete" message.
                                                UnityPlayerBridge.sendMsg(UNITY_OBJECT,"internalPayResult",OK);
                                                JSONObject json = rePurchaseInfo(
                                                        info.getOrderId(),
                                                        info.getPackageName(),
                                                        info.getProducts().get(0),
                                                        info.getPurchaseTime(),
                                                        info.getPurchaseState(),
                                                        info.getPurchaseToken(),
                                                        info.isAutoRenewing(),
                                                        info.isAcknowledged(),
                                                        info.getQuantity()
                                                );
                                                UnityPlayerBridge.sendMsg(UNITY_OBJECT,"InternalPayComplete",json.toJSONString());
                                                if (mPayCallBack!=null)mPayCallBack.onPaySuccess(List.of(info));

                                                //启用了自动消耗则自动消费订单
                                                if(fastConfirmPurchase) {
                                                    // In manual mode the whole update list is added to
                                                    // allPurchase, not just the matching purchase.
                                                    confirmPurchase(activity,info);
                                                }else allPurchase.addAll(list);
                                                return;
                                            }
                                        }
                                    }
                                }
                                // Reached when the result is OK but no purchased entry contains
                                // skuId. Like every payFail call, it also sends a "PayFail"
                                // statistics event.
                                Log.e(TAG,"pay fail1: "+payFail(skuId,billingResult.getResponseCode(),billingResult.getDebugMessage()));
                                if (mPayCallBack!=null)mPayCallBack.onPayFail(ERROR);
                                UnityPlayerBridge.sendMsg(UNITY_OBJECT,"internalPayResult",ERROR);
                                UnityPlayerBridge.sendMsg(UNITY_OBJECT,"InternalPayComplete","");
                            }else {
                                // Every non-OK code, including a user cancel, is reported to the
                                // bridge and the callback as the same ERROR code.
                                Log.e(TAG,"pay fail2: "+payFail(skuId,billingResult.getResponseCode(),billingResult.getDebugMessage()));
                                if (mPayCallBack!=null)mPayCallBack.onPayFail(ERROR);
                                UnityPlayerBridge.sendMsg(UNITY_OBJECT,"internalPayResult",ERROR);
                                UnityPlayerBridge.sendMsg(UNITY_OBJECT,"InternalPayComplete","");
                            }

                        };
                    }else {
                        // 类型不匹配时本地可能仍有该商品，取其实际类型用于日志
                        ProductDetails found = getDetailsBY(skuId);
                        // -1000 is a local code for a type mismatch. found supplies the product's
                        // real type for the log, or null if the product was never loaded.
                        Log.e(TAG,"pay fail3: "+payFail(skuId,-1000,"商品类型不匹配:"+skuType+"!="+(found!=null?found.getProductType():null)));
                        UnityPlayerBridge.sendMsg(UNITY_OBJECT,"internalPayResult",ERROR);
                        UnityPlayerBridge.sendMsg(UNITY_OBJECT,"InternalPayComplete","");
                        if (mPayCallBack!=null)mPayCallBack.onPayFail(ERROR);
                    }
                }else {
                    // -1001 is a local code for no connection. This path reports NO_SERVICE
                    // instead of ERROR.
                    Log.e(TAG,"pay fail4: "+payFail(skuId,-1001,"没有链接google pay"));
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT,"internalPayResult",NO_SERVICE);
                    UnityPlayerBridge.sendMsg(UNITY_OBJECT,"InternalPayComplete","");
                    if (mPayCallBack!=null)mPayCallBack.onPayFail(NO_SERVICE);
                }
            }
        });
        // Sent right away, before the purchase outcome is known, because connectGooglePay returns
        // once the connection has been started.
        sendEvent("CallPay","{\"projectId\":\""+skuId+"\"}");
    }

    /**
     * 购买重新封装的信息
     */
    private JSONObject rePurchaseInfo(String orderId,
                               String packageName,
                               String productId,
                               long purchaseTime,
                               int purchaseState,
                               String purchaseToken,
                               boolean autoRenewing,
                               boolean acknowledged,
                               int quantity){
        // The keys match the Purchase getters, and purchaseState keeps the library's integer
        // state.
        JSONObject object=new JSONObject();
        object.put("orderId",orderId);
        object.put("packageName",packageName);
        object.put("productId",productId);
        object.put("purchaseTime",purchaseTime);
        object.put("purchaseState",purchaseState);
        object.put("purchaseToken",purchaseToken);
        object.put("autoRenewing",autoRenewing);
        object.put("acknowledged",acknowledged);
        object.put("quantity",quantity);
        return object;
    }
    /**
     * 支付失败信息，上报事件并返回json
     */
    private String payFail(String skuId,int code,String msg){
        // Reports the failure as a statistics event and returns the same JSON text so the caller
        // can log it.
        JSONObject object=new JSONObject();
        object.put("projectId",skuId);
        object.put("errorMsg",msg);
        object.put("errorCode",code);
        sendEvent("PayFail",object.toJSONString());
        return object.toJSONString();
    }
    //-------------------------------------------订单消耗--------------------------------------------
    /**
     * 消耗订单（快速消耗模式无法使用）
     * @param activity
     * @param orderId
     */
    public void confirmPurchase(Activity activity, String orderId){
        // Only works in manual mode. In fast mode purchases are confirmed automatically and never
        // reach allPurchase.
        if(fastConfirmPurchase){
            Log.e(TAG,"confirmPurchase:错误:已启用快速消耗订单逻辑，不能自定义消耗订单");
            return;
        }
        // Searches allPurchase, which holds only purchases gathered by queryPurchases or
        // InternalPay while fastConfirmPurchase was false.
        Purchase info = getPurchaseBY(orderId);
        if (info!=null){
            confirmPurchase(activity,info);
        }else{
            Log.e(TAG,"没有这个支付信息:"+orderId);
            UnityPlayerBridge.sendMsg(UNITY_OBJECT,"acknowledgePurchase","");
        }
    }
    /**
     * 消耗或确认订单
     * @param activity
     * @param info
     */
    public void confirmPurchase(Activity activity,Purchase info){
        // Reconnects on every call. A null info with a connected client only logs, and a null
        // client produces no message at all.
        connectGooglePay(activity,new ValueCallback<BillingClient>() {
            @Override
            public void onReceiveValue(BillingClient mBillingClient) {
                if (mBillingClient!=null&&info!=null){
                    //1-已付款  2-未付款  0-未知状态
                    if (info.getPurchaseState()==Purchase.PurchaseState.PURCHASED) {
                        // 沒有確認且支付成功
                        if (!info.isAcknowledged()) {
                            // The local type for each product comes from allSkuMap and defaults to
                            // -1 when querySkuDetail has not loaded that id.
                            for (String productId:info.getProducts()){
                                // 0单次货币商品/1、2 持续型属性道具或订阅
                                int type = TryGet(allSkuMap,productId,-1);
                                // Type 0 is consumed so the product can be bought again. Types 1
                                // and 2 are acknowledged so the purchase stays owned.
                                if (type ==0) {
                                    //单次货币类确认
                                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                            .setPurchaseToken(info.getPurchaseToken())
                                            .build();
                                    mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                                        @Override
                                        public void onConsumeResponse(BillingResult billingResult, String s) {
                                            if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK){
                                                // Removing the purchase stops getPurchaseBY from
                                                // finding it for a second manual confirmation.
                                                allPurchase.remove(info);
                                                if (mPayCallBack!=null)mPayCallBack.onAcknowledgePurchaseResponse(info,billingResult);
                                                Log.d(TAG, "onConsumeResponse: 商品订单消耗成功="+info.getOrderId());
                                                UnityPlayerBridge.sendMsg(UNITY_OBJECT,"acknowledgePurchase","商品订单消耗成功");
                                                // The success event carries only the first product
                                                // id of the purchase.
                                                sendEvent("youloftpaysuccess","{\"projectId\":\""+info.getProducts().get(0)+"\"}");
                                                // This check guards getPriceKV, which returns null
                                                // for unknown products. The price is passed in
                                                // micros, for example 990000 with "USD" meaning 0.99
                                                // USD.
                                                if (getDetailsBY(productId)!=null){
                                                    KV<Long,String> price= getPriceKV(productId);
                                                    validateAndTrackInAppPurchase(actId,SolneVikSdk.PUBLIC_KEY,
                                                            info.getSignature(),
                                                            info.getOriginalJson(),
                                                            price.k,
                                                            price.v,
                                                            BillingClient.ProductType.INAPP);
                                                }
                                            }

                                        }
                                    });
                                }else if (type ==1||type ==2){
                                    // Acknowledgement is used for durable products and
                                    // subscriptions, which stay owned after this call.
                                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                                            AcknowledgePurchaseParams.newBuilder()
                                                    .setPurchaseToken(info.getPurchaseToken())
                                                    .build();
                                    // 持续型属性
                                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                        @Override
                                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                            if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK){
                                                allPurchase.remove(info);
                                                if (mPayCallBack!=null)mPayCallBack.onAcknowledgePurchaseResponse(info,billingResult);
                                                Log.d(TAG, "onConsumeResponse: 商品订单消耗成功="+info.getOrderId());
                                                UnityPlayerBridge.sendMsg(UNITY_OBJECT,"acknowledgePurchase","商品订单消耗成功");
                                                sendEvent("youloftpaysuccess","{\"projectId\":\""+info.getProducts().get(0)+"\"}");
                                                if (getDetailsBY(productId)!=null){
                                                    KV<Long,String> price= getPriceKV(productId);
                                                    // Unlike the consume branch, the product type is
                                                    // derived from the local type: 1 gives inapp and 2
                                                    // gives subs.
                                                    validateAndTrackInAppPurchase(actId,SolneVikSdk.PUBLIC_KEY,
                                                            info.getSignature(),
                                                            info.getOriginalJson(),
                                                            price.k,
                                                            price.v,
                                                            getSkuType(type));
                                                }
                                            }
                                        }
                                    });
                                }else {
                                    // Type -1 (unknown id) or any other value leaves the purchase
                                    // unconfirmed, and the bridge receives an empty string.
                                    Log.e(TAG,"初始化商品时类型异常: productId="+productId+",type="+type);
                                    UnityPlayerBridge.sendMsg(UNITY_OBJECT,"acknowledgePurchase","");
                                }
                            }
                        }else{
                            // An already-acknowledged purchase is reported as a success without
                            // any billing call.
                            LogUtils.d(info.getProducts().get(0)+"-Product confirmed");
                            UnityPlayerBridge.sendMsg(UNITY_OBJECT,"acknowledgePurchase","商品订单消耗成功");
                        }
                    }else {
                        // Any state other than PURCHASED, such as pending, is reported with an
                        // empty string and left unconfirmed.
                        Log.e(TAG,"确认商品异常:"+info.getProducts().get(0));
                        UnityPlayerBridge.sendMsg(UNITY_OBJECT,"acknowledgePurchase","");
                    }
                }else if (mBillingClient!=null) {
                    Log.e(TAG, "onReceiveValue: 没有这个支付信息" );
                }
            }
        });
    }

    /**
     * Forwards each update to the one-shot handler and then clears it. Updates that arrive with no
     * handler set are only logged.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        LogUtils.d("onPurchasesUpdated-"+billingResult.getResponseCode());
        if (purchasesUpdatedListener!=null){
            purchasesUpdatedListener.onPurchasesUpdated(billingResult,list);
            purchasesUpdatedListener=null;
        }
    }

    /**
     * Collects details from every querySkuDetail call and is read by every getDetailsBY lookup.
     */
    private HashSet<ProductDetails> allSkuSet=new HashSet<>();
    /**
     * Replaced on each querySkuDetail call. confirmPurchase uses it to choose between consuming
     * and acknowledging.
     */
    private HashMap<String,Integer> allSkuMap=new HashMap<>();//0单次货币商品/1 持续型属性/2 订阅

    /**
     * Purchases waiting for manual confirmation. An entry is removed when its consume or
     * acknowledge call succeeds.
     */
    private HashSet<Purchase> allPurchase=new HashSet<>();
    /**
     * Returns null both when the id is absent and when the type differs. In the mismatch case both
     * error messages are logged.
     */
    public ProductDetails getDetailsBY(String productId,String productType){
        ProductDetails productDetails= getDetailsBY(productId);
        if (productDetails!=null&&productDetails.getProductType().equals(productType)) {
            return productDetails;
        }else if (productDetails!=null) Log.e(TAG, "getDetailsBY: 商品类型不匹配 :"+productId);
        Log.e(TAG, "getDetailsBY: 没有找到此商品:"+productId);
        return null;
    }
    /**
     *根据类型和商品id在本地找到商品信息
     * @param productId 商品ID
     * @param type      查询的类型 0或1为“inapp”,2"subs"
     * @return ProductDetails 商品信息
     */
    public ProductDetails getDetailsBY(String productId,int type){
        // Converts the local int type with getSkuType before doing the typed lookup.
        return getDetailsBY(productId,getSkuType(type));
    }
    /**
     *根据商品id在本地找到商品信息
     * @param productId 商品ID
     * @return ProductDetails 商品信息
     */
    public ProductDetails getDetailsBY(String productId){
        if (allSkuSet==null){
            Log.e(TAG, "getDetailsBY: 请优先调用(querySkuDetails)查询商品数据");
            return null;
        }
        // Linear scan by product id that returns the first match in the set's iteration order.
        for (ProductDetails info : allSkuSet){
            if (info.getProductId().equals(productId)) {
                return info;
            }
        }
        return null;
    }
    //  获取Map中key,若无，返回默认的value
    public static <K,V> V TryGet(HashMap<K, V> map, K key, V defaultValue){
        // Uses containsKey, so a key that maps to null returns null instead of the default.
        if(map.containsKey(key))
            return map.get(key);
        return defaultValue;
    }

    /**
     *根据订单id在本地找到支付信息
     * @param orderId 商品订单ID
     * @return 支付信息
     */
    public Purchase getPurchaseBY(String orderId){
        // Linear scan by order id. The first product of each purchase checked is logged along the
        // way.
        for (Purchase info :allPurchase){
            Log.d(TAG, "查找支付信息: "+info.getProducts().get(0));
            if (info.getOrderId().equals(orderId) ) {
                return info;
            }
        }
        Log.e(TAG, "getPurchaseBY: 没有找到这个支付信息:"+orderId);
        return null;
    }

    /**
     * 根据商品ID获取对应的价格
     * @param productId
     * @return K-微单位,10^6
     */
    public KV<Long,String> getPriceKV(String productId){

        // Returns the amount in micros together with the currency code, for example 1990000 and
        // "EUR" for 1.99 EUR.
        ProductDetails info=getDetailsBY(productId);
        if (info!=null) {
            if (info.getProductType().equals(BillingClient.ProductType.INAPP)) {
                return new KV<Long,String>( info.getOneTimePurchaseOfferDetails().getPriceAmountMicros(),info.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
            }else if (info.getProductType().equals(BillingClient.ProductType.SUBS)) {
                //不管订阅多少期，只获取第一期的价格
                ProductDetails.PricingPhase phase = info.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
                // If the first phase is a free trial, its amount here is 0.
                return new KV<Long,String>( phase.getPriceAmountMicros(), phase.getPriceCurrencyCode());
            }else Log.e(TAG, "getPriceKV: 商品类型:"+JSON.toJSONString(info));
        }else Log.e(TAG, "getPriceKV: 没有这个商品"+productId);
        // Reached for unknown products or other product types. The callers in confirmPurchase
        // check getDetailsBY first.
        return null;
    }
    //--------------------------------------------------------工具方法-------------------------------------------------------------------
    /**
     * 连接到GooglePlay支付服务
     * @param activity context
     * @param callback 回调方法
     */
    private void connectGooglePay(Activity activity, ValueCallback<BillingClient> callback){
        // The client is built once with this object as listener and pending purchases enabled, so
        // purchases can arrive in the PENDING state.
        if (mBillingClient==null){
            mBillingClient= BillingClient.newBuilder(activity)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
        }
        // Starts the connection on every call, even if it is already connected. The callback
        // receives the client only when setup returns OK.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK) {
                    callback.onReceiveValue(mBillingClient);
                } else {
                    Log.e(TAG, String.format("Google支付服务链接失败:code=%s,msg=%s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
                    callback.onReceiveValue(null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e(TAG, "Google支付服务链接已断开");
                // A disconnect also delivers null, so a callback may run again with null if the
                // service disconnects after a successful setup.
                callback.onReceiveValue(null);
            }
        });
    }
    /**
     * 构建商品查询参数
     * @param productId 商品ID
     * @param productType 商品类型
     * @return 商品查询参数
     */
    private static QueryProductDetailsParams.Product getQueryProduct(String productId, String productType){
        return QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(productType)
                .build();
    }
    /**
     * 本地类型转换为商品类型
     *@param skuType 本地类型
     */
    private static String getSkuType(int skuType){
        // 0 and 1 both map to INAPP and 2 maps to SUBS. Any other value logs and returns "", which
        // matches no product type.
        switch (skuType){
            case 0:
            case 1:
                return BillingClient.ProductType.INAPP;
            case 2:
                return BillingClient.ProductType.SUBS;
            default:Log.e(TAG, "getSkuType: 类型错误: "+skuType);
                return "";
        }
    }
    /**
     *@param code 状态码
     *@return 错误说明
     */
    private static String checkError(int code){
        // Any code not listed falls through and yields an empty string.
        String msg="";
        switch (code){
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                msg="服务超时";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                msg="不支持功能";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                msg="服务单元已断开";
                break;
            case BillingClient.BillingResponseCode.OK:
                msg="支付成功";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                msg="用户按上一步或取消对话框";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                msg="网络连接断开";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                msg="所请求的类型不支持 Google Play 结算服务 AIDL 版本";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                msg="请求的商品已不再出售。";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                msg="提供给 API 的参数无效。此错误也可能说明应用未针对结算服务正确签名或设置，或者在其清单中缺少必要的权限。";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                msg="API 操作期间出现严重错误";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                msg="未能购买，因为已经拥有此商品";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                msg="未能消费，因为尚未拥有此商品";
                break;
        }
        return msg;
    }

    /**
     * A plain mutable pair. As a non-static inner class, each instance is tied to the enclosing
     * PayNew object.
     */
    public class KV<K,V>{
        public K k;
        public V v;

        public KV(K k,V v){
            this.k=k;
            this.v=v;
        }
    }

    /**
     * Looks up a static seven-parameter method on StatisticsManager by reflection and invokes it
     * with a null target. The arguments are passed in the order publicKey, signature,
     * purchaseData, micros, currency, type, actId. Reflection errors are printed and not rethrown,
     * so a tracking failure does not affect confirmation.
     */
    public static void validateAndTrackInAppPurchase(String actId, String publicKey, String signature, String purchaseData, long priceAmountMicros, String priceCurrencyCode, String productType){

        try
        {
            Class<?> clazz=Class.forName("com.solnevik.statistics.StatisticsManager");
            Method method=clazz.getMethod("validateAndTrackInAppPurchase",String.class, String.class, String.class,long.class, String.class, String.class,String.class);
            method.invoke(null,publicKey,signature,purchaseData,priceAmountMicros,priceCurrencyCode,productType,actId);
        }catch (ClassNotFoundException e){
            e.printStackTrace();
        }catch (NoSuchMethodException e){
            e.printStackTrace();
        }catch (IllegalAccessException e){
            e.printStackTrace();
        }catch (InvocationTargetException e){
            e.printStackTrace();
        }
    }

    /**
     * Calls StatisticsManager.customEvent directly with the event name and a JSON parameter
     * string.
     */
    public static void sendEvent(String event, String param) {
        StatisticsManager.customEvent(event,param);
    }

}
