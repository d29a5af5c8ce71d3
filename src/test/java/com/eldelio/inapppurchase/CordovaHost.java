package com.eldelio.inapppurchase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;

/**
 * The host's part, as a Cordova app does it: an activity, Cordova's own CordovaInterfaceImpl and
 * PluginManager with the plugin's entry, and a web view that prints and keeps each callback's result.
 */
public class CordovaHost {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Concurrent, since results may come from worker threads as well as the main looper.
     */
    private final Map<String, PluginResult> results = new ConcurrentHashMap<>();
    /** The callback ids whose results came off the main thread. */
    public final Set<String> offMainThread = ConcurrentHashMap.newKeySet();
    private final PluginManager pluginManager;
    private int callbackCount;

    public CordovaHost() {
        // Every method but sendPluginResult does nothing and returns null; one with a primitive
        // return type would throw on unboxing that null.
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(
                CordovaWebView.class.getClassLoader(), new Class<?>[]{CordovaWebView.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendPluginResult")) {
                        PluginResult result = (PluginResult) args[0];
                        System.out.println(args[1] + ": " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage());
                        if (!Looper.getMainLooper().isCurrentThread()) {
                            offMainThread.add((String) args[1]);
                        }
                        // A later result for the same callback id replaces the earlier one.
                        results.put((String) args[1], result);
                    }
                    return null;
                });
        // With onload false, PluginManager creates the plugin only at its first exec.
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), Collections.singletonList(
                new PluginEntry("InAppPurchase", InAppPurchase.class.getName(), false)));
        pluginManager.init();
    }

    /** cordova.exec(ok, fail, "InAppPurchase", action, args): the call's result, or null after a few seconds. */
    public PluginResult exec(String action, String rawArgs) {
        // Ids count per host from InAppPurchase1, so a new host reuses them.
        String callbackId = "InAppPurchase" + (++callbackCount);
        pluginManager.exec("InAppPurchase", action, callbackId, rawArgs);
        return await(() -> results.get(callbackId));
    }

    /** Runs the main looper until the value is there (not null, not false), or a few seconds have passed. */
    public static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 5000;
        T result = value.get();
        // Boolean.FALSE counts as not there yet, so conditions can be awaited; at the limit, false
        // or null is returned as is.
        while ((result == null || Boolean.FALSE.equals(result)) && System.currentTimeMillis() < end) {
            // Billing listeners are posted to the main looper, whose thread is the test's own, so
            // only this idle runs them.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // With the flag restored, each later sleep throws at once, and the wait spins
                // until its limit.
                Thread.currentThread().interrupt();
            }
            result = value.get();
        }
        return result;
    }
}
