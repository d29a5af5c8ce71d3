/*
 * Numeric codes passed to BillingResponseException along with a message and category.
 */
package com.eldelio.inapppurchase;

interface ErrorCodes {
    int CLIENT_ENVIRONMENT_NOT_EXIST = 9;
    int JSON_PARSE_ERROR = 10;
    int ANONYMOUS_BUY_ERROR = 11;
    int VALIDATION_ERROR = 12;
}
