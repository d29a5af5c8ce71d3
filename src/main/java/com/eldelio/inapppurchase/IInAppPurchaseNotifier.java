package com.eldelio.inapppurchase;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

interface IInAppPurchaseNotifier {
    void responseFromPurchaseFlow(String requestName, IClientEnvironment clientEnvironment, int billingResult);

    void errorWhileRequestToPlayStore(
            String requestName,
            BillingResult billingResult,
            String message,
            IClientEnvironment clientEnvironment
    );

    void buy(String msg, IClientEnvironment clientEnvironment);

    void consumePurchase(Purchase purchase, IClientEnvironment clientEnvironment);

    void handlePurchaseAfterOnUpdate(Purchase purchase, IClientEnvironment clientEnvironment);

    void handlePurchaseAfterQuery(Purchase purchase, IClientEnvironment clientEnvironment);

    void tryingToValidatePurchase(Purchase purchaseObj, IClientEnvironment clientEnvironment);

    void validationResponse(Purchase purchaseObj, IClientEnvironment clientEnvironment, String msg);

    void validationError(Purchase purchaseObj, IClientEnvironment clientEnvironment, String msg);

    void updateClientEnvironment(IClientEnvironment oldClientEnvironment, IClientEnvironment newClientEnvironment);
}
