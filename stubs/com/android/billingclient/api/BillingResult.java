/*
 * Stand-in for the Play Billing client (com.android.billingclient.api), which no registry here
 * serves: the response code of a call.
 */
package com.android.billingclient.api;

public class BillingResult {
    /**
     * Only the code is kept; the library's result also carries a debug message.
     */
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
