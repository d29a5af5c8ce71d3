// Stand-in for Google Play Billing (not served by Maven Central): only what the plugin calls.
package com.android.billingclient.api;

/** Its own builder: newBuilder() ... build() hands back the params. */
public final class ConsumeParams {
    String purchaseToken;

    public static ConsumeParams newBuilder() {
        return new ConsumeParams();
    }

    public ConsumeParams setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
        return this;
    }

    public ConsumeParams build() {
        return this;
    }
}
