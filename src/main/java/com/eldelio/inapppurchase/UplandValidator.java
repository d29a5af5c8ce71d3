/*
 * Sends a purchase's order id, token and first product id as JSON to a configured validation
 * endpoint over OkHttp and reports the outcome through an ICallback. The request runs
 * asynchronously, and every result or error is posted back to the main looper. A body with "error"
 * false becomes a "processed" response with the OK code. A body with "error" true, or without a
 * readable flag, becomes a response carrying the server's message. Network, body-read and JSON
 * parse failures reach the error callback.
 */
package com.eldelio.inapppurchase;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for doing/handling all the communications with the validation service
 * */
public class UplandValidator implements IPurchaseValidator {
    private String logTag = "UplandValidationService";
    /**
     * Sent as the appversion header until configure replaces it.
     */
    private String appVersion = "0.12.52";
    private final OkHttpClient client = Helpers.getHttpClientInstance();
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private String authToken;
    private String validationEndpoint;
    /**
     * Bound to the main looper so that results produced on OkHttp's worker threads reach callers
     * on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    UplandValidator() {}
    UplandValidator(String logTag) {
        this.logTag = logTag;
    }

    /**
     * Must run before validate, which reads the endpoint and token set here to build the request.
     */
    public void configure(String validationEndpoint, String authToken, String appVersion) {
        this.authToken = authToken;
        this.validationEndpoint = validationEndpoint;
        this.appVersion = appVersion;
    }

    @Override
    public void validate(Purchase purchase, ICallback<ValidationResponse, Exception> callback){

        JSONObject body = new JSONObject();

        try {
            body.put("transactionId", purchase.getOrderId());
            body.put("token", purchase.getPurchaseToken());
            // Only the first product id is sent, matching what the notifier reports for the same
            // purchase.
            body.put("productId", purchase.getProducts().get(0));
        }catch (JSONException err){
            callback.errorCallback(err);
            return;
        }

        Log.i(this.logTag, "Try to validate the purchase with request payload: " + body.toString());

        Request request = new Request.Builder()
                .url(this.validationEndpoint)
                .addHeader("appversion", this.appVersion)
                .addHeader("content-type", "application/json")
                .addHeader("platform", "android")
                .addHeader("authorization", this.authToken)
                .post(RequestBody.create(UplandValidator.JSON, body.toString()))
                .build();

        // enqueue returns at once, so validate never delivers a result synchronously except for
        // the JSON build error above.
        this.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException err) {
                Log.i(logTag, "Validation error: " + err.toString());
                callCallbackInMainThread(callback, err);
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    // The outcome depends only on the parsed body; a body that is not JSON object
                    // text throws JSONException and reaches the error callback below.
                    JSONObject res = new JSONObject(response.body().string());
                    Log.i(logTag, "Response from validation with response body: " + res.toString());

                    try {
                        // getBoolean throws if "error" is missing or not a boolean, which is
                        // routed into the same message handling as a true flag.
                        boolean error = res.getBoolean("error");
                        if(error){
                            handleValidationError(callback, res);
                        }else{
                            String okResponse = "processed";
                            // A success is reported with the fixed text "processed" and the OK
                            // constant's ordinal as its code.
                            callCallbackInMainThread(callback, new ValidationResponse(okResponse, ServerValidationCode.OK.ordinal()));
                        }
                    }catch (JSONException err){
                        err.printStackTrace();
                        handleValidationError(callback, res);
                    }
                } catch (IOException | JSONException err) {
                    callCallbackInMainThread(callback, err);
                }
            }
        });
    }

    /***
     * Just gets the message from validation server and throw the error back to the callback.
     * */
    private void handleValidationError(ICallback<ValidationResponse, Exception> callback, JSONObject res){
        try {
            String message = res.getString("message");
            // Server-side rejections arrive through successCallback with code 1, not through
            // errorCallback; only a missing "message" turns this into an error.
            callCallbackInMainThread(callback, new ValidationResponse(message, 1));
        } catch (JSONException err) {
            callCallbackInMainThread(callback, err);
        }
    }

    /**
     * Both overloads post to the main handler, so callbacks run later on the main thread and in
     * the order they were posted.
     */
    private void callCallbackInMainThread(final ICallback<ValidationResponse, Exception> callback, final ValidationResponse res){
        this.mainHandler.post(new Runnable() {
            public void run() {
                callback.successCallback(res);
            }
        });
    }

    private void callCallbackInMainThread(final ICallback<ValidationResponse, Exception> callback, final Exception err){
        this.mainHandler.post(new Runnable() {
            public void run() {
                callback.errorCallback(err);
            }
        });
    }

}
