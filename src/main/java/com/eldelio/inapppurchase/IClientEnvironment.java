/*
 * Supplies user id, auth token, endpoints and app version; the first two may throw
 * BillingResponseException.
 */
package com.eldelio.inapppurchase;

public interface IClientEnvironment {
    String getUserId() throws BillingResponseException;

    String getAuthToken() throws BillingResponseException;

    String getBillingValidationEndpoint();

    String getAppVersion();

    String getAnalyticsEndpoint();
}
