/*
 * Produces a freshly configured purchase validator on each request, using the token, endpoint and
 * app version held at that moment. The setters change only validators created after them, and the
 * app version is fixed once constructed.
 */
package com.eldelio.inapppurchase;

public class PurchaseValidatorFactory implements IPurchaseValidatorFactory {
    private String authToken;
    private String validationEndpoint;
    private String appVersion;

    PurchaseValidatorFactory(String authToken, String validationEndpoint, String appVersion) {
        this.authToken = authToken;
        this.validationEndpoint = validationEndpoint;
        this.appVersion = appVersion;
    }

    @Override
    public IPurchaseValidator createPurchaseValidator() {
        UplandValidator uplandValidator = new UplandValidator();
        uplandValidator.configure(validationEndpoint, authToken, appVersion);
        return uplandValidator;
    }

    public void setAuthToken(final String authToken) {
        this.authToken = authToken;
    }

    public void setValidationEndpoint(String validationEndpoint) {
        this.validationEndpoint = validationEndpoint;
    }
}
