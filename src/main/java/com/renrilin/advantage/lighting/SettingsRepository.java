/*
 * Keeps one cached AirSystem for the whole process and mirrors it to a JSON file in the app's
 * files folder. load reads the file once, then always returns the same object, so changes to it
 * are shared by every caller. save replaces the cached object and overwrites the file with JSON
 * the caller already produced. The static synchronized methods lock SettingsRepository.class, the
 * same monitor callers hold in their synchronized blocks, so calling them inside those blocks
 * re-enters the lock.
 */
package com.renrilin.advantage.lighting;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.renrilin.advantage.data.AirSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * The wall screen's persisted system: one cached AirSystem, read from its JSON file on first use.
 * Callers hold synchronized (SettingsRepository.class) while they read or change it.
 */
public class SettingsRepository {
    private static final String TAG = "SettingsRepository";
    static final String FILE_NAME = "device_system.json";

    private static SettingsRepository instance;
    /**
     * Null until the first load or save; after that it is never reset, so the file is read at most
     * once per process.
     */
    private static AirSystem airSystem;

    private SettingsRepository() {
    }

    /**
     * The context is not used; the instance holds no state, since the system lives in the static
     * field.
     */
    public static synchronized SettingsRepository getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsRepository();
        }
        return instance;
    }

    public static AirSystem getAirSystem(Context context) {
        return load(context);
    }

    /** The cached system; loaded from the file the first time, a new one when there is none. */
    public static synchronized AirSystem load(Context context) {
        if (airSystem == null) {
            File file = new File(context.getFilesDir(), FILE_NAME);
            if (file.exists()) {
                // A file that cannot be read or parsed is logged and left in place; it is
                // overwritten by the next save.
                try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                    airSystem = new Gson().fromJson(reader, AirSystem.class);
                } catch (IOException | JsonParseException e) {
                    Log.d(TAG, "Could not read " + file + ": " + e);
                }
            }
            // Also covers an empty file, for which Gson returns null, so load never returns null.
            if (airSystem == null) {
                airSystem = new AirSystem();
            }
        }
        return airSystem;
    }

    /** Writes the JSON of the system to the file and keeps the system as the cached one. */
    public static synchronized void save(Context context, AirSystem system, String json) {
        // Cached before writing, so a failed write still leaves the new system in memory while the
        // file keeps the old JSON.
        airSystem = system;
        writeFile(context, FILE_NAME, json);
    }

    /** Writes text to the named file of the app's files folder; false when it could not. */
    static boolean writeFile(Context context, String name, String text) {
        File file = new File(context.getFilesDir(), name);
        // FileOutputStream without append truncates first, so the file always holds only the
        // latest text.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(text);
            return true;
        } catch (IOException e) {
            Log.d(TAG, "Could not write " + file + ": " + e);
            return false;
        }
    }
}
