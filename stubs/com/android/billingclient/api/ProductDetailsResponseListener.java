// Stand-in for Google Play Billing's ProductDetailsResponseListener (billing stand-in).
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
