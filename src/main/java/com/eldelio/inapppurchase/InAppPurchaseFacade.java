/*
 * Wraps the Play Billing client to list in-app products, launch a purchase, check each bought
 * purchase with a server validator and then consume it. buyProduct stores the caller's callback in
 * callbackMap under the product id. The result arrives later in the client's purchases-updated
 * listener, which passes each purchase to handlePurchase or purchaseError, and those resolve and
 * remove the stored callback. The constructor connects right away; once setup succeeds it queries
 * the in-app purchases already owned and runs each through handlePurchase too. The notifier is
 * told of every step, and the current clientEnvironment is read each time a listener fires.
 */
package com.eldelio.inapppurchase;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InAppPurchaseFacade {
    private String logTag = "InAppPurchaseFacade";
    /**
     * Holds at most one pending callback per product id, looked up by the first product of a
     * purchase. Purchases that come from the startup query use the same lookup, so they can
     * resolve a callback if its product id matches.
     */
    private final HashMap<String, ICallback<Purchase, BillingResponseException>> callbackMap = new HashMap<>();
    private final BillingClient billingClient;
    /**
     * Not final because setClientEnvironment swaps it. Listeners read the field when they run, not
     * when they are created.
     */
    private IClientEnvironment clientEnvironment;
    private final IPurchaseValidatorFactory purchaseValidatorFactory;
    private final Activity mainActivity;
    private final IInAppPurchaseNotifier inAppPurchaseNotifier;

    public void setClientEnvironment(final IClientEnvironment environment) {
        // The notifier receives the old and the new environment, so this call has to come before
        // the field is overwritten.
        this.inAppPurchaseNotifier.updateClientEnvironment(clientEnvironment, environment);
        clientEnvironment = environment;
    }

    public void setLogTag(String tag){
        logTag = tag;
    }

    /**
     * Builds the billing client and starts connecting before returning. A purchase bought earlier
     * but not yet consumed is processed once setup succeeds.
     */
    InAppPurchaseFacade(final Activity activity, final IClientEnvironment _clientEnvironment, IPurchaseValidatorFactory purchaseValidatorFactory, IInAppPurchaseNotifier inAppPurchaseNotifier) {
        mainActivity = activity;
        this.inAppPurchaseNotifier = inAppPurchaseNotifier;
        this.clientEnvironment = _clientEnvironment;
        this.purchaseValidatorFactory = purchaseValidatorFactory;

        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // There are three cases. OK with a list validates every purchase. A non-OK code
                // with a list fails the callback for each purchase's product. A null list fails
                // every stored callback with the same exception and leaves the entries in the map.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && purchases != null) {
                    Log.i(logTag, "onPurchasesUpdated");
                    Log.i(logTag, "onPurchasesUpdated, Run in thread: " + Thread.currentThread().getName());
                    for (Purchase purchase : purchases) {
                        inAppPurchaseNotifier.handlePurchaseAfterOnUpdate(purchase, clientEnvironment);
                        handlePurchase(purchase);
                    }

                } else if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        // Only the first product id of each purchase is used here and everywhere
                        // below, so every purchase must carry at least one product.
                        inAppPurchaseNotifier.errorWhileRequestToPlayStore("onPurchasesUpdated", billingResult, purchase.getProducts().get(0), clientEnvironment);
                        purchaseError(purchase, billingResult);
                    }
                } else {
                    inAppPurchaseNotifier.errorWhileRequestToPlayStore("onPurchasesUpdated", billingResult, null, clientEnvironment);
                    Log.i(logTag, "onPurchasesUpdated Error: " + billingResult.getDebugMessage() + " : " + billingResult.getResponseCode());
                    BillingResponseException exception = new BillingResponseException(billingResult.getDebugMessage(), billingResult.getResponseCode());
                    for (Map.Entry<String, ICallback<Purchase, BillingResponseException>> entry : callbackMap.entrySet()) {
                        entry.getValue().errorCallback(exception);
                    }
                }
            }
        };
        // Pending purchases are enabled, so a purchase can arrive in a state other than PURCHASED,
        // and handlePurchase then does nothing with it.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // The owned-purchase query runs only after a successful setup. A purchase that was
                // validated and consumed no longer counts as owned, so what comes back here is
                // mostly unfinished work.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            Log.i(logTag, "billingClient.queryPurchases: " + billingResult.getResponseCode());
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // The list is read only when the code is OK. On any other code
                                // only the notifier is told.
                                for (Purchase purchase: list) {
                                    inAppPurchaseNotifier.handlePurchaseAfterQuery(purchase, clientEnvironment);
                                    handlePurchase(purchase);
                                }
                            } else {
                                inAppPurchaseNotifier.errorWhileRequestToPlayStore("Query purchases", billingResult, null, clientEnvironment);
                            }
                        }
                    };

                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams
                                    .newBuilder()
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build(),
                            purchasesResponseListener
                    );

                } else {
                    inAppPurchaseNotifier.errorWhileRequestToPlayStore("Billing client setup finished", billingResult, null, clientEnvironment);
                }

            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects by passing this same listener again, so every successful reconnect
                // repeats the owned-purchase query and reprocesses what it returns.
                billingClient.startConnection(this);
            }
        });


    }

    /**
     * Builds one INAPP entry per id and hands the library's list straight to the callback. It does
     * not touch callbackMap, and it reports failures to both the notifier and the callback.
     */
    public void getProductsDetails(List<String> productIds, final ICallback<List<ProductDetails>, BillingResponseException> callback) {
        List<QueryProductDetailsParams.Product> productParamsList = new ArrayList<>();
        for (final String productId : productIds) {
            productParamsList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productParamsList)
                        .build();

        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    callback.successCallback(productDetailsList);
                } else {
                    inAppPurchaseNotifier.errorWhileRequestToPlayStore("Getting products from playstore", billingResult, null, clientEnvironment);
                    callback.errorCallback(new BillingResponseException(billingResult.getDebugMessage(), billingResult.getResponseCode()));
                }
            }
        };

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);


    }

    /**
     * The billing result from launchBillingFlow only says whether the purchase screen opened. The
     * purchase outcome comes later through onPurchasesUpdated, which is why the callback is stored
     * only on OK and failed at once otherwise.
     */
    public void buyProduct(ProductDetails productDetails, final ICallback<Purchase, BillingResponseException> callback) {
        inAppPurchaseNotifier.buy(productDetails.getProductId(), clientEnvironment);
        String userId;
        try {
            userId = clientEnvironment.getUserId();
        } catch (BillingResponseException e) {
            e.printStackTrace();
            // An environment with no user id, such as the anonymous one whose getUserId always
            // throws, makes the flow start with an empty account id.
            userId = "";
        }
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        // Each flow carries exactly one product.
        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).setObfuscatedAccountId(userId).build();
        BillingResult billingResult = billingClient.launchBillingFlow(mainActivity, billingFlowParams);
        inAppPurchaseNotifier.responseFromPurchaseFlow(productDetails.getProductId(), clientEnvironment, billingResult.getResponseCode());
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            inAppPurchaseNotifier.errorWhileRequestToPlayStore("Running purchase flow", billingResult, productDetails.getProductId(), clientEnvironment);
            callback.errorCallback(new BillingResponseException(billingResult.getDebugMessage(), billingResult.getResponseCode()));
        } else {
            Log.i(logTag, "Response code of launch biling flow" + billingResult.getResponseCode());
            Log.i(logTag, "buyProduct, Run in thread: " + Thread.currentThread().getName());
            // Buying the same product again before the first purchase resolves replaces the
            // earlier callback, which then never gets called.
            callbackMap.put(productDetails.getProductId(), callback);
        }
    }

    /**
     * Fails and removes the pending callback for the purchase's first product. Purchases with no
     * waiting caller are ignored.
     */
    private void purchaseError(Purchase purchase, BillingResult billingResult) {
        String productId = purchase.getProducts().get(0);
        if (callbackMap.containsKey(productId)) {
            ICallback<Purchase, BillingResponseException> callback = callbackMap.get(productId);
            callback.errorCallback(new BillingResponseException(billingResult.getDebugMessage(), billingResult.getResponseCode()));
            callbackMap.remove(productId);
        }
    }

    /**
     * First requires that the environment can give an auth token, then handles only PURCHASED
     * purchases: validate, consume, then resolve the callback. Any other state returns without
     * resolving anything, so the caller's callback stays pending.
     */
    private void handlePurchase(final Purchase purchase) {
        Log.i(logTag, "Try to handle purchase: " + purchase.toString());
        try {
            // Only checks that the environment can provide an auth token
            clientEnvironment.getAuthToken();
        } catch (BillingResponseException e) {
            e.printStackTrace();
            // On token failure the environment's own exception goes to the caller. The purchase is
            // neither validated nor consumed.
            String productId = purchase.getProducts().get(0);
            if (callbackMap.containsKey(productId)) {
                ICallback<Purchase, BillingResponseException> callback = callbackMap.get(productId);
                callback.errorCallback(e);
                callbackMap.remove(productId);
            }
            return;
        }

        Log.i(logTag, "Try to get auth token from purchase");
        Log.i(logTag, "Checking purchase state: " + purchase.getPurchaseState());
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // A new validator is made for each purchase, so it uses the factory's endpoint and
            // token as they are at this moment.
            IPurchaseValidator purchaseValidator = purchaseValidatorFactory.createPurchaseValidator();
            inAppPurchaseNotifier.tryingToValidatePurchase(purchase, clientEnvironment);
            purchaseValidator.validate(purchase, new ICallback<ValidationResponse, Exception>() {
                @Override
                public void successCallback(final ValidationResponse validationResponse) {
                    Log.i(logTag, "successCallback, Run in thread: " + Thread.currentThread().getName());
                    inAppPurchaseNotifier.validationResponse(purchase, clientEnvironment, validationResponse.getMessage());
                    // Consumption happens after every validation response, including one whose
                    // code is not OK.
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    ConsumeResponseListener listener = new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                            // Success needs both a consume OK and a validation code equal to OK's
                            // ordinal, 0. For example, a consume OK with code 3
                            // (TOKEN_IS_ALREADY_USED) goes to the error branch.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && validationResponse.getCode() == ServerValidationCode.OK.ordinal()) {
                                String productId = purchase.getProducts().get(0);
                                if (callbackMap.containsKey(productId)) {
                                    callbackMap.get(productId).successCallback(purchase);
                                    callbackMap.remove(productId);
                                }
                                // The notifier hears about the consume even when no callback was
                                // waiting, as happens for purchases found at startup.
                                inAppPurchaseNotifier.consumePurchase(purchase, clientEnvironment);
                            } else {
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    inAppPurchaseNotifier.errorWhileRequestToPlayStore("Consuming the purchase", billingResult, purchase.getProducts().get(0), clientEnvironment);
                                }
                                // When validation and consume both fail, the caller gets the
                                // validation error. The consume failure reaches only the notifier.
                                boolean validationFailed = validationResponse.getCode() != ServerValidationCode.OK.ordinal();
                                String productId = purchase.getProducts().get(0);
                                if (callbackMap.containsKey(productId)) {
                                    ICallback<Purchase, BillingResponseException> callback = callbackMap.get(productId);
                                    if (validationFailed) {
                                        callback.errorCallback(new BillingResponseException("Purchase validation: " + validationResponse.getMessage(), ErrorCodes.VALIDATION_ERROR, BillingErrorType.VALIDATION));
                                    } else {
                                        callback.errorCallback(new BillingResponseException("Cannot to consume the product", billingResult.getResponseCode()));
                                    }
                                    callbackMap.remove(productId);
                                }
                            }
                        }
                    };
                    billingClient.consumeAsync(consumeParams, listener);
                }

                @Override
                public void errorCallback(Exception exception) {
                    // If the validator reports an exception, the caller gets code ERROR with the
                    // exception's message and the purchase is consumed anyway. The consume result
                    // is only logged.
                    inAppPurchaseNotifier.validationError(purchase, clientEnvironment, exception.getMessage());
                    String productId = purchase.getProducts().get(0);
                    if (callbackMap.containsKey(productId)) {
                        ICallback<Purchase, BillingResponseException> callback = callbackMap.get(productId);
                        callback.errorCallback(new BillingResponseException(exception.getMessage(), BillingClient.BillingResponseCode.ERROR));
                    }

                    // The purchase is consumed even though validation failed
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    ConsumeResponseListener listener = new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String s) {
                            Log.i(logTag, "onConsumeResponse, Run in thread: " + Thread.currentThread().getName());
                        }
                    };
                    billingClient.consumeAsync(consumeParams, listener);
                }
            });
        }
    }
}
