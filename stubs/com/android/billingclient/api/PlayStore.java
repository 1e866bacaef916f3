/*
 * Stand-in for the Play Billing client (com.android.billingclient.api), which no registry here
 * serves: the store behind BillingClient. It holds no products
 * and no purchases: only a test's own call adds a product or queues a paid purchase, which the
 * next purchase flow of that product delivers and which is then owned.
 */
package com.android.billingclient.api;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayStore {
    static final Map<String, ProductDetails> products = new HashMap<>();
    static final Map<String, Purchase> paid = new HashMap<>();
    static final List<Purchase> owned = new ArrayList<>();

    public static void addProduct(String productDetailsJson) throws JSONException {
        ProductDetails details = new ProductDetails(productDetailsJson);
        products.put(details.getProductId(), details);
    }

    public static void queuePurchase(String purchaseJson, String signature) throws JSONException {
        Purchase purchase = new Purchase(purchaseJson, signature);
        paid.put(purchase.getProducts().get(0), purchase);
    }

    public static void clear() {
        products.clear();
        paid.clear();
        owned.clear();
    }

    static String typeOf(Purchase purchase) {
        ProductDetails details = products.get(purchase.getProducts().get(0));
        return details == null ? null : details.getProductType();
    }
}
