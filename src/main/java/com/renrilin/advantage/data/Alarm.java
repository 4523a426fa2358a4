/*
 * Holds one light alarm and merges newer data into it. update copies the non-null fields of
 * another Alarm while holding this object's lock. It records the changes the user can see in an
 * optional ChangeLog and, when something changed and a context is given, broadcasts
 * lightAlarmUpdate with the alarm id. The lights map is replaced as a whole when lightsEqual finds
 * a difference, and lightsEqual ignores null new values.
 */
package com.renrilin.advantage.data;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.HashMap;

/**
 * A light alarm ("MyTime"): the lights it switches on at startTime. Same shape and merge rules as
 * LightScene; canMessages is built by the controller.
 */
public class Alarm {
    private static final String LOG_TAG = "Alarm";
    @com.google.gson.annotations.SerializedName("id")
    public String id;
    @com.google.gson.annotations.SerializedName("name")
    public String name;
    /**
     * readable = false keeps canMessages out of what AirconData.gsonForSendingExternally writes.
     */
    @com.renrilin.advantage.mode.FieldFlags(readable = false)
    @com.google.gson.annotations.SerializedName("canMessages")
    public String canMessages;
    @com.google.gson.annotations.SerializedName("lights")
    public HashMap<String, Light> lights;

    @com.google.gson.annotations.SerializedName("runNow")
    public Boolean runNow;
    @com.google.gson.annotations.SerializedName("timerEnabled")
    public Boolean timerEnabled;
    @com.google.gson.annotations.SerializedName("activeDays")
    public Integer activeDays;
    @com.google.gson.annotations.SerializedName("startTime")
    public Integer startTime;

    public Alarm() {
    }

    /**
     * canMessages is stored trimmed; null is kept as null.
     */
    public Alarm(String id, String name, String canMessages) {
        this.id = id;
        this.name = name;
        // Only a non-null value is trimmed, so passing null leaves the field null.
        if (canMessages != null) {
            this.canMessages = canMessages.trim();
        }
    }

    /**
     * Null fields in newAlarm leave values unchanged; a non-null lights map replaces the lights.
     * Returns true if anything changed; the lightAlarmUpdate broadcast is sent only then, and only
     * with a context.
     */
    public boolean update(Context context, Alarm newAlarm, ChangeLog changeLog) {
        // Locking on the alarm keeps two merges into the same alarm from interleaving their field
        // writes.
        synchronized (this) {
            boolean dataChanged = false;
            // Changes to id and canMessages are counted but not written to the change log.
            if (newAlarm.id != null && !newAlarm.id.equals(id)) {
                id = newAlarm.id;
                dataChanged = true;
            }
            if (newAlarm.name != null && !newAlarm.name.equals(name)) {
                name = newAlarm.name;
                if (changeLog != null) changeLog.add("name", newAlarm.name);
                dataChanged = true;
            }
            if (newAlarm.canMessages != null && !newAlarm.canMessages.equals(canMessages)) {
                canMessages = newAlarm.canMessages;
                dataChanged = true;
            }
            if (newAlarm.timerEnabled != null && !newAlarm.timerEnabled.equals(timerEnabled)) {
                timerEnabled = newAlarm.timerEnabled;
                if (changeLog != null) changeLog.add("timerEnabled", newAlarm.timerEnabled);
                dataChanged = true;
            }
            if (newAlarm.startTime != null && !newAlarm.startTime.equals(startTime)) {
                startTime = newAlarm.startTime;
                if (changeLog != null) changeLog.add("startTime", newAlarm.startTime);
                dataChanged = true;
            }
            if (newAlarm.activeDays != null && !newAlarm.activeDays.equals(activeDays)) {
                activeDays = newAlarm.activeDays;
                if (changeLog != null) changeLog.add("activeDays", newAlarm.activeDays);
                dataChanged = true;
            }
            // The new map is stored by reference, so the alarm then shares it with newAlarm.
            if (newAlarm.lights != null && !lightsEqual(newAlarm.lights)) {
                lights = newAlarm.lights;
                // The whole map goes into the log, not the single lights that differ.
                if (changeLog != null) changeLog.addSetValue("lights", newAlarm.lights);
                dataChanged = true;
            }
            if (dataChanged && context != null) {
                doUpdate(context);
            }
            return dataChanged;
        }
    }

    /**
     * Same ids with the same state and value; a null new value is not a difference.
     */
    private boolean lightsEqual(HashMap<String, Light> newLights) {
        // Differing id sets, or no current map at all, count as a change. Two empty maps count as
        // equal.
        if (lights == null || !lights.keySet().equals(newLights.keySet())) return false;
        for (java.util.Map.Entry<String, Light> entry : newLights.entrySet()) {
            Light newLight = entry.getValue();
            Light current = lights.get(entry.getKey());
            // A current entry that maps to null also counts as a difference.
            if (current == null || current.state != newLight.state) return false;
            // A new value of null against a current 80 counts as equal; a new 50 against a current
            // 80 does not.
            if (newLight.value != null && !newLight.value.equals(current.value)) return false;
        }
        return true;
    }

    /**
     * The extra alarmID lets listeners tell which alarm changed.
     */
    private void doUpdate(Context context) {
        Log.d(LOG_TAG, "data has been updated for Alarm " + id + " " + name);
        Intent intent = new Intent("com.renrilin.advantage.lightAlarmUpdate");
        intent.putExtra("alarmID", id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
