/*
 * Serializes any object with Gson to a file named after the key in the app's files directory, and
 * reads it back as the requested class. The last TokenResult is one such entry, kept under
 * "connection_info". Store and load are both synchronized on this single instance, so a write and
 * a read through it never interleave.
 */
package aldevo.android.wicisandroid.storage;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;

import trikita.log.Log;

import aldevo.android.wicisandroid.remote.model.TokenResult;

/**
 * Keeps objects as JSON files in the app's files directory, one file per name.
 */
@Singleton
public class LocalStorage {
    private static final String TAG = "LocalStorage";
    private static final String CONNECTION_INFO = "connection_info";

    private final Context context;
    private final Gson gson;

    @Inject
    public LocalStorage(Context context, Gson gson) {
        this.context = context;
        this.gson = gson;
    }

    public TokenResult loadLastConnectionInfo() {
        return load(CONNECTION_INFO, TokenResult.class);
    }

    public void storeConnectionInfo(TokenResult token) {
        store(CONNECTION_INFO, token);
    }

    public synchronized void store(String name, Object value) {
        try {
            // Overwrites the whole file; an I/O failure is only logged, so the caller cannot tell
            // that the write was lost.
            FileUtils.writeStringToFile(file(name), gson.toJson(value), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "Could not store " + name, e);
        }
    }

    /**
     * Null when nothing was stored under the name or the file cannot be read.
     */
    public synchronized <T> T load(String name, Class<T> type) {
        File file = file(name);
        if (!file.exists()) {
            return null;
        }
        try {
            // Catching every exception means a file holding malformed JSON also yields null
            // instead of failing the caller.
            return gson.fromJson(FileUtils.readFileToString(file, StandardCharsets.UTF_8), type);
        } catch (Exception e) {
            Log.e(TAG, "Could not load " + name, e);
            return null;
        }
    }

    private File file(String name) {
        // The name becomes the file name with .json added, so "connection_info" gives
        // connection_info.json.
        return new File(context.getFilesDir(), name + ".json");
    }
}
