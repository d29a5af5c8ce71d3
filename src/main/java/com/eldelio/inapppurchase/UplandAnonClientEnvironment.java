/*
 * Client environment for a user without an account. Its endpoints and app version come back as
 * given, but getAuthToken and getUserId always throw an ANONYMOUS_BUY_ERROR of type
 * CLIENT_ENVIRONMENT. In the purchase facade this means flows start with an empty account id, and
 * each purchase's pending callback fails before validation.
 */
package com.eldelio.inapppurchase;

public class UplandAnonClientEnvironment implements IClientEnvironment {

    private final String billingValidationEndpoint;
    private final String analyticsEndpoint;
    private final String appVersion;

    UplandAnonClientEnvironment(String billingValidationEndpoint, String analyticsEndpoint, String appVersion) {
        this.billingValidationEndpoint = billingValidationEndpoint;
        this.analyticsEndpoint = analyticsEndpoint;
        this.appVersion = appVersion;
    }

    @Override
    public String getAuthToken() throws BillingResponseException {
        throw new BillingResponseException("Anonymous user does not have an auth token!", ErrorCodes.ANONYMOUS_BUY_ERROR, BillingErrorType.CLIENT_ENVIRONMENT);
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
    public String getUserId() throws BillingResponseException {
        throw new BillingResponseException("Anonymous user does not have an userId!", ErrorCodes.ANONYMOUS_BUY_ERROR, BillingErrorType.CLIENT_ENVIRONMENT);
    }
}
