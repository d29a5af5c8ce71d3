/*
 * Client environment for a signed-in user. It holds five values fixed at construction and returns
 * them unchanged, and none of its getters throw. With it, the purchase facade can pass the user id
 * to the flow and go on to validate purchases.
 */
package com.eldelio.inapppurchase;

public class UplandClientEnvironment implements IClientEnvironment {

    private final String authToken;
    private final String userId;
    private final String billingValidationEndpoint;
    private final String analyticsEndpoint;
    private final String appVersion;

    UplandClientEnvironment(String authToken, String userId, String billingValidationEndpoint, String analyticsEndpoint, String appVersion) {
        this.authToken = authToken;
        this.userId = userId;
        this.billingValidationEndpoint = billingValidationEndpoint;
        this.analyticsEndpoint = analyticsEndpoint;
        this.appVersion = appVersion;
    }

    @Override
    public String getAuthToken() {
        return authToken;
    }

    @Override
    public String getBillingValidationEndpoint() {
        return billingValidationEndpoint;
    }

    @Override
    public String getAnalyticsEndpoint() {
        return analyticsEndpoint;
    }

    @Override
    public String getAppVersion() {
        return appVersion;
    }

    @Override
    public String getUserId() {
        return userId;
    }
}
