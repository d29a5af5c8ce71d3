// Stand-in for Google Play Billing (not served by Maven Central): only what the plugin calls.
package com.android.billingclient.api;

import org.json.JSONObject;

/** One product of the stand-in store's catalogue (play-catalogue.json). */
public final class ProductDetails {
    private final JSONObject product;

    ProductDetails(JSONObject product) {
        this.product = product;
    }

    public String getProductId() {
        return product.optString("productId");
    }

    public String getTitle() {
        return product.optString("title");
    }

    public String getDescription() {
        return product.optString("description");
    }

    public String getProductType() {
        return product.optString("type");
    }

    /**
     * Never null here, unlike the library's for products without a one-time offer.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return new OneTimePurchaseOfferDetails();
    }

    public final class OneTimePurchaseOfferDetails {
        public long getPriceAmountMicros() {
            return product.optLong("priceAmountMicros");
        }

        public String getFormattedPrice() {
            return product.optString("formattedPrice");
        }

        public String getPriceCurrencyCode() {
            return product.optString("priceCurrencyCode");
        }
    }
}
