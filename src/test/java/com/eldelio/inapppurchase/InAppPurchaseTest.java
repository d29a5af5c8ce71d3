package com.eldelio.inapppurchase;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AppServicesServer;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    private final AppServicesServer server = PurchaseValidationTest.startServer();
    private final CordovaHost host = new CordovaHost();

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void getProductsGivesTheKnownProductsOfAnAnonymousUser() throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(),
                host.exec("setClientEnvironment", PurchaseValidationTest.environment("", "", server)).getStatus());

        // The unknown id is left out rather than failing, so two ids give one product.
        PluginResult result = host.exec("getProducts", "[[\"coins_500\", \"no_such_product\"]]");

        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONArray products = new JSONArray(result.getMessage());
        assertEquals(1, products.length());
        JSONObject product = products.getJSONObject(0);
        assertEquals("coins_500", product.getString("productId"));
        assertEquals("500 coins", product.getString("title"));
        assertEquals("A chest of 500 coins", product.getString("description"));
        // 3990000 in millionths is 3.99, the same amount as the formatted price.
        assertEquals(3990000, product.getLong("priceAsDecimal"));
        assertEquals("$3.99", product.getString("price"));
        assertEquals("USD", product.getString("currency"));
        assertEquals("inapp", product.getString("type"));
    }

    @Test
    public void buyFailsForAnUnknownIdAndWhenTheUserDoesNotPay() throws Exception {
        host.exec("setClientEnvironment", PurchaseValidationTest.environment("token-1", "user-1", server));

        PluginResult unknown = host.exec("buy", "[\"no_such_product\"]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), unknown.getStatus());
        // The message is a JSON string, so it keeps its quotes.
        assertEquals("\"Unknown item.\"", unknown.getMessage());

        // Without userPaysNextFlow the stub store cancels the flow, and the plugin passes on code
        // 1 with errorType BillingClient.
        JSONObject unpaid = PurchaseValidationTest.error(host.exec("buy", "[\"coins_100\"]"));
        assertEquals(1, unpaid.getInt("code"));
        assertEquals("BillingClient", unpaid.getString("errorType"));
    }

    @Test
    public void pluginErrors() throws Exception {
        // Code 9 comes back from getProducts and buy when this host never called
        // setClientEnvironment.
        assertEquals(9, PurchaseValidationTest.error(host.exec("getProducts", "[[\"coins_100\"]]")).getInt("code"));
        assertEquals(9, PurchaseValidationTest.error(host.exec("buy", "[\"coins_100\"]")).getInt("code"));

        // An argument that is not a JSON object gives code 10 with the plugin's own errorType.
        JSONObject malformed = PurchaseValidationTest.error(host.exec("setClientEnvironment", "[\"not an object\"]"));
        assertEquals(10, malformed.getInt("code"));
        assertEquals("InAppPurchasePLUGIN", malformed.getString("errorType"));

        // An action the plugin does not handle comes back as INVALID_ACTION, not as an error
        // object.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), host.exec("restorePurchases", "[]").getStatus());
    }
}
