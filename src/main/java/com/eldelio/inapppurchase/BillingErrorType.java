/*
 * Category strings stored as the errorType of a BillingResponseException.
 */
package com.eldelio.inapppurchase;

interface BillingErrorType {
    String BILLING_CLIENT = "BillingClient";
    String CLIENT_ENVIRONMENT = "ClientEnvironment";
    String VALIDATION = "PurchaseValidation";
    String PLUGIN = "InAppPurchasePLUGIN";
}
