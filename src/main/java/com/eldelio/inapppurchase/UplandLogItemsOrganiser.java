/*
 * Keeps unsent analytics items as one JSON array in a single file. Items are added one at a time
 * with a retry limit, read back all together, or removed together by deleting the file.
 */
package com.eldelio.inapppurchase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UplandLogItemsOrganiser {
    private final JsonDataSaver jsonDataSaver;
    private final String fileName;
    private final int maxRetryAttempts;

    UplandLogItemsOrganiser(JsonDataSaver jsonDataSaver, String fileName, int maxRetryAttempts) {
        this.jsonDataSaver = jsonDataSaver;
        this.fileName = fileName;
        this.maxRetryAttempts = maxRetryAttempts;
    }

    /**
     * Reads the whole array, appends and rewrites the file, with no locking of its own.
     * UplandLogger calls it inside synchronized blocks. With a limit of 5, an item at count 4
     * becomes 5 and is stored, while one already at 5 is dropped.
     */
    public void saveItem(AnalyticItem item) {
        JSONArray logItems = readArray();

        if (item.getRetryCount() < maxRetryAttempts) {
            item.incRetryCount();

            if (logItems == null) {
                logItems = new JSONArray();
            }
            logItems.put(item.getJSONData());
            jsonDataSaver.save(fileName, logItems);
        }
    }

    /**
     * Returns null when the file is missing or unparsable or when any element fails to parse, so
     * it never returns a partial list. An empty stored array gives an empty list.
     */
    public List<AnalyticItem> getSavedItems() {
        JSONArray logItems = readArray();
        List<AnalyticItem> analyticItems = new ArrayList<>();
        if (logItems != null) {
            try {
                for (int i = 0; i < logItems.length(); i++) {
                    analyticItems.add(new AnalyticItem(logItems.getJSONObject(i)));
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
                return null;
            }

            return analyticItems;
        }

        return null;

    }

    public void clearItems() {
        jsonDataSaver.clear(fileName);
    }

    private JSONArray readArray() {
        JSONArray logItems;
        try {
            logItems = jsonDataSaver.readArray(fileName);
        } catch (JSONException e) {
            // A parse failure looks the same as a missing file, so saveItem then starts a new
            // array and overwrites the bad file.
            logItems = null;
        }
        return logItems;
    }

}
