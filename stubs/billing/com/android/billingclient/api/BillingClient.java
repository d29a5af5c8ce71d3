// Stand-in for Google Play Billing (not served by Maven Central): only what the plugin calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A store on this "device": the catalogue of play-catalogue.json, and the purchases owned until
 * consumed, shared by every client of the process. Listeners are called on the main looper.
 * The user does not pay (USER_CANCELED, no purchase) unless a test has called userPaysNextFlow.
 */
public class BillingClient {
    private static Map<String, ProductDetails> catalogue;
    private static final Map<String, Purchase> OWNED = new LinkedHashMap<>();
    private static String nextPaidToken;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PurchasesUpdatedListener listener;

    /** Test only: the user pays in the next purchase flow, and the purchase gets this token. */
    public static synchronized void userPaysNextFlow(String purchaseToken) {
        nextPaidToken = purchaseToken;
    }

    private static synchronized Map<String, ProductDetails> catalogue() {
        if (catalogue == null) {
            catalogue = new LinkedHashMap<>();
            try (InputStream in = BillingClient.class.getResourceAsStream("/play-catalogue.json")) {
                JSONArray products = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (int i = 0; i < products.length(); i++) {
                    JSONObject product = products.getJSONObject(i);
                    catalogue.put(product.getString("productId"), new ProductDetails(product));
                }
            } catch (Exception e) {
                throw new IllegalStateException("play-catalogue.json cannot be read", e);
            }
        }
        return catalogue;
    }

    /**
     * The context is ignored and the client is its own builder; the library's newBuilder returns a
     * separate BillingClient.Builder.
     */
    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    public BillingClient enablePendingPurchases() {
        return this;
    }

    public BillingClient build() {
        return this;
    }

    /**
     * Setup is reported OK every time and the disconnect callback is never called, unlike the
     * library, which reports the Play service's real state.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        final BillingResult result = new BillingResult(BillingResponseCode.OK, "");
        mainHandler.post(() -> stateListener.onBillingSetupFinished(result));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = catalogue().get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        final BillingResult result = new BillingResult(BillingResponseCode.OK, "");
        mainHandler.post(() -> responseListener.onProductDetailsResponse(result, found));
    }

    /**
     * The product type is ignored and every owned purchase is returned, while the library returns
     * only purchases of the asked type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final List<Purchase> owned;
        synchronized (BillingClient.class) {
            owned = new ArrayList<>(OWNED.values());
        }
        final BillingResult result = new BillingResult(BillingResponseCode.OK, "");
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(result, owned));
    }

    /** Runs the purchase flow; its outcome reaches the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No UI is shown, and the activity and account id are ignored; whether the user pays
        // depends only on userPaysNextFlow.
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        final BillingResult outcome;
        final List<Purchase> purchases;
        synchronized (BillingClient.class) {
            boolean owned = false;
            for (Purchase purchase : OWNED.values()) {
                owned |= purchase.getProducts().contains(productId);
            }
            if (owned) {
                outcome = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
                purchases = null;
            } else if (nextPaidToken == null) {
                outcome = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase flow.");
                purchases = null;
            } else {
                Purchase purchase = new Purchase(productId, "GPA." + UUID.randomUUID(), nextPaidToken);
                nextPaidToken = null;
                OWNED.put(purchase.getPurchaseToken(), purchase);
                outcome = new BillingResult(BillingResponseCode.OK, "");
                purchases = new ArrayList<>();
                purchases.add(purchase);
            }
        }
        mainHandler.post(() -> listener.onPurchasesUpdated(outcome, purchases));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        final BillingResult result;
        synchronized (BillingClient.class) {
            result = OWNED.remove(params.purchaseToken) != null
                    ? new BillingResult(BillingResponseCode.OK, "")
                    : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.");
        }
        mainHandler.post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }
}
