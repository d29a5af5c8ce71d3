/*
 * Cordova plugin that connects JavaScript calls to a billing facade. execute handles the actions
 * getProducts, buy and setClientEnvironment, and each one reads its first argument.
 * setClientEnvironment must run first: its first call builds the facade, the validator factory and
 * the notifier, and later calls only swap the environment and update the factory's token and
 * endpoint. Until then the other two actions fail with CLIENT_ENVIRONMENT_NOT_EXIST. Results go
 * back through the CallbackContext, either as JSON product or purchase data or as the JSON form of
 * a BillingResponseException.
 */
package com.eldelio.inapppurchase;

import android.util.Log;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchase extends CordovaPlugin {

    private final String logTag = "InAppPurchase";
    /**
     * Null until the first setClientEnvironment call, then shared by every later action.
     */
    private InAppPurchaseFacade inAppPurchaseFacade;
    /**
     * Kept so later environment updates can change the token and validation endpoint without
     * rebuilding the facade.
     */
    private PurchaseValidatorFactory purchaseValidatorFactory = null;

    /**
     * Calls Helpers.instanceHttpClient when the plugin is initialized, before execute handles any
     * action.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Helpers.instanceHttpClient();
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        Log.i(this.logTag, "Resume app");
    }

    /**
     * Returns true when the action is known and its synchronous part did not throw; the actual
     * results arrive later through callbackContext. An unknown action returns false and leaves the
     * callback alone.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        boolean isPluginExecute = true;

        try {
            switch (action) {
                case "getProducts":
                    this.getProducts(args.getJSONArray(0), callbackContext);
                    break;

                case "buy":
                    this.buyProduct(args.getString(0), callbackContext);
                    break;

                case "setClientEnvironment":
                    this.updateClientEnvironment(args.getJSONObject(0), callbackContext);
                    break;

                default: isPluginExecute = false;
            }

        } catch (JSONException e) {
            // A missing or mistyped argument ends up here and is reported with JSON_PARSE_ERROR
            // and the PLUGIN category. Examples are buy called with an empty array, or
            // setClientEnvironment called without one of its keys.
            callbackContext.error(
                    new BillingResponseException(
                            "Occur error while parsing passed arguments!",
                            ErrorCodes.JSON_PARSE_ERROR,
                            BillingErrorType.PLUGIN
                    ).getJSONError()
            );

            return false;
        } catch (BillingResponseException e) {
            callbackContext.error(e.getJSONError());
            return false;
        }

        return isPluginExecute;
    }

    /**
     * Turns the JSON id array into a list and asks the facade for details. It answers with an
     * array of objects holding id, title, description and type, plus price fields for one-time
     * offers.
     */
    private void getProducts(JSONArray jsonProductIds, final CallbackContext callbackContext) throws JSONException, BillingResponseException {
        this.isInAppPurchaseFacadeInit();
        if (this.inAppPurchaseFacade == null) return;

        this.inAppPurchaseFacade.getProductsDetails(
                Helpers.transformJSONArrayToArrayList(jsonProductIds),
                new ICallback<List<ProductDetails>, BillingResponseException>() {
                    @Override
                    public void successCallback(List<ProductDetails> productsDetails) {
                        JSONArray jsonArray = new JSONArray();
                        JSONObject productObj;
                        ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

                        try {
                            // Null entries are skipped, so the answer can be shorter than the list
                            // of ids.
                            for (ProductDetails productDetails : productsDetails) {
                                if (productDetails == null) {
                                    continue;
                                }

                                productObj = new JSONObject();
                                productObj.put("productId", productDetails.getProductId());
                                productObj.put("title", productDetails.getTitle());
                                productObj.put("description", productDetails.getDescription());

                                oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                                if (oneTimePurchaseOfferDetails != null) {
                                    // The amount is in micros: 1990000 means 1.99 in the offer's
                                    // currency code.
                                    productObj.put("priceAsDecimal", oneTimePurchaseOfferDetails.getPriceAmountMicros());
                                    productObj.put("price", oneTimePurchaseOfferDetails.getFormattedPrice());
                                    productObj.put("currency", oneTimePurchaseOfferDetails.getPriceCurrencyCode());
                                }

                                productObj.put("type", productDetails.getProductType());

                                jsonArray.put(productObj);
                            }
                        } catch (JSONException e) {
                            callbackContext.error(e.getMessage());
                        }

                        callbackContext.success(jsonArray);
                    }

                    @Override
                    public void errorCallback(BillingResponseException exception) {
                        callbackContext.error(exception.getJSONError());
                    }
                });
    }

    /**
     * Looks up details for the single id, then starts the purchase with the first result. On
     * success, callbackContext gets the purchase as JSON, not the product details.
     */
    private void buyProduct(String productId, final CallbackContext callbackContext) throws BillingResponseException {
        // Throws before any lookup when no environment is set, so the facade used below is not
        // null.
        this.isInAppPurchaseFacadeInit();
        ArrayList<String> productIds = new ArrayList<>();
        productIds.add(productId);

        this.inAppPurchaseFacade.getProductsDetails(
                productIds,
                new ICallback<List<ProductDetails>, BillingResponseException>() {
                    @Override
                    public void successCallback(List<ProductDetails> productsDetails) {
                        Log.i(logTag, "Run in thread: " + Thread.currentThread().getName());

                        // A null or empty list is answered with the plain string "Unknown item."
                        // rather than a JSON error object.
                        if (productsDetails != null && productsDetails.size() > 0) {
                            ProductDetails productDetails = productsDetails.get(0);

                            if (productDetails == null) {
                                return;
                            }

                            inAppPurchaseFacade.buyProduct(
                                    productDetails,
                                    new ICallback<Purchase, BillingResponseException>() {
                                        @Override
                                        public void successCallback(Purchase response) {
                                            callbackContext.success(Helpers.transformPurchaseToJSONObject(response));
                                        }

                                        @Override
                                        public void errorCallback(BillingResponseException exception) {
                                            callbackContext.error(exception.getJSONError());
                                        }
                                    }
                            );
                        } else {
                            callbackContext.error("Unknown item.");
                        }
                    }

                    @Override
                    public void errorCallback(BillingResponseException exception) {
                        callbackContext.error(exception.getJSONError());
                    }
                }
        );
    }

    /**
     * Reads authToken, userId, validationEndpoint and analyticsEndpoint. A missing key throws
     * JSONException, which execute reports as JSON_PARSE_ERROR.
     */
    private void updateClientEnvironment(JSONObject jsonObject, final CallbackContext callbackContext) throws JSONException {
        String authToken = jsonObject.getString("authToken");
        String userId = jsonObject.getString("userId");
        IClientEnvironment clientEnvironment;

        // A signed-in environment needs both values non-empty. If either one is empty, for example
        // a token with an empty userId, the anonymous environment is built without them, though
        // authToken still goes to the validator factory below.
        if (!authToken.equals("") && !userId.equals("")) {
            clientEnvironment = new UplandClientEnvironment(
                    authToken,
                    userId,
                    jsonObject.getString("validationEndpoint"),
                    jsonObject.getString("analyticsEndpoint"),
                    Helpers.getAppVersion(this.cordova));
        } else {
            clientEnvironment = new UplandAnonClientEnvironment(
                    jsonObject.getString("validationEndpoint"),
                    jsonObject.getString("analyticsEndpoint"),
                    Helpers.getAppVersion(this.cordova));
        }

        // The first call builds the factory, facade and notifier from this environment, and the
        // notifier gets the app's files folder and Cordova's thread pool.
        if (this.inAppPurchaseFacade == null) {
            this.purchaseValidatorFactory = new PurchaseValidatorFactory(
                    authToken,
                    clientEnvironment.getBillingValidationEndpoint(),
                    clientEnvironment.getAppVersion()
            );
            // Times the facade construction for the log only.
            long time = System.currentTimeMillis();
            this.inAppPurchaseFacade = new InAppPurchaseFacade(
                    this.cordova.getActivity(),
                    clientEnvironment,
                    this.purchaseValidatorFactory,
                    new UplandNotifier(clientEnvironment, this.cordova.getActivity().getFilesDir(), this.cordova.getThreadPool())
            );
            Log.i(this.logTag, "instance time: " + (System.currentTimeMillis() - time));
        } else {
            // Later calls keep the existing facade and factory: they replace the facade's
            // environment and push the new token and validation endpoint into the factory.
            this.inAppPurchaseFacade.setClientEnvironment(clientEnvironment);
            this.purchaseValidatorFactory.setAuthToken(authToken);
            this.purchaseValidatorFactory.setValidationEndpoint(clientEnvironment.getBillingValidationEndpoint());
        }

        // Answers success with no payload on either path.
        callbackContext.success();
    }

    /**
     * Throws CLIENT_ENVIRONMENT_NOT_EXIST with the PLUGIN category when setClientEnvironment has
     * not built the facade yet; otherwise it returns normally.
     */
    private void isInAppPurchaseFacadeInit() throws BillingResponseException {
        if (this.inAppPurchaseFacade == null) {
            throw new BillingResponseException("The client environment objects had not been setup!",
                    ErrorCodes.CLIENT_ENVIRONMENT_NOT_EXIST, BillingErrorType.PLUGIN
            );
        }
    }
}
