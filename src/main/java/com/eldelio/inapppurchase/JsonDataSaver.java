/*
 * Stores JSON objects and arrays as text files through AppDataSaver, which is rooted at the given
 * files directory. Reads return null, and delete the file, when the text cannot be read.
 */
package com.eldelio.inapppurchase;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonDataSaver {
    private final AppDataSaver appDataSaver;

    JsonDataSaver(File filesDir) {
        appDataSaver = new AppDataSaver(filesDir);
    }

    public boolean save(String fileName, JSONObject data) {
        return appDataSaver.save(fileName, data.toString());
    }

    public boolean save(String fileName, JSONArray data) {
        return appDataSaver.save(fileName, data.toString());
    }

    /**
     * Returns null when the stored text is null or unreadable. Text that is not valid JSON throws
     * JSONException to the caller and the file is kept.
     */
    public JSONObject readObject(String fileName) throws JSONException {
        String jsonDataString = tryToRead(fileName);
        if (jsonDataString != null) {
            return new JSONObject(jsonDataString);
        } else {
            return null;
        }
    }

    public JSONArray readArray(String fileName) throws JSONException {
        String jsonDataString = tryToRead(fileName);
        if (jsonDataString != null) {
            return new JSONArray(jsonDataString);
        } else {
            return null;
        }
    }

    public boolean clear(String fileName) {
        return appDataSaver.remove(fileName);
    }

    /**
     * On an IOException the file is removed, so the next read finds nothing rather than failing
     * again.
     */
    private String tryToRead(String fileName) {
        try {
            return appDataSaver.read(fileName);
        } catch (IOException ioException) {
            appDataSaver.remove(fileName);
            return null;
        }
    }
}
