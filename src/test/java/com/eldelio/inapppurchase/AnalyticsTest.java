/*
 * Checks that analytics events the plugin cannot deliver are kept in analytics.json and sent at a
 * later start. A first host points at a stopped server and makes a failing buy; a second host with
 * a live server and a new token must resend those events, delete the file, then send its own.
 */
package com.eldelio.inapppurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AppServicesServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void eventsKeptWhileTheEndpointIsDownAreSentAtTheNextStart() throws Exception {
        AppServicesServer down = PurchaseValidationTest.startServer();
        // Stopped at once, so every send of the first host fails.
        down.stop();
        CordovaHost host = new CordovaHost();
        host.exec("setClientEnvironment", PurchaseValidationTest.environment("token-1", "user-1", down));
        host.exec("buy", "[\"coins_100\"]");
        File saved = new File(host.activity.getFilesDir(), "analytics.json");
        assertTrue(CordovaHost.await(() -> saved.exists() && readString(saved).contains("PLUGIN_PURCHASE_ERROR")));

        AppServicesServer server = PurchaseValidationTest.startServer();
        try {
            CordovaHost restarted = new CordovaHost();
            restarted.exec("setClientEnvironment", PurchaseValidationTest.environment("token-2", "user-2", server));
            List<String> resent = List.of(
                    "eventType=PLUGIN_PURCHASE_STARTED userId=user-1 authorization=Bearer token-2",
                    "eventType=PLUGIN_RUN_PURCHASE_FLOW_RESULT userId=user-1 authorization=Bearer token-2",
                    "eventType=PLUGIN_PURCHASE_ERROR userId=user-1 authorization=Bearer token-2");
            // The resent events keep the first user's id but carry the second host's token.
            assertTrue(server.events().toString(), CordovaHost.await(() -> server.events().containsAll(resent)));
            assertFalse(saved.exists());

            restarted.exec("buy", "[\"coins_500\"]");
            // Six is the three resent events plus three from the second buy, which the stub store
            // cancels since userPaysNextFlow was not called.
            assertTrue(CordovaHost.await(() -> server.events().size() == 6));
            for (String event : server.events()) {
                assertTrue(event, event.startsWith("eventType=PLUGIN_") && event.endsWith("authorization=Bearer token-2"));
            }
        } finally {
            server.stop();
        }
    }

    private static String readString(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (Exception e) {
            // A file that cannot be read counts as empty, so the await above keeps polling instead
            // of throwing.
            return "";
        }
    }
}
