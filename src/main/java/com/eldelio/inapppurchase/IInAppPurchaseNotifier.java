/*
 * Hooks for each stage of a purchase: buy requests, purchase-flow response codes, Play Store
 * request errors, consumption, handling after an update or a query, and validation attempts,
 * responses and errors. Every hook takes the client environment in effect, so a listener can tie
 * each event to a user and app version, and updateClientEnvironment reports when that environment
 * is replaced.
 */
package com.eldelio.inapppurchase;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

interface IInAppPurchaseNotifier {
    void responseFromPurchaseFlow(String packageName, IClientEnvironment clientEnvironment, int responseCode);

    void errorWhileRequestToPlayStore(
            String errorOnStep,
            BillingResult billingResult,
            String packageName,
            IClientEnvironment clientEnvironment
    );

    void buy(String packageName, IClientEnvironment clientEnvironment);

    void consumePurchase(Purchase purchase, IClientEnvironment clientEnvironment);

    void handlePurchaseAfterOnUpdate(Purchase purchase, IClientEnvironment clientEnvironment);

    void handlePurchaseAfterQuery(Purchase purchase, IClientEnvironment clientEnvironment);

    void tryingToValidatePurchase(Purchase purchaseObj, IClientEnvironment clientEnvironment);

    void validationResponse(Purchase purchaseObj, IClientEnvironment clientEnvironment, String msg);

    void validationError(Purchase purchaseObj, IClientEnvironment clientEnvironment, String msg);

    void updateClientEnvironment(IClientEnvironment oldClientEnvironment, IClientEnvironment newClientEnvironment);
}
