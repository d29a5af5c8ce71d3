/*
 * Creates the validator that is used to check purchases.
 */
package com.eldelio.inapppurchase;

public interface IPurchaseValidatorFactory {
    IPurchaseValidator createPurchaseValidator();
}
