/*
 * Posts analytics JSON payloads to one endpoint with OkHttp, without blocking the caller. Network
 * failures and non-success responses are saved through the items organiser for retry. On
 * construction, a task on the executor reads the saved items, clears the file and resends each
 * item with the app version it was stored with. Every access to the organiser is locked on it,
 * because HTTP callbacks and the executor task run on other threads.
 */
package com.eldelio.inapppurchase;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UplandLogger {
    private static final String DATA_SAVER_GROUP = "analytics";
    /**
     * Items whose retry count has reached this limit are not saved again.
     */
    private static final int MAX_RETRY_ATTEMPT =  5;
    private final String endpoint;
    private final ExecutorService executorService;
    private final String appVersion;
    /**
     * Read when each request is built, so setAuthToken affects only requests sent after it.
     */
    private String authToken;
    private final UplandLogItemsOrganiser itemsOrganiser;
    private final OkHttpClient client = Helpers.getHttpClientInstance();
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public void setAuthToken(final String authToken) {
        this.authToken = authToken;
    }

    UplandLogger(String endpoint, String appVersion, String authToken, File filesDir, ExecutorService executorService) {
        this.endpoint = endpoint;
        this.appVersion = appVersion;
        this.authToken = authToken;
        this.itemsOrganiser = new UplandLogItemsOrganiser(new JsonDataSaver(filesDir), DATA_SAVER_GROUP, MAX_RETRY_ATTEMPT);
        this.executorService = executorService;
        // Called last so that the background task sees the endpoint, organiser and client already
        // set.
        init();
    }

    public void log(JSONObject payload) {
        sendRequest(payload);
    }

    private void sendRequest(JSONObject payload) {
        sendRequest(payload, appVersion);
    }
    private void sendRequest(final JSONObject payload, final String _appVersion) {

        try {
            // Changes the caller's payload in place: it adds appVersion and replaces the nested
            // "data" object with its string form. If "data" is missing or not an object, the error
            // is only printed and the payload is sent as it stands.
            payload.put("appVersion", _appVersion);
            JSONObject data = payload.getJSONObject("data");
            payload.put("data", data.toString());
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        Request request = new Request.Builder()
                .url(endpoint)
                .addHeader("appversion", _appVersion)
                .addHeader("content-type", "application/json")
                .addHeader("platform", "android")
                .addHeader("Authorization", "Bearer " + authToken)
                .post(RequestBody.create(JSON, payload.toString()))
                .build();

        // Only enqueues, and the callbacks below run on OkHttp threads, not on the caller's
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("UplandLogger", "onFailure, try to save data to internal storage");
                AnalyticItem analyticItem = new AnalyticItem(payload, _appVersion);
                synchronized (itemsOrganiser) {
                    itemsOrganiser.saveItem(analyticItem);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read once, and it is read here only for logging.
                Log.i("UplandLogger", "onResponse, " + response.body().string());
                Log.i("UplandLogger", "onResponse code, " + response.code());
                // Any status outside 2xx is saved the same way as a network failure.
                if (!response.isSuccessful()) {
                    Log.i("UplandLogger", "onFailure, try to save data to internal storage");
                    AnalyticItem analyticItem = new AnalyticItem(payload, _appVersion);
                    synchronized (itemsOrganiser) {
                        itemsOrganiser.saveItem(analyticItem);
                    }
                }
            }
        });
    }

    private void init() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                Log.i("Upland logger", "init, Run in thread: " + Thread.currentThread().getName());
                // The lock covers reading, clearing and enqueuing, but no network wait. Resends
                // that fail wait for this lock, then append to the cleared file with their retry
                // count raised.
                synchronized (itemsOrganiser) {
                    List<AnalyticItem> items = itemsOrganiser.getSavedItems();
                    Log.i("UplandLogger", "FETCH DATA FROM INTERNAL STORAGE" + items);
                    if (items != null) {
                        Log.i("UplandLogger", "FETCH DATA FROM INTERNAL STORAGE");
                        itemsOrganiser.clearItems();
                        for (AnalyticItem _item : items) {
                            sendRequest(_item.getAnalyticData(), _item.getAppVersion());
                        }
                    }
                }
            }
        });
    }

}
