/*
 * Stores and loads strings as files inside the folder given at construction, each named by its key
 * plus a .json suffix. save overwrites the whole file, read returns the contents or null, and
 * remove deletes the file; all three map a key to its path through instanceFile.
 */
package com.eldelio.inapppurchase;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class AppDataSaver {
    private final static String LOG_TAG = "AppDataSaver";
    private final File internalFolder;

    AppDataSaver(File internalFolder) {
        this.internalFolder = internalFolder;
    }

    /**
     * Reports an IOException while creating or writing as false instead of throwing it.
     */
    public boolean save(String filename, String jsonData) {
        try {
            File file = this.createOrGetFile(filename);
            this.save(file, jsonData);

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Lines are joined without their line breaks, so multi-line content comes back as one line; a
     * missing file gives null, not an exception.
     */
    public String read(String filename) throws IOException {
        Log.i(LOG_TAG, "read from data saver :" + filename);
        File file = this.instanceFile(filename);

        if (file.exists()) {
            BufferedReader br;
            StringBuilder fileAsString = new StringBuilder();
            String line;

            Log.i(LOG_TAG, "file exist! Try to read!");
            br = new BufferedReader(new FileReader(file));

            while ((line = br.readLine()) != null) {
                fileAsString.append(line);
            }

            br.close();

            return fileAsString.toString();
        }

        return null;
    }

    /**
     * An absent file counts as already removed and gives true; otherwise returns whether the
     * delete succeeded.
     */
    public boolean remove(String filename) {
        File file = this.instanceFile(filename);

        if (file.exists()) {
            return file.delete();
        }

        return true;
    }

    private File createOrGetFile(String filename) throws IOException {
        File file = this.instanceFile(filename);
        if (!file.exists()) file.createNewFile();

        return file;
    }

    private File instanceFile(String filename) {
        return new File(internalFolder, filename + ".json");
    }

    private void save(File file, String data) throws IOException {
        BufferedWriter bw = new BufferedWriter(new FileWriter(file));
        bw.write(data);
        bw.close();
    }
}
