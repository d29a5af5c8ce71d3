/*
 * Server validation results, matched by ordinal, so OK must stay first at 0.
 */
package com.eldelio.inapppurchase;

public enum ServerValidationCode {
    OK,
    MISSING_TRANSACTION_OR_TOKEN,
    WAITING_RECEIPT,
    TOKEN_IS_ALREADY_USED,
    PAYMENT_DOES_NOT_EXIST,
    ITEM_DOES_NOT_EXIST,
    UNKNOWN_ERROR;
}
