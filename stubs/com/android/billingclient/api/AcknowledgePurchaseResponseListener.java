// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener (billing stand-in).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
