// Stand-in for Play Billing: a call's response code (0 OK, 1 cancelled by the user, 4 item
// unavailable, 8 item not owned).
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
