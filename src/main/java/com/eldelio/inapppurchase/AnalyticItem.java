/*
 * Holds one analytics payload with the app version it was recorded under and a count of send
 * retries. It converts to and from a JSON object with the keys analyticData, appVersion and
 * retryCount, so it can be saved and read back.
 */
package com.eldelio.inapppurchase;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticItem {
    private static final String ANALYTIC_DATA_KEY = "analyticData";
    private static final String APP_VERSION_KEY = "appVersion";
    private static final String RETRY_COUNT_KEY = "retryCount";

    private final JSONObject analyticData;
    private final String appVersion;
    private int retryCount;

    AnalyticItem(JSONObject analyticData, String appVersion) {
        this.analyticData = analyticData;
        this.appVersion = appVersion;
        this.retryCount = 0;
    }

    /**
     * Rebuilds an item from an object made by getJSONData, keeping the saved retry count; throws
     * JSONException if any of the three keys is missing or has the wrong type.
     */
    AnalyticItem(JSONObject jsonData) throws JSONException {
        this.analyticData = jsonData.getJSONObject(ANALYTIC_DATA_KEY);
        this.appVersion = jsonData.getString(APP_VERSION_KEY);
        this.retryCount = jsonData.getInt(RETRY_COUNT_KEY);
    }

    public JSONObject getAnalyticData() {
        return this.analyticData;
    }

    public String getAppVersion() {
        return appVersion;
    }

    /**
     * Returns null instead of throwing if building the object fails.
     */
    public JSONObject getJSONData() {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put(APP_VERSION_KEY, this.appVersion);
            jsonData.put(ANALYTIC_DATA_KEY, this.analyticData);
            jsonData.put(RETRY_COUNT_KEY, this.retryCount);

            return jsonData;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void incRetryCount() {
        this.retryCount++;
    }

    public int getRetryCount() {
        return this.retryCount;
    }
}
