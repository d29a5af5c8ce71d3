/*
 * Exception that carries a numeric code and a category string with its message. getJSONError turns
 * these into an object with code, message and errorType keys that can be passed back to the
 * JavaScript caller.
 */
package com.eldelio.inapppurchase;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingResponseException extends Exception {
    private final Number errorCode;
    private final String errorType;

    /**
     * Defaults the category to BillingErrorType.BILLING_CLIENT.
     */
    BillingResponseException(String errorMsg, Number errorCode) {
        this(errorMsg, errorCode, BillingErrorType.BILLING_CLIENT);
    }

    BillingResponseException(String errorMsg, Number errorCode, String errorType) {
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorType = errorType;
    }

    public Number getErrorCode() {
        return this.errorCode;
    }

    public String getErrorType() {
        return this.errorType;
    }

    /**
     * Returns null if building the object throws a JSONException.
     */
    public JSONObject getJSONError() {
        try {
            JSONObject errorObj = new JSONObject();
            errorObj.put("code", this.getErrorCode());
            errorObj.put("message", this.getMessage());
            errorObj.put("errorType", this.getErrorType());

            return errorObj;
        } catch (JSONException e) {
            return null;
        }
    }
}
