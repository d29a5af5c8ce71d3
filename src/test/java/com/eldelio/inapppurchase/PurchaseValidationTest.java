package com.eldelio.inapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AppServicesServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseValidationTest {
    private final AppServicesServer server = startServer();
    private final CordovaHost host = new CordovaHost();

    static AppServicesServer startServer() {
        try {
            return new AppServicesServer(0);
        } catch (IOException e) {
            // The checked IOException is wrapped so this can be called from field initialisers.
            throw new IllegalStateException(e);
        }
    }

    static String environment(String authToken, String userId, AppServicesServer server) throws JSONException {
        JSONObject environment = new JSONObject();
        environment.put("authToken", authToken);
        environment.put("userId", userId);
        environment.put("validationEndpoint", server.url("/validation"));
        environment.put("analyticsEndpoint", server.url("/analytics"));
        // Cordova passes arguments as a JSON array, so the object is wrapped as its single
        // element.
        return "[" + environment + "]";
    }

    static JSONObject error(PluginResult result) throws JSONException {
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // Asserts the ERROR status before parsing the message as the error object with code and
        // errorType.
        return new JSONObject(result.getMessage());
    }

    /** The tokens of the purchases that the store still holds unconsumed. */
    private List<String> ownedTokens() {
        // The listener runs later on the main looper, so the list is handed over through a
        // reference that await polls until it is set.
        AtomicReference<List<String>> tokens = new AtomicReference<>();
        // A separate client still sees the plugin's purchases because the stub keeps owned
        // purchases in one static map.
        BillingClient.newBuilder(host.activity).build().queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, purchases) -> {
                    List<String> owned = new ArrayList<>();
                    for (Purchase purchase : purchases) {
                        owned.add(purchase.getPurchaseToken());
                    }
                    tokens.set(owned);
                });
        return CordovaHost.await(tokens::get);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signedInBuyIsValidatedConsumedAndReturned() throws Exception {
        // The anonymous setup comes first, so the purchase must use the signed-in setup that
        // follows it.
        host.exec("setClientEnvironment", environment("", "", server));
        host.exec("setClientEnvironment", environment("token-1", "user-1", server));
        // Without this the stub store would cancel the flow.
        BillingClient.userPaysNextFlow("purchase-1");

        PluginResult result = host.exec("buy", "[\"coins_100\"]");

        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONObject purchase = new JSONObject(result.getMessage());
        assertEquals("coins_100", purchase.getString("productId"));
        assertEquals("purchase-1", purchase.getString("purchaseToken"));
        assertTrue(purchase.getString("orderId").startsWith("GPA."));
        assertEquals(Purchase.PurchaseState.PURCHASED, purchase.getInt("purchaseState"));
        // An empty store means the plugin consumed the purchase after validation.
        assertTrue(ownedTokens().isEmpty());
        assertTrue(CordovaHost.await(() -> server.events().contains(
                "eventType=PLUGIN_PRODUCT_PURCHASED userId=user-1 authorization=Bearer token-1")));
    }

    @Test
    public void anonymousPurchaseStaysUnconsumedUntilTheNextSignedInStart() throws Exception {
        host.exec("setClientEnvironment", environment("", "", server));
        BillingClient.userPaysNextFlow("purchase-anonymous");

        // With no auth token the buy fails with code 11, yet the paid purchase is left with the
        // store.
        JSONObject error = error(host.exec("buy", "[\"coins_100\"]"));
        assertEquals(11, error.getInt("code"));
        assertEquals("ClientEnvironment", error.getString("errorType"));
        assertEquals(List.of("purchase-anonymous"), ownedTokens());

        // A new host stands for the next app start; its signed-in setup must validate and consume
        // the leftover purchase.
        new CordovaHost().exec("setClientEnvironment", environment("token-1", "user-1", server));

        assertTrue(CordovaHost.await(() -> server.events().contains(
                "eventType=PLUGIN_PRODUCT_VERIFIED userId=user-1 authorization=Bearer token-1")));
        assertTrue(CordovaHost.await(() -> ownedTokens().isEmpty()));
    }

    @Test
    public void failedValidationStillConsumesThePurchase() throws Exception {
        host.exec("setClientEnvironment", environment("token-1", "user-1", server));
        BillingClient.userPaysNextFlow("purchase-twice");
        host.exec("buy", "[\"coins_100\"]");
        // The first buy with this token was validated and consumed, so the store sells again with
        // the same token and the server refuses it as already used.
        BillingClient.userPaysNextFlow("purchase-twice");

        JSONObject refused = error(host.exec("buy", "[\"coins_100\"]"));
        assertEquals(12, refused.getInt("code"));
        assertEquals("PurchaseValidation", refused.getString("errorType"));
        assertTrue(refused.getString("message").contains("TOKEN_IS_ALREADY_USED"));
        // Even after the refusal the store ends up empty.
        assertTrue(CordovaHost.await(() -> ownedTokens().isEmpty()));

        // Started and stopped at once, so its endpoints have nothing answering.
        AppServicesServer stopped = startServer();
        stopped.stop();
        CordovaHost unreachable = new CordovaHost();
        unreachable.exec("setClientEnvironment", environment("token-1", "user-1", stopped));
        BillingClient.userPaysNextFlow("purchase-unchecked");

        JSONObject failed = error(unreachable.exec("buy", "[\"coins_100\"]"));
        // An unreachable validation endpoint gives code 6.
        assertEquals(6, failed.getInt("code"));
        // offMainThread collects callback ids whose result reached the web view off the main
        // thread, so this asserts every result came on the main thread.
        assertEquals(Set.of(), unreachable.offMainThread);
        assertTrue(CordovaHost.await(() -> ownedTokens().isEmpty()));
    }
}
