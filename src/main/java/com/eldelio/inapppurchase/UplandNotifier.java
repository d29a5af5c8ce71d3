/*
 * Turns in-app purchase lifecycle events into JSON log entries and hands them to an UplandLogger
 * created from the client environment or from explicit values. Each public callback builds a
 * payload through the chained makeBasePayload overloads. These produce a common envelope of user
 * id, time and prefixed event type, plus a nested "data" object that later steps fill in. The
 * payload is then sent through callLogger, which swallows any logger failure so that notification
 * never interrupts the billing flow. The two error callbacks share one per-instance counter that
 * caps how many error events are sent.
 */
package com.eldelio.inapppurchase;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.io.File;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class UplandNotifier implements IInAppPurchaseNotifier {

    /**
     * Notify types
     * */
    public final String BUY_EVENT = "PURCHASE_STARTED";
    /**
     * Event type names passed to makeBasePayload; each is sent with NATIVE_IDENTIFIER in front of
     * it.
     */
    public final String RUN_PURCHASE_FLOW_RESULT = "RUN_PURCHASE_FLOW_RESULT";
    public final String PURCHASE_ON_UPDATE = "PRODUCT_PURCHASED";
    public final String CONSUME_PURCHASE = "PURCHASE_WAS_FINISHED";
    public final String VALIDATE_PURCHASE = "PRODUCT_VERIFIED";
    public final String VALIDATION_ERROR = "VALIDATION_ERROR";
    public final String PURCHASE_ERROR = "PURCHASE_ERROR";
    public final String QUERY_PURCHASE = "QUERY_WAITED_PURCHASES";
    public final String VERIFY_TRYING = "VERIFY_TRYING";

    /**
     * Constant to identify that the log is from the native plugin
     * */
    private final String NATIVE_IDENTIFIER = "PLUGIN_";

    /**
     * The guards test LIMIT < count, so logging still happens at count 100 and stops from 101 on:
     * one instance sends at most 101 error events.
     */
    private final int SESSION_ERROR_LOG_LIMIT = 100;
    private final UplandLogger uplandLogger;
    /**
     * Shared by validationError and errorWhileRequestToPlayStore, so both kinds of error draw from
     * the same budget for the life of this instance.
     */
    private int sessionErrorLogCount = 0;

    /**
     * If the auth token cannot be read, the logger starts with an empty token instead of failing
     * construction; updateClientEnvironment can replace it later.
     */
    UplandNotifier(IClientEnvironment client, File fileDir, ExecutorService executor){
        String userToken;
        try {
            userToken = client.getAuthToken();
        } catch (BillingResponseException e) {
            e.printStackTrace();
            userToken = "";
        }
        uplandLogger = new UplandLogger(client.getAnalyticsEndpoint(), client.getAppVersion(), userToken, fileDir, executor);
    }

    /**
     * Builds the logger from explicit values without asking any IClientEnvironment, so no token
     * lookup can fail here.
     */
    UplandNotifier(String endpointAddress, String appVersion, String token, File fileDir, ExecutorService executor){
        uplandLogger = new UplandLogger(endpointAddress, appVersion, token, fileDir, executor);
    }

    @Override
    public void buy(String packageName, IClientEnvironment client) {
        try {
            // A purchase start only knows the product id, so the String overload is used and no
            // purchase details are attached.
            JSONObject payload = this.makeBasePayload(this.BUY_EVENT, client, packageName);
            this.callLogger(payload);
        }catch (JSONException err){
            err.printStackTrace();
        }
    }

    @Override
    public void responseFromPurchaseFlow(String packageName, IClientEnvironment client, int responseCode) {
        try {
            JSONObject payload = this.makeBasePayload(this.RUN_PURCHASE_FLOW_RESULT, client, packageName);
            // This is the same object held inside payload, so the put below ends up in what
            // callLogger sends.
            JSONObject payloadData = this.extractDataFromLogPayload(payload);
            payloadData.put("runPurchaseFlowCode", responseCode);
            this.callLogger(payload);
        }catch (JSONException err){
            err.printStackTrace();
        }
    }

    @Override
    public void handlePurchaseAfterOnUpdate(Purchase purchase, IClientEnvironment client) {
        try {
            JSONObject payload = this.makeBasePayload(this.PURCHASE_ON_UPDATE, client, purchase);
            this.callLogger(payload);
        }catch (JSONException err){
            err.printStackTrace();
        }
    }

    @Override
    public void consumePurchase(Purchase purchase, IClientEnvironment client) {
        try {
            JSONObject payload = this.makeBasePayload(this.CONSUME_PURCHASE, client, purchase);
            this.callLogger(payload);
        }catch (JSONException err){
            err.printStackTrace();
        }
    }

    @Override
    public void validationResponse(Purchase purchase, IClientEnvironment client, String response) {
        try {
            JSONObject payload = this.makeBasePayload(this.VALIDATE_PURCHASE, client, purchase);
            JSONObject payloadData = this.extractDataFromLogPayload(payload);
            payloadData.put("validationResponse", response);
            this.callLogger(payload);
        }catch (JSONException err){
            err.printStackTrace();
        }
    }

    @Override
    public void validationError(Purchase purchase, IClientEnvironment client, String error) {
        // Once the shared budget is spent, the event is dropped silently and no payload is built.
        if(this.SESSION_ERROR_LOG_LIMIT < this.sessionErrorLogCount)
            return;
        try {
            JSONObject payload = this.makeBasePayload(this.VALIDATION_ERROR, client, purchase);
            JSONObject payloadData = this.extractDataFromLogPayload(payload);
            payloadData.put("validationError", error);
            this.callLogger(payload);
            // Counted only after a payload was built and passed on. A JSONException thrown earlier
            // skips the increment, while a logger failure caught inside callLogger still counts.
            this.sessionErrorLogCount++;
        }catch (JSONException err){
            err.printStackTrace();
        }
    }

    @Override
    public void errorWhileRequestToPlayStore(String errorOnStep, BillingResult billingResult, String packageName, IClientEnvironment client) {
        if(this.SESSION_ERROR_LOG_LIMIT < this.sessionErrorLogCount)
            return;
        try {
            // billingResult may be null; the four-argument overload then sends the event without
            // the billing code and message.
            JSONObject payload = this.makeBasePayload(this.PURCHASE_ERROR, client, packageName, billingResult);
            JSONObject payloadData = this.extractDataFromLogPayload(payload);
            payloadData.put("errorOnStep", errorOnStep);
            this.callLogger(payload);
            this.sessionErrorLogCount++;
        }catch (JSONException err){
            err.printStackTrace();
        }
    }

    @Override
    public void handlePurchaseAfterQuery(Purchase purchase, IClientEnvironment client) {
        try {
            JSONObject payload = this.makeBasePayload(this.QUERY_PURCHASE, client, purchase);
            this.callLogger(payload);
        }catch (JSONException err){
            err.printStackTrace();
        }
    }

    @Override
    public void updateClientEnvironment(IClientEnvironment oldEnv, IClientEnvironment newEnv) {
        try {
            String token = newEnv.getAuthToken();
            // Only the logger's token is refreshed. If reading the new token fails, the previous
            // token stays in use.
            this.uplandLogger.setAuthToken(token);
        } catch (BillingResponseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void tryingToValidatePurchase(Purchase purchase, IClientEnvironment client) {
        try {
            JSONObject payload = this.makeBasePayload(this.VERIFY_TRYING, client, purchase);
            this.callLogger(payload);
        }catch (JSONException err){
            err.printStackTrace();
        }
    }

    /**
     * Helpers to generate us base to all log calls
     * */
    private JSONObject makeBasePayload(String eventType, IClientEnvironment client) throws JSONException {
        JSONObject payload = new JSONObject();
        try {
            // A failure to read the user id does not stop the event; it is printed and the payload
            // is still built.
            payload.put("userId", client.getUserId());
        } catch (BillingResponseException e) {
            e.printStackTrace();
            payload.put("userId", null);
        }
        // Wall-clock time in milliseconds since the epoch, taken when the payload is built rather
        // than when the logger sends it.
        payload.put("time", System.currentTimeMillis());
        // For example, BUY_EVENT is sent as "PLUGIN_PURCHASE_STARTED".
        payload.put("eventType", this.NATIVE_IDENTIFIER + eventType);
        JSONObject payloadData = new JSONObject();
        payloadData.put("platform", "android");
        payloadData.put("version", client.getAppVersion());
        // Every event detail goes under "data"; the top level holds only userId, time and
        // eventType.
        payload.put("data", payloadData);
        return payload;
    }

    private JSONObject makeBasePayload(String eventType, IClientEnvironment client, Purchase purchase) throws JSONException {
        // Reports the purchase's first product id as "upxPackage", then adds the state, token and
        // order id to the same data object.
        JSONObject payload = this.makeBasePayload(eventType, client, purchase.getProducts().get(0));
        JSONObject payloadData = this.extractDataFromLogPayload(payload);
        this.addingPurchaseInfo(payloadData, purchase);
        return payload;
    }

    private JSONObject makeBasePayload(String eventType, IClientEnvironment client, String packageName) throws JSONException {
        JSONObject payload = this.makeBasePayload(eventType, client);
        JSONObject payloadData = this.extractDataFromLogPayload(payload);
        payloadData.put("upxPackage", packageName);
        return payload;
    }

    private JSONObject makeBasePayload(String eventType, IClientEnvironment client, String packageName, BillingResult billingResult) throws JSONException {
        JSONObject payload = this.makeBasePayload(eventType, client, packageName);
        // Billing details are added only when a result was supplied; a null result leaves just
        // errorOnStep and the base fields.
        if(billingResult != null){
            JSONObject payloadData = this.extractDataFromLogPayload(payload);
            payloadData.put("billingResultCode", billingResult.getResponseCode());
            payloadData.put("billingResultMessage", billingResult.getDebugMessage());
        }
        return payload;
    }


    private JSONObject extractDataFromLogPayload(JSONObject payload) throws JSONException {
        // getJSONObject returns the stored object, not a copy, which is why the callers can edit
        // payload through the returned value.
        return payload.getJSONObject("data");
    }

    /**
     * Helpers to generate details about purchases
     * */
    private void addingPurchaseInfo(JSONObject payloadData, Purchase purchase) throws JSONException {
        payloadData.put("purchaseState", purchase.getPurchaseState());
        payloadData.put("purchaseToken", purchase.getPurchaseToken());
        payloadData.put("purchaseOrderId", purchase.getOrderId());
    }

    private void callLogger(JSONObject payload){
        try {
            // Any exception from the logger is caught and printed here, so none of the notify
            // methods can throw because of logging.
            this.uplandLogger.log(payload);
        }catch (Exception err){
            err.printStackTrace();
        }
    }
}
