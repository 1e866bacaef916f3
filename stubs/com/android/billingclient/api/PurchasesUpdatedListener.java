/*
 * Stand-in for the Play Billing client (com.android.billingclient.api), which no registry here
 * serves: a listener.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
