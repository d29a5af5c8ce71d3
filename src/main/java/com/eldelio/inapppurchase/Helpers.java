/*
 * Static helpers for the plugin: a lazily created OkHttpClient held in a static field, conversions
 * from an org.json array and a billing Purchase to a plain list and a JSON object, and the app's
 * version name read through the Cordova activity.
 */
package com.eldelio.inapppurchase;

import android.content.pm.PackageManager;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

import okhttp3.OkHttpClient;

import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Helpers {
    private static OkHttpClient httpClient;

    /**
     * Creates the one http client that the validator and the logger share
     * */
    static synchronized void instanceHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
    }

    /**
     * Gives null until instanceHttpClient has run; both methods are synchronized on the class, so
     * a thread that calls this after creation sees the client.
     */
    static synchronized OkHttpClient getHttpClientInstance() {
        return httpClient;
    }

    /**
     * An empty array gives an empty list, and the array's order is kept.
     */
    static ArrayList<String> transformJSONArrayToArrayList(JSONArray jsonArray) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.getString(i));
        }
        return list;
    }

    static JSONObject transformPurchaseToJSONObject(Purchase purchase) {
        try {
            JSONObject purchaseObj = new JSONObject();
            // Only the first product id is written, so other ids of a multi-product purchase are
            // dropped; an empty list throws IndexOutOfBoundsException, which the catch below does
            // not handle.
            purchaseObj.put("productId", purchase.getProducts().get(0));
            purchaseObj.put("orderId", purchase.getOrderId());
            purchaseObj.put("purchaseToken", purchase.getPurchaseToken());
            purchaseObj.put("purchaseState", purchase.getPurchaseState());
            return purchaseObj;
        } catch (JSONException e) {
            // On a JSON failure the trace is printed and null is returned, so callers must handle
            // null.
            e.printStackTrace();
            return null;
        }
    }

    static String getAppVersion(CordovaInterface cordova) {
        try {
            return cordova.getActivity().getPackageManager()
                    .getPackageInfo(cordova.getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name gives null instead of an exception.
            e.printStackTrace();
            return null;
        }
    }
}
