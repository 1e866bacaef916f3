/*
 * Wraps the Google Play Billing client in a lazily created singleton that connects, loads product
 * details, launches purchases and queries owned purchases, handing every outcome to static IM
 * callbacks. Calls must follow an order: initialize, optionally with the wait flag, then
 * setBase64EncodedPublicKey and requestProducts. purchase needs loaded details, and handlePurchase
 * and restore act only on ids whose type requestProducts recorded. Purchases from the update
 * listener must pass S.vP with the public key and are then acknowledged or consumed by type; with
 * waiting on, purchases for products without details are parked until a details answer arrives.
 * When both one-time and subscription ids are involved, the two async queries share a list and an
 * AtomicInteger so that only the second answer reports, and disconnect or unavailable codes lead
 * to initialize(), which builds a new client.
 */
package com.elrador.axmolutils;

import android.util.Base64;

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

import java.io.IOException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.axmol.lib.AxmolActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class IMI {

    /**
     * Codes 100 to 104 are this class's own failure reasons, sent through the same IM failure
     * callbacks as the library's response codes, which stay well below 100.
     */
    private static final int NOT_READY = 100;
    private static final int MISSING_PUBLIC_KEY = 101;
    private static final int MISCONFIGURATION = 102;
    private static final int VERIFICATION_FAILED = 103;
    private static final int PRE_CHECK = 104;
    /**
     * Sentinel in the shared AtomicInteger of a paired INAPP/SUBS query, meaning no answer has
     * arrived yet; it must differ from every real response code.
     */
    private static final int COMMON_CODE_NOT_SET = 9999999;

    /**
     * Created on the first getInstance call and reused afterwards; all state below lives on this
     * one object.
     */
    private static IMI instance;
    /**
     * Replaced by each initialize() call, which also happens after several disconnect or
     * unavailable responses; listeners read this field when they run, so they use whichever client
     * is current then.
     */
    private BillingClient billingClient;
    /**
     * Set true by the first finished setup and never cleared, so IM.onI fires only once even
     * across reconnects.
     */
    private boolean initialized = false;
    /**
     * Follows the connection: true only after a setup answered OK, false after a failed setup or a
     * disconnect.
     */
    private boolean active = false;

    private PublicKey publicKey = null;
    /**
     * Product id to details, filled by every OK details response and never cleared; purchase()
     * refuses ids missing here, and a purchase counts as ready to handle when any one of its
     * products is here.
     */
    private Map<String, ProductDetails> productDetailsMap;
    /**
     * Product id to IAPType, merged from each requestProducts call before its query is sent; it
     * decides acknowledge versus consume and which ids handlePurchase and restore act on at all.
     */
    private Map<String, Integer> productIAPTypeMap;
    /**
     * Id of the product whose billing flow is open, set on the UI thread in purchase() and cleared
     * after the next purchases update; cancel and failure callbacks report it, so it is null when
     * an update arrives with no flow started here.
     */
    private String currentPurchasingProduct = null;
    /**
     * When true, purchase updates for products with no loaded details are parked in
     * waitingPurchasesMap instead of being handled at once; set only through initialize(boolean).
     */
    private boolean transactionsWaitForForProducts;
    /**
     * Product id to the newest parked purchase; every read and write synchronizes on this map,
     * because both the purchases listener and the details responses touch it.
     */
    private HashMap<String, Purchase> waitingPurchasesMap;

    private IMI() {
        productDetailsMap = new HashMap<>();
        productIAPTypeMap = new HashMap<>();
        waitingPurchasesMap = new HashMap<>();
    }

    public static IMI getInstance() {
        if (instance == null) {
            instance = new IMI();
        }
        return instance;
    }

    /**
     * Stores the wait flag before connecting, since the purchases listener reads it as soon as
     * updates arrive.
     */
    public void initialize(boolean waitForProductDetails) {
        transactionsWaitForForProducts = waitForProductDetails;
        initialize();
    }

    /**
     * Builds a fresh client and starts connecting, with results arriving on the two listeners
     * below; calling it again replaces the client without resetting initialized, so a reconnect
     * changes only active.
     */
    public void initialize() {
        billingClient = BillingClient.newBuilder(AxmolActivity.getContext())
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                            synchronized(waitingPurchasesMap) {
                                for (Purchase purchase : purchases) {
                                    // A purchase needs no wait if any one of its products already
                                    // has details.
                                    boolean waitNeeded = true;
                                    for (String product : purchase.getProducts()) {
                                        if (productDetailsMap.containsKey(product)) {
                                            waitNeeded = false;
                                            break;
                                        }
                                    }
                                    // Handled at once when details exist or waiting is off;
                                    // handlePurchase itself ignores products not in
                                    // productIAPTypeMap.
                                    if (!waitNeeded || !transactionsWaitForForProducts) {
                                        handlePurchase(purchase);
                                    } else {
                                        for (String product : purchase.getProducts()) {
                                            // Keeps only the newest purchase per product: with two
                                            // parked purchases of one id at 1000 and 2000 ms, the
                                            // 2000 one stays whatever their order of arrival.
                                            if (!waitingPurchasesMap.containsKey(product) || waitingPurchasesMap.get(product).getPurchaseTime() < purchase.getPurchaseTime()) {
                                                waitingPurchasesMap.put(product, purchase);
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            // A cancelled flow is reported against the product of the open flow.
                            IM.onPC(currentPurchasingProduct);
                        } else {
                            // Every other result goes to the failure callback with the library's
                            // own code.
                            IM.onPF(currentPurchasingProduct, billingResult.getResponseCode());
                        }
                        // Cleared after every update, whatever its result, so a later update
                        // outside a flow reports null.
                        currentPurchasingProduct = null;
                    }
                })
                .enablePendingPurchases()
                .build();

        BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                active = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                // The guard makes IM.onI a one-time report of the first setup result: a failed
                // first setup reports false, and a later OK setup reports nothing.
                if (!initialized) {
                    initialized = true;
                    IM.onI(active);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Nothing here reconnects; isReady turns false, so public calls answer NOT_READY
                // until a new initialize() connects.
                active = false;
            }
        };

        billingClient.startConnection(billingClientStateListener);
    }

    /**
     * Same test as isReady, exposed to callers: a built client, a finished first setup, a live
     * connection and the client's own ready state.
     */
    public boolean isAvailable() {
        return billingClient != null && initialized && active && billingClient.isReady();
    }

    /**
     * Sorts ids into an INAPP query, covering consumable and non-consumable alike, and a SUBS
     * query; an empty map sends no query and no callback.
     */
    public void requestProducts(HashMap<String, Integer> skuList) {
        if (isReady()) {
            // Merged before querying, so types are known to handlePurchase even if this query
            // fails; a repeated id takes the new type.
            productIAPTypeMap.putAll(skuList);

            List<QueryProductDetailsParams.Product> inAppList = new ArrayList<>();
            List<QueryProductDetailsParams.Product> subsList = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : skuList.entrySet()) {
                // The int constant forces unboxing, so the comparison is by value.
                if (entry.getValue() == IAPType.IAP_TYPE_SUBSCRIPTION) {
                    subsList.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(entry.getKey())
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
                } else {
                    inAppList.add(QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(entry.getKey())
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
                }
            }
            // Both kinds: the answers meet in handleProductsResponse, and INAPP OK followed by
            // SUBS OK gives one IM.onPRS carrying both lists.
            if (!inAppList.isEmpty() && !subsList.isEmpty()) {
                List<ProductDetails> productDetailsList = new ArrayList<>();
                // Starts at COMMON_CODE_NOT_SET; whichever answer finishes first stores its code
                // here.
                AtomicInteger responseCode = new AtomicInteger(COMMON_CODE_NOT_SET);
                requestProductsForSkuType(inAppList, productDetailsList, responseCode);
                requestProductsForSkuType(subsList, productDetailsList, responseCode);
            } else if (!inAppList.isEmpty()) {
                // A single kind passes null shared state, so its one answer reports directly.
                requestProductsForSkuType(inAppList, null, null);
            } else if (!subsList.isEmpty()) {
                requestProductsForSkuType(subsList, null, null);
            }
        } else {
            // Nothing is queried and productIAPTypeMap stays unchanged while not ready.
            IM.onPRF(NOT_READY);
        }
    }

    /**
     * Sends one async details query; the shared list and code, or the nulls, pass through to
     * handleProductsResponse unchanged.
     */
    private void requestProductsForSkuType(List<QueryProductDetailsParams.Product> productsList, List<ProductDetails> commonProductDetailsList, AtomicInteger commonResponseCode) {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productsList)
                .build();

        ProductDetailsResponseListener productDetailsListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                handleProductsResponse(billingResult, productDetailsList, commonProductDetailsList, commonResponseCode);
            }
        };
        billingClient.queryProductDetailsAsync(params, productDetailsListener);
    }

    /**
     * Synchronized so the two answers of a pair run one at a time, and the shared code tells which
     * came first. First answer ERROR, second OK gives IM.onPRF(ERROR); first OK, second ERROR
     * gives IM.onPRF(ERROR) from the second. Details from any OK answer enter productDetailsMap
     * either way.
     */
    private synchronized void handleProductsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList, List<ProductDetails> commonProductDetailsList, AtomicInteger commonResponseCode) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (ProductDetails productDetails : productDetailsList) {
                productDetailsMap.put(productDetails.getProductId(), productDetails);
            }
            if (commonProductDetailsList != null) {
                commonProductDetailsList.addAll(productDetailsList);
                // The first answer of a pair still sees NOT_SET and reports nothing; the second
                // reports the merged list only if the first was OK.
                if (commonResponseCode.intValue() == BillingClient.BillingResponseCode.OK) {
                    IM.onPRS(productListToJson(commonProductDetailsList));
                } else if (commonResponseCode.intValue() != COMMON_CODE_NOT_SET) {
                    IM.onPRF(commonResponseCode.intValue());
                }
            } else {
                IM.onPRS(productListToJson(productDetailsList));
            }
            // Any OK details answer may unblock parked purchases, so the whole map is rescanned.
            if (transactionsWaitForForProducts) {
                synchronized (waitingPurchasesMap) {
                    // Keys are copied first because entries are removed inside the loop; removing
                    // while iterating keySet directly would throw ConcurrentModificationException.
                    String[] productKeys = waitingPurchasesMap.keySet().toArray(new String[0]);
                    for (String key : productKeys) {
                        Purchase purchase = waitingPurchasesMap.get(key);
                        boolean canProcess = false;
                        for (String product : purchase.getProducts()) {
                            if (productDetailsMap.containsKey(product)) {
                                canProcess = true;
                                break;
                            }
                        }
                        // Purchases whose products still have no details stay parked for a later
                        // answer.
                        if (canProcess) {
                            handlePurchase(purchase);
                            waitingPurchasesMap.remove(key);
                        }
                    }
                }
            }
        } else if (commonProductDetailsList != null) {
            // A failed second answer reports its own code; a failed first answer waits for its
            // partner to report.
            if (commonResponseCode.intValue() != COMMON_CODE_NOT_SET) {
                IM.onPRF(billingResult.getResponseCode());
            }
        } else {
            // A single query failure is reported, and a disconnect or unavailable code also
            // rebuilds the client.
            IM.onPRF(billingResult.getResponseCode());
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
                    billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                initialize();
            }
        }
        // Pair bookkeeping runs after reporting: the first answer records its code, and the second
        // calls initialize() if either code was a disconnect or unavailable code.
        if (commonProductDetailsList != null) {
            if (commonResponseCode.intValue() == COMMON_CODE_NOT_SET) {
                commonResponseCode.set(billingResult.getResponseCode());
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
                    billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ||
                    commonResponseCode.intValue() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
                    commonResponseCode.intValue() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                initialize();
            }
        }
    }

    /**
     * Queries owned purchases only for the kinds seen in productIAPTypeMap, so requestProducts
     * must have run first; with no known products nothing is queried and no IM.onRC arrives.
     */
    public void restore() {
        if (isReady()) {
            if (publicKey == null) {
                IM.onRC(MISSING_PUBLIC_KEY);
            } else {
                // Random data must never pass signature verification
                if (!S.vP(randomString(16), randomBase64(128), publicKey)) {
                    boolean inApp = false;
                    boolean subscriptions = false;
                    for (Map.Entry<String, Integer> entry : productIAPTypeMap.entrySet()) {
                        if (entry.getValue() == IAPType.IAP_TYPE_SUBSCRIPTION) {
                            subscriptions = true;
                        } else {
                            inApp = true;
                        }
                    }
                    // Both kinds share a list and a code, as in requestProducts, so only the later
                    // answer reports.
                    if (inApp && subscriptions) {
                        List<Purchase> purchaseList = new ArrayList<>();
                        AtomicInteger responseCode = new AtomicInteger(COMMON_CODE_NOT_SET);
                        restoreForProductType(BillingClient.ProductType.INAPP, purchaseList, responseCode);
                        restoreForProductType(BillingClient.ProductType.SUBS, purchaseList, responseCode);
                    } else if (inApp) {
                        restoreForProductType(BillingClient.ProductType.INAPP, null, null);
                    } else if (subscriptions) {
                        restoreForProductType(BillingClient.ProductType.SUBS, null, null);
                    }
                } else {
                    // Reached when the random-input check returns true; no purchases are queried.
                    IM.onRC(PRE_CHECK);
                }
            }
        } else {
            IM.onRC(NOT_READY);
        }
    }

    /**
     * Sends one async owned-purchases query for the given type; the shared state, or the nulls,
     * pass through to handleRestoreResponse.
     */
    private synchronized void restoreForProductType(String productType, List<Purchase> commonPurchasesList, AtomicInteger commonResponseCode) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(productType)
                .build();

        PurchasesResponseListener listener = new PurchasesResponseListener() {
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                handleRestoreResponse(billingResult, purchases, commonPurchasesList, commonResponseCode);
            }
        };
        billingClient.queryPurchasesAsync(params, listener);
    }

    /**
     * For a pair, a first OK answer only adds its purchases and records OK, and a second OK answer
     * then processes the merged list and calls IM.onRC(OK). If the first failed, the second's
     * purchases are added but not processed, and IM.onRC gets the first code. If the second
     * failed, IM.onRC gets its code, and the first answer's purchases are not processed.
     */
    private synchronized void handleRestoreResponse(BillingResult billingResult, List<Purchase> purchases, List<Purchase> commonPurchasesList, AtomicInteger commonResponseCode) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<Purchase> totalPurchases = null;
            if (commonPurchasesList != null) {
                commonPurchasesList.addAll(purchases);
                if (commonResponseCode.intValue() == BillingClient.BillingResponseCode.OK) {
                    totalPurchases = commonPurchasesList;
                }
            } else {
                totalPurchases = purchases;
            }
            if (totalPurchases != null) {
                for (Purchase purchase : totalPurchases) {
                    for (String product : purchase.getProducts()) {
                        // Each product of a purchase is checked on its own: it must be in
                        // productIAPTypeMap and S.vP must return true for the original JSON and
                        // signature; purchase state is not checked here, and a product that fails
                        // is skipped without a report.
                        if (productIAPTypeMap.containsKey(product) && S.vP(purchase.getOriginalJson(), purchase.getSignature(), publicKey)) {
                            // Non-consumables and subscriptions are acknowledged if they are not
                            // yet; consumables are reported without being consumed here.
                            if (productIAPTypeMap.get(product) == IAPType.IAP_TYPE_NON_CONSUMABLE || productIAPTypeMap.get(product) == IAPType.IAP_TYPE_SUBSCRIPTION) {
                                if (!purchase.isAcknowledged()) {
                                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                                            AcknowledgePurchaseParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();
                                    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                                        @Override
                                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                            // One retry on SERVICE_UNAVAILABLE, with a listener
                                            // that ignores its result; on SERVICE_DISCONNECTED the
                                            // client is rebuilt, and the acknowledgement is not
                                            // sent again from here.
                                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                                    @Override
                                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                    }
                                                });
                                            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                                                initialize();
                                            }
                                        }
                                    };
                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                                }
                            }
                            // Reported once per matching product, without waiting for the
                            // acknowledgement result.
                            IM.onPR(purchaseToJson(purchase), product);
                        }
                    }
                }
            }
        }
        if (commonPurchasesList != null) {
            if (commonResponseCode.intValue() == COMMON_CODE_NOT_SET) {
                commonResponseCode.set(billingResult.getResponseCode());
            } else {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    IM.onRC(billingResult.getResponseCode());
                } else {
                    IM.onRC(commonResponseCode.intValue());
                }
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
                        billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ||
                        commonResponseCode.intValue() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
                        commonResponseCode.intValue() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                    initialize();
                }
            }
        } else {
            // Single query: the response code is always reported, OK included, after any purchases
            // above.
            IM.onRC(billingResult.getResponseCode());
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
                    billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                initialize();
            }
        }
    }

    /**
     * Requires a ready client, a parsed public key and details loaded for the id by
     * requestProducts, and each missing condition reports its own code via IM.onPF. The flow is
     * launched on the UI thread, and its outcome arrives later in the purchases listener.
     */
    public void purchase(String productKey) {
        if (isReady()) {
            if (publicKey == null) {
                IM.onPF(productKey, MISSING_PUBLIC_KEY);
            } else {
                if (!S.vP(randomString(16), randomBase64(128), publicKey)) {
                    if (productDetailsMap.containsKey(productKey)) {
                        AxmolActivity activity = ((AxmolActivity) AxmolActivity.getContext());
                        activity.runOnUiThread(() -> {
                            // Set on the UI thread just before launching, so the purchases
                            // listener can name the product on cancel or failure.
                            currentPurchasingProduct = productKey;
                            ProductDetails productDetails = productDetailsMap.get(productKey);

                            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

                            BillingFlowParams.ProductDetailsParams.Builder productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails);

                            if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                                // Subscriptions need an offer token; the first listed offer is
                                // always used.
                                productDetailsParams.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
                            }
                            productDetailsParamsList.add(productDetailsParams.build());

                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build();

                            // A non-OK launch result means no flow opened, so the product is
                            // cleared here and the failure reported here rather than in the
                            // listener.
                            int responseCode = billingClient.launchBillingFlow((AxmolActivity) AxmolActivity.getContext(), billingFlowParams).getResponseCode();
                            if (responseCode != BillingClient.BillingResponseCode.OK) {
                                currentPurchasingProduct = null;
                                IM.onPF(productKey, responseCode);
                                if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
                                        responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                                    initialize();
                                }
                            }
                        });
                    } else {
                        IM.onPF(productKey, MISCONFIGURATION);
                    }
                } else {
                    IM.onPF(productKey, PRE_CHECK);
                }
            }
        } else {
            IM.onPF(productKey, NOT_READY);
        }
    }

    /**
     * Runs per product of the purchase and acts only on products in productIAPTypeMap whose
     * purchase state is PURCHASED, so pending purchases pass without a report. The result of S.vP
     * picks between success and VERIFICATION_FAILED.
     */
    private void handlePurchase(Purchase purchase) {
        for (String product : purchase.getProducts()) {
            if (productIAPTypeMap.containsKey(product) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (S.vP(purchase.getOriginalJson(), purchase.getSignature(), publicKey)) {
                    // Non-consumables and subscriptions are acknowledged only when not yet
                    // acknowledged; consumables are consumed each time they reach this point.
                    if (productIAPTypeMap.get(product) == IAPType.IAP_TYPE_NON_CONSUMABLE || productIAPTypeMap.get(product) == IAPType.IAP_TYPE_SUBSCRIPTION) {
                        if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    // Same rule as in restore: one more try on
                                    // SERVICE_UNAVAILABLE, and a rebuilt client on
                                    // SERVICE_DISCONNECTED.
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                            @Override
                                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                            }
                                        });
                                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                                        initialize();
                                    }
                                }
                            };
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                        }
                    } else if (productIAPTypeMap.get(product) == IAPType.IAP_TYPE_CONSUMABLE) {
                        ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                // Consume follows the same rule: one retry on SERVICE_UNAVAILABLE,
                                // and initialize() on SERVICE_DISCONNECTED.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                                    billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                                        @Override
                                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                        }
                                    });
                                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                                    initialize();
                                }
                            }
                        };
                        billingClient.consumeAsync(consumeParams, consumeResponseListener);
                    }
                    // Success is reported right away, before the acknowledge or consume call
                    // answers.
                    IM.onPS(purchaseToJson(purchase), product);
                } else {
                    IM.onPF(product, VERIFICATION_FAILED);
                }
            }
        }
    }

    /**
     * Gate for every public action: initialized and active come from the setup listener, and the
     * last check comes from the client itself.
     */
    private boolean isReady() {
        return initialized && active && billingClient != null && billingClient.isReady();
    }

    /**
     * purchaseTime becomes seconds as a double, so 1500 ms gives 1.5; orderId is left out when
     * null, and a JSONException yields an empty string.
     */
    private String purchaseToJson(Purchase purchase) {
        String jsonString = "";
        try {
            JSONObject jsonPurchase = new JSONObject();
            jsonPurchase.put("originalJson", purchase.getOriginalJson());
            jsonPurchase.put("purchaseTime", ((double)purchase.getPurchaseTime()) / 1000.0);
            jsonPurchase.put("signature", purchase.getSignature());
            jsonPurchase.put("purchaseToken", purchase.getPurchaseToken());
            jsonPurchase.put("quantity", purchase.getQuantity());
            if (purchase.getOrderId() != null) {
                jsonPurchase.put("orderId", purchase.getOrderId());
            }
            jsonString = jsonPurchase.toString();
        } catch (JSONException ignored) { }
        return jsonString;
    }

    /**
     * Builds one JSON object per product; an exception thrown while building any product turns the
     * whole result into an empty string.
     */
    private String productListToJson(List<ProductDetails> productDetailsMap) {
        String jsonString = "";
        try {
            JSONArray jsonArray = new JSONArray();
            for (ProductDetails productDetails : productDetailsMap) {
                JSONObject jsonProduct = new JSONObject();
                jsonProduct.put("id", productDetails.getProductId());
                jsonProduct.put("title", productDetails.getTitle());
                jsonProduct.put("description", productDetails.getDescription());
                // One-time products read their price fields from their one-time offer.
                if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                    jsonProduct.put("price", productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                    jsonProduct.put("priceAmountMicros", productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                    jsonProduct.put("priceCurrencyCode", productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                } else {
                    // Subscriptions read the pricing phases of their first offer only.
                    List<ProductDetails.PricingPhase> pricingPhaseList = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
                    boolean didUseIntroductory = true;
                    for (ProductDetails.PricingPhase pricingPhase : pricingPhaseList) {
                        // A phase priced at 0 micros fills the introductory fields and sets
                        // didUseIntroductory to false; every other phase writes the regular price
                        // fields, so with several paid phases the last one wins.
                        if (pricingPhase.getPriceAmountMicros() == 0) {
                            didUseIntroductory = false;
                            jsonProduct.put("introductoryPrice", pricingPhase.getFormattedPrice());
                            jsonProduct.put("introductoryPriceAmountMicros", pricingPhase.getPriceAmountMicros());
                            jsonProduct.put("introductoryPriceCurrencyCode", pricingPhase.getPriceCurrencyCode());
                            // Billing periods are ISO 8601 durations such as P1M: index 1 gives
                            // the count, one digit only, and index 2 the unit letter, so P1M gives
                            // unit MONTH (2) and number 1.
                            String billingPeriod = pricingPhase.getBillingPeriod();
                            jsonProduct.put("introductoryPeriodUnit", letterToPeriodUnit(billingPeriod.charAt(2)));
                            jsonProduct.put("introductoryPeriodUnitNumber", Integer.parseInt(billingPeriod.substring(1, 2)));
                        } else {
                            jsonProduct.put("price", pricingPhase.getFormattedPrice());
                            jsonProduct.put("priceAmountMicros", pricingPhase.getPriceAmountMicros());
                            jsonProduct.put("priceCurrencyCode", pricingPhase.getPriceCurrencyCode());
                            String billingPeriod = pricingPhase.getBillingPeriod();
                            jsonProduct.put("periodUnit", letterToPeriodUnit(billingPeriod.charAt(2)));
                            jsonProduct.put("periodUnitNumber", Integer.parseInt(billingPeriod.substring(1, 2)));
                        }
                    }
                    jsonProduct.put("didUseIntroductory", didUseIntroductory);
                }
                jsonArray.put(jsonProduct);
            }
            jsonString = jsonArray.toString();
        } catch (Exception ignored) { }
        return jsonString;
    }

    /**
     * nextFloat lies in [0, 1), so nextFloat*26 truncates to 0..25 and each char is a lowercase
     * letter from a to z.
     */
    private String randomString(int length) {
        Random random = new Random();
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append((char) ('a' + ((int) (random.nextFloat() * 26f))));
        }
        return builder.toString();
    }

    /**
     * Flag 2 is Base64.NO_WRAP, so the text has no line breaks; 128 bytes encode to 172
     * characters.
     */
    private String randomBase64(int length) {
        byte[] data = new byte[length];
        Random random = new Random();
        random.nextBytes(data);
        return Base64.encodeToString(data, 2);
    }

    /**
     * On IOException publicKey becomes null, so purchase and restore then report
     * MISSING_PUBLIC_KEY.
     */
    public void setBase64EncodedPublicKey(String publicKey) {
        try {
            this.publicKey = S.gPK(publicKey);
        } catch (IOException e) {
            this.publicKey = null;
        }
    }

    /**
     * Maps the unit letter of a billing period; D and any unknown letter both give DAY.
     */
    private int letterToPeriodUnit(char letter) {
        int result;
        switch (letter) {
            case 'W':
                result = IAPProductSubPeriodUnit.SUB_PERIOD_UNIT_WEEK;
                break;
            case 'M':
                result = IAPProductSubPeriodUnit.SUB_PERIOD_UNIT_MONTH;
                break;
            case 'Y':
                result = IAPProductSubPeriodUnit.SUB_PERIOD_UNIT_YEAR;
                break;
            case 'D':
            default:
                result = IAPProductSubPeriodUnit.SUB_PERIOD_UNIT_DAY;
                break;
        }
        return result;
    }

    /**
     * Values sent in periodUnit and introductoryPeriodUnit of the product JSON.
     */
    public interface IAPProductSubPeriodUnit {
        int SUB_PERIOD_UNIT_DAY = 0;
        int SUB_PERIOD_UNIT_WEEK = 1;
        int SUB_PERIOD_UNIT_MONTH = 2;
        int SUB_PERIOD_UNIT_YEAR = 3;
    }

    /**
     * Values callers pass to requestProducts: anything other than SUBSCRIPTION is queried as
     * INAPP, and only CONSUMABLE purchases are consumed.
     */
    public interface IAPType {
        int IAP_TYPE_CONSUMABLE = 0;
        int IAP_TYPE_NON_CONSUMABLE = 1;
        int IAP_TYPE_SUBSCRIPTION = 2;
    }
}
