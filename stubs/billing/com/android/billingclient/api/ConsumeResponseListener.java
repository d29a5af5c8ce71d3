// Stand-in for Google Play Billing (not served by Maven Central): only what the plugin calls.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
