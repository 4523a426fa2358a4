/*
 * Turns an AirSystem into the backup document and saves it as system_backup.json, either from the
 * live system (backup) or from a document the service app sends (store). backup serialises on the
 * caller's thread and writes on a single-thread worker created on first use. It sets holdOffUntil
 * ten seconds ahead before queueing and clears it when the write ends; stop discards the worker
 * and clears the hold. Both paths set AppPrefs' backup-has-run flag only after
 * SettingsRepository.writeFile reports success.
 */
package com.renrilin.advantage.lighting;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.renrilin.advantage.AppPrefs;
import com.renrilin.advantage.data.AirSystem;
import com.renrilin.advantage.data.AirconData;
import com.renrilin.advantage.data.Light;
import com.renrilin.advantage.data.LightScene;
import com.renrilin.advantage.data.Program;
import com.renrilin.advantage.data.ZoneData;
import com.renrilin.advantage.mode.backup.AirconBackup;
import com.renrilin.advantage.mode.backup.LightGroup;
import com.renrilin.advantage.mode.backup.Plan;
import com.renrilin.advantage.mode.backup.ZoneBackup;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Takes the backup of the system the wall uses (the mode.backup.SystemBackup document) and keeps
 * it in a file. While a backup is being written, holdOffUntil (epoch ms) holds back the reuse of
 * the cached system.
 */
public class SystemBackup {
    private static final String TAG = "SystemBackup";
    static final String FILE_NAME = "system_backup.json";
    /**
     * Length of the hold set by backup: a call at t ms sets holdOffUntil to t + 10000; the worker
     * clears it as soon as its write ends.
     */
    private static final long HOLD_OFF_MS = 10000;
    private static SystemBackup instance;

    /**
     * 0 means no hold is in force; it is set by backup and cleared by the worker or by stop, on
     * different threads, hence the AtomicLong.
     */
    public static final AtomicLong holdOffUntil = new AtomicLong(0);

    private final Gson gson = new Gson();
    /**
     * Created on the first backup and dropped by stop, both of which hold the instance lock.
     */
    private ExecutorService worker;

    private SystemBackup() {
    }

    public static synchronized SystemBackup getInstance(Context context) {
        if (instance == null) {
            instance = new SystemBackup();
        }
        return instance;
    }

