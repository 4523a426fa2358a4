/*
 * Serialises the wall's system with one shared Gson instance and hands both the object and its
 * JSON to SettingsRepository.save. The caller gets the JSON back, so it can pass the exact text
 * that was stored on to StateNotifier.
 */
package com.renrilin.advantage.lighting;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.renrilin.advantage.data.AirSystem;

/**
 * Persists the wall's system as JSON through SettingsRepository. Callers hold the
 * SettingsRepository.class lock.
 */
public class JsonStore {
    private static final String TAG = "JsonStore";
    private static JsonStore instance;

    private final Gson gson = new Gson();

    private JsonStore() {
    }

    public static synchronized JsonStore getInstance() {
        if (instance == null) {
            instance = new JsonStore();
        }
        return instance;
    }

    /** Writes the system and returns its JSON, or null when it could not be serialised. */
    public String saveToJson(Context context, AirSystem system) {
        String json;
        try {
            json = gson.toJson(system);
        } catch (RuntimeException e) {
            Log.d(TAG, "saveToJson failed: " + e);
            return null;
        }
        // Saved only after serialising succeeds, which also makes this object the repository's
        // cached system.
        SettingsRepository.save(context, system, json);
        return json;
    }
}
