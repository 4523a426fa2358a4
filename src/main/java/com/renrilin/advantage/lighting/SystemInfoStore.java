/*
 * Applies the service app's info message to the stored system and hands a backup message on to
 * SystemBackup. The info path parses the message, then under the SettingsRepository.class lock
 * loads the system and lets ConfigStore merge the info. Only when ConfigStore reports a change
 * does it save the system through JsonStore and pass it to StateNotifier.
 */
package com.renrilin.advantage.lighting;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.renrilin.advantage.data.AirSystem;
import com.renrilin.advantage.data.SystemInfo;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What the service app tells about itself: its info (SystemInfo fields in JSON) goes into the
 * wall's system, a backup it holds becomes the wall's backup. jsonSystemData tells whether it
 * sends the system data as JSON (true) or as the controller's XML.
 */
public class SystemInfoStore {
    private static final String TAG = "SystemInfoStore";
    private static SystemInfoStore instance;

    public final AtomicBoolean jsonSystemData = new AtomicBoolean(false);
    private final Gson gson = new Gson();

    private SystemInfoStore() {
    }

    public static synchronized SystemInfoStore getInstance(Context context) {
        if (instance == null) {
            instance = new SystemInfoStore();
        }
        return instance;
    }

    public void handleServiceInfo(Context context, String message) {
        SystemInfo info;
        try {
            info = gson.fromJson(message, SystemInfo.class);
        } catch (JsonParseException e) {
            Log.d(TAG, "Invalid service info " + message);
            return;
        }
        // Gson gives null for an empty message; there is then nothing to merge.
        if (info == null) {
            return;
        }
        // Load, merge and save run under one lock so that no other writer of the stored system can
        // come between them; StateNotifier defers the MasterStore update to its worker because
        // this lock is still held.
        synchronized (SettingsRepository.class) {
            AirSystem system = SettingsRepository.load(context);
            if (ConfigStore.getInstance().updateSystemInfo(context, system, info)) {
                String json = JsonStore.getInstance().saveToJson(context, system);
                StateNotifier.getInstance(context).notifyChange(system, json);
            }
        }
    }

    public void handleBackupMessage(Context context, String message) {
        SystemBackup.getInstance(context).store(context, message);
    }
}
