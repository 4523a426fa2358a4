/*
 * Reads the controller id from legacy system XML and applies it to the wall's system.
 * processXmlMessage routes by command prefix to processSystemData. That method reads the mac tag
 * through one shared XmlTagReader. Only when the value differs from the stored id does it set the
 * id, write the JSON and pass that JSON to StateNotifier.
 */
package com.renrilin.advantage.lighting;

import android.content.Context;
import android.util.Log;

import com.renrilin.advantage.XmlTagReader;
import com.renrilin.advantage.data.AirSystem;

/**
 * Takes the XML system data of a legacy controller (root iZS10.3) into the wall's system. Callers
 * hold the SettingsRepository.class lock. Of the controller's tags, the tree names only the system
 * id (mac), so that is what is read.
 */
public class ConfigManager {
    private static final String TAG = "ConfigManager";
    private static ConfigManager instance;

    private final XmlTagReader reader = new XmlTagReader();

    private ConfigManager() {
    }

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /** getSystemData XML: the controller's id becomes the system's id. */
    public void processSystemData(Context context, AirSystem system, String request, byte[] xml) {
        String mac = null;
        try {
            // If the reader throws IllegalArgumentException, it is logged and mac stays null, so
            // the system is not touched.
            mac = reader.getString(xml, "mac".getBytes());
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "No mac in " + request);
        }
        // An unchanged id causes no write and no notification.
        if (mac != null && !mac.equals(system.system.mid)) {
            system.system.mid = mac;
            String json = JsonStore.getInstance().saveToJson(context, system);
            // Notifies after the save, so listeners get the JSON that was just written.
            StateNotifier.getInstance(context).notifyChange(system, json);
        }
    }

    /** XML the service app passes on from the controller, by the command that fetched it. */
    public void processXmlMessage(Context context, AirSystem system, String command, byte[] xml) {
        // A prefix match, so a command such as "getSystemData?x" is also handled; the full command
        // is passed on for logging.
        if (command.startsWith("getSystemData")) {
            processSystemData(context, system, command, xml);
        } else {
            Log.d(TAG, "No data read from " + command);
        }
    }
}
