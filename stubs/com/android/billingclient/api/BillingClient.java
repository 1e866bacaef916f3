/*
 * Stand-in for the Play Billing client (com.android.billingclient.api), which no registry here
 * serves: the client, answering from PlayStore on the main
 * thread. It connects at once; a purchase flow with no paid purchase queued is cancelled.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
        PlayStore.clients.add(this);
    }

    /**
     * The context is ignored here; the library needs it to reach the Play service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Always succeeds with OK on the next main-looper turn and never calls
     * onBillingServiceDisconnected, unlike the library, which connects to the Play service and can
     * fail.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = PlayStore.products.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        handler.post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : PlayStore.owned) {
            if (params.productType.equals(PlayStore.typeOf(purchase))) {
                found.add(purchase);
            }
        }
        handler.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown and only the first product counts: with none queued, the
        // listener gets USER_CANCELED, while the call itself still returns OK.
        Purchase purchase = PlayStore.paid.remove(params.productDetailsParamsList.get(0).productDetails.getProductId());
        if (purchase == null) {
            handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        } else {
            PlayStore.owned.add(purchase);
            deliver(purchase);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    void deliver(Purchase purchase) {
        handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase)));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        // No call here checks isReady, where the library answers SERVICE_DISCONNECTED before a
        // connection.
        Purchase purchase = owned(params.purchaseToken);
        if (purchase != null) purchase.acknowledged = true;
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(
                purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = owned(params.purchaseToken);
        PlayStore.owned.remove(purchase);
        handler.post(() -> responseListener.onConsumeResponse(new BillingResult(
                purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken));
    }

    private Purchase owned(String purchaseToken) {
        for (Purchase purchase : PlayStore.owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) return purchase;
        }
        return null;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }
}
