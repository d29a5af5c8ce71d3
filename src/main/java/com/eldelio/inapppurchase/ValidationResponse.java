package com.eldelio.inapppurchase;

/**
 * What the validation service answered: its message, and the code 0 (ServerValidationCode.OK) or 1 (refused)
 * */
public class ValidationResponse {
    private final String message;
    private final int code;

    /**
     * Package-private, so only this package creates responses; both values are fixed from then on.
     */
    ValidationResponse(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return this.message;
    }

    public int getCode() {
        return this.code;
    }
}
