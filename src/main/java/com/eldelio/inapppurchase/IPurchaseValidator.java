/*
 * Checks a purchase asynchronously and reports a ValidationResponse or an Exception through the
 * callback.
 */
package com.eldelio.inapppurchase;

import com.android.billingclient.api.Purchase;

public interface IPurchaseValidator {
    void validate(Purchase purchase, ICallback<ValidationResponse, Exception> callback);
}
