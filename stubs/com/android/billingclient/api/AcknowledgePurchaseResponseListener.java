/*
 * Stand-in for the Play Billing client (com.android.billingclient.api), which no registry here
 * serves: a listener.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