    /** Writes the backup of the system on a worker thread and records that the backup has run. */
    public synchronized void backup(Context context, AirSystem airSystem) {
        final Context appContext = context.getApplicationContext();
        // Serialised before queueing so the file holds the system as it was at this call, not as
        // it is when the worker reaches the task.
        final String json = gson.toJson(toDocument(airSystem));
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor();
        }
        // Set before execute so the hold is already in force if the task starts at once.
        holdOffUntil.set(System.currentTimeMillis() + HOLD_OFF_MS);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (SettingsRepository.writeFile(appContext, FILE_NAME, json)) {
                    AppPrefs.setBackupHasRun(appContext, true);
                }
                // Cleared whether or not the write succeeded, so a failed write does not keep the
                // hold for the full ten seconds.
                holdOffUntil.set(0);
            }
        });
    }

    /** Stops a backup that is still being written. */
    public synchronized void stop(Context context) {
        if (worker != null) {
            // shutdownNow interrupts a running write and drops queued ones; the next backup builds
            // a new executor.
            worker.shutdownNow();
            worker = null;
        }
        holdOffUntil.set(0);
    }

    /** Keeps a backup document the service app holds for this system as the wall's backup. */
    void store(Context context, String json) {
        com.renrilin.advantage.mode.backup.SystemBackup document;
        try {
            document = gson.fromJson(json, com.renrilin.advantage.mode.backup.SystemBackup.class);
        } catch (JsonParseException e) {
            Log.d(TAG, "Invalid backup message");
            return;
        }
        // The parsed document only decides whether to write: a message that parses to null or has
        // no systemName is ignored, and the original string is saved as received, not
        // reserialised.
        if (document != null && document.systemName != null && SettingsRepository.writeFile(context, FILE_NAME, json)) {
            AppPrefs.setBackupHasRun(context, true);
        }
    }

    /**
     * Copies the system's identity fields, aircons, snapshots (as plans), light scenes and groups
     * into a new document; the TreeMaps keep plans, aircons and zones sorted by key, so the JSON
     * lists them in key order.
     */
    static com.renrilin.advantage.mode.backup.SystemBackup toDocument(AirSystem system) {
        com.renrilin.advantage.mode.backup.SystemBackup document = new com.renrilin.advantage.mode.backup.SystemBackup();
        document.systemName = system.system.name;
        document.phoneNumber = system.system.dealerPhoneNumber;
        document.logoPin = system.system.logoPIN;
        document.postCode = system.system.postCode;
        document.airconBackup = toAirconBackups(system.aircons);
        document.plansBackup = new TreeMap<>();
        for (Map.Entry<String, Program> entry : system.snapshots.entrySet()) {
            Program program = entry.getValue();
            Plan plan = new Plan();
            plan.name = program.name;
            plan.startTime = program.startTime;
            plan.stopTime = program.stopTime;
            plan.activeDays = program.activeDays;
            plan.enabled = program.enabled;
            plan.backupAircons = toAirconBackups(program.aircons);
            document.plansBackup.put(entry.getKey(), plan);
        }
        // Scene plans keep only name, start time, days and the timer flag, keyed by scene id; they
        // get no stop time and no aircons.
        for (LightScene scene : system.myLights.scenes.values()) {
            Plan plan = new Plan();
            plan.name = scene.name;
            plan.startTime = scene.startTime;
            plan.activeDays = scene.activeDays;
            plan.enabled = scene.timerEnabled;
            document.scenesBackup.put(scene.id, plan);
        }
        document.scenesOrder.addAll(system.myLights.scenesOrder);
        document.groupsBackup = new ArrayList<>();
        // Groups follow groupsOrder; an id with no data group is skipped, so the backup can list
        // fewer groups than the order holds.
        for (String groupId : system.myLights.groupsOrder) {
            com.renrilin.advantage.data.LightGroup group = system.myLights.getDataGroup(groupId);
            if (group == null) {
                continue;
            }
            LightGroup groupBackup = new LightGroup();
            groupBackup.id = group.id;
            groupBackup.name = group.name;
            groupBackup.lights = new ArrayList<>();
            for (String lightId : group.lightsOrder) {
                Light light = system.myLights.getLightData(lightId);
                // Each light is kept as a LightGroup with just id and name; an id with no light
                // data keeps its id and a null name.
                LightGroup lightBackup = new LightGroup();
                lightBackup.id = lightId;
                lightBackup.name = light == null ? null : light.name;
                groupBackup.lights.add(lightBackup);
            }
            document.groupsBackup.add(groupBackup);
        }
        return document;
    }

    /**
     * One AirconBackup per aircon key, with the info settings and, per zone key, the zone's name,
     * value, set temperature and state.
     */
    private static TreeMap<String, AirconBackup> toAirconBackups(Map<String, AirconData> aircons) {
        TreeMap<String, AirconBackup> backups = new TreeMap<>();
        for (Map.Entry<String, AirconData> entry : aircons.entrySet()) {
            AirconData.Info info = entry.getValue().info;
            AirconBackup backup = new AirconBackup();
            backup.setTemp = info.setTemp;
            backup.fan = info.fan;
            backup.airconName = info.name;
            backup.myZone = info.myZone;
            backup.state = info.state;
            backup.mode = info.mode;
            backup.zonesBackup = new TreeMap<>();
            for (Map.Entry<String, ZoneData> zoneEntry : entry.getValue().zones.entrySet()) {
                ZoneData zone = zoneEntry.getValue();
                ZoneBackup zoneBackup = new ZoneBackup();
                zoneBackup.name = zone.name;
                zoneBackup.value = zone.value;
                zoneBackup.setTemp = zone.setTemp;
                zoneBackup.state = zone.state;
                backup.zonesBackup.put(zoneEntry.getKey(), zoneBackup);
            }
            backups.put(entry.getKey(), backup);
        }
        return backups;
    }
}
