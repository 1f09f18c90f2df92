// Stand-in for Google Play Billing's ProductDetails: built from the product id asked for; the local store sets no price.
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId;
    final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return new OneTimePurchaseOfferDetails();
    }

    public static final class OneTimePurchaseOfferDetails {
        /** No price is set on this machine. */
        public String getFormattedPrice() {
            return "-";
        }
    }
}
