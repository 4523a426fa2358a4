/*
 * Keeps one shared model of the air conditioning system (aircons, zones, system info, lights and
 * snapshots) and moves changes between the network and the screens. Incoming JSON goes through
 * updateFromJson, which hands it either to localSystems or to applyMasterData. applyMasterData
 * merges it into masterData while holding the MasterStore.class lock and then sends local
 * broadcasts that tell views what changed. The GUI setters write a new value straight into
 * masterData and also merge a partial copy into pendingData. scheduleSave then sends pendingData
 * after one second of quiet and holds incoming updates for twelve seconds. Calls to getInstance
 * must be made while holding the MasterStore.class lock.
 */
package com.renrilin.advantage.model;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.FirebaseComms;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.RemoteSystemStore;
import com.renrilin.advantage.data.AirSystem;
import com.renrilin.advantage.data.AirconData;
import com.renrilin.advantage.data.ChangeLog;
import com.renrilin.advantage.data.DataStores;
import com.renrilin.advantage.data.LocalSystemStore;
import com.renrilin.advantage.data.Program;
import com.renrilin.advantage.data.SceneIds;
import com.renrilin.advantage.data.SnapshotIdComparator;
import com.renrilin.advantage.data.SystemInfo;
import com.renrilin.advantage.data.ZoneData;
import com.renrilin.advantage.lighting.AppSettings;
import com.renrilin.advantage.lighting.SettingsRepository;
import com.renrilin.advantage.mode.AcMode;
import com.renrilin.advantage.mode.DamperState;
import com.renrilin.advantage.mode.FanSpeed;
import com.renrilin.advantage.mode.ToggleState;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Most members reach the shared state through the static instance field, so that field must
 * already be set by getInstance before any instance method runs.
 */
public class MasterStore {
    /*
    Holds air conditioner data.
    Can be written locally and remotely.

    Changes made from the GUI are collected in a pending store and sent after a short delay.
    Updates received while changes are pending are delayed and applied later.
     */
    private static final String TAG = "MasterStore";

    /**
     * Volatile so the unlocked first check in getInstance sees a fully built object once another
     * thread has created it.
     */
    private static volatile MasterStore instance = null;

    public final LocalSystemStore localSystems = new LocalSystemStore();
    public final Program snapshotBuffer = new Program();
    public final ZoneData defaultZone = new ZoneData(0);
    public final AirSystem masterData = new AirSystem();
    public final DataStores lightStores = new DataStores();
    /**
     * When true, applyMasterData sends the change-log broadcasts even if masterData.update reports
     * no change, then resets this to false.
     */
    public final AtomicBoolean forceUpdate = new AtomicBoolean(false);
    /**
     * applyMasterData and updateFromJson only compare this to the values 0, 2 and 5. In states 0
     * and 2, incoming updates go to localSystems. In state 5, DelayUpdateRunnable may replay a
     * held update.
     */
    public static final AtomicInteger guiState = new AtomicInteger(0);
    /**
     * Holds the last numberClicks value seen in a lights update. A different value triggers a
     * lightStateUpdate broadcast. Because it starts at 0, a first update whose count is 0 sends
     * nothing.
     */
    private static final AtomicLong lastNumberClicks = new AtomicLong(0);

    private final Gson gson = new Gson();

    public static AtomicBoolean pending = new AtomicBoolean(false);
    /**
     * Holds only the changes the user made since the last send. SendDataRunnable serialises it and
     * clears it, so its contents are what the next outgoing messages will contain.
     */
    private final AirSystem pendingData = new AirSystem();

    public Integer pendingCount;

    /**
     * Set from the wifiIpAddress of each applied update. updateFromJson uses it to decide which
     * network sources may reach the master data.
     */
    public String ipAddress;
    /**
     * currentAirconKey and defaultAirconKey are both set when a valid key is chosen. An invalid
     * choice clears only the current key, so the default survives as a fallback.
     */
    private String currentAirconKey;
    private String defaultAirconKey;
    /**
     * Starts empty, so the first non-null sunset time received always counts as a change and is
     * broadcast.
     */
    public String lastSunsetTime = "";
    /**
     * Set to true once applyMasterData has sent the broadcasts from a change log.
     */
    public boolean broadcastSent = false;
    /**
     * Holds only the newest update that arrived during the delay window. Each later arrival
     * overwrites the previous one before it is replayed.
     */
    private AirSystem delayedUpdate;
    /**
     * Kept sorted with SnapshotIdComparator. An id's index in this list is the position reported
     * to snapshotListener and used by getSnapshot.
     */
    public ArrayList<String> snapshotIds = new ArrayList<>();

    public final AtomicLong googleHomePairedCount = new AtomicLong(0);
    /**
     * True from the moment a user change is queued in scheduleSave until DelayUpdateRunnable runs.
     * While true, applyMasterData stores updates in delayedUpdate instead of applying them.
     */
    public static final AtomicBoolean delayingUpdate = new AtomicBoolean(false);
    /**
     * The runnables are kept so that scheduleSave can remove a post that is still waiting before
     * it posts a new one.
     */
    private DelayUpdateRunnable delayUpdateRunnable;
    private SendDataRunnable sendDataRunnable;
    private SnapshotListener snapshotListener = null;

    /**
     * getMyAirType picks one of these from the number of aircons in masterData.
     */
    public enum MyAirType {
        NOT_DETECTED,
        SINGLE_MYAIR,
        MYAIR_PLUS;
    }

    // restrict constructor so it can only be called by
    // our getInstance method
    private MasterStore() {
        pendingData.system.clear(); // ensure pending system starts empty
    }

    /**
     * Creates the singleton with double-checked locking. Even after creation, it throws
     * NullPointerException unless the calling thread holds the MasterStore.class lock, so every
     * caller has to wrap the call in synchronized (MasterStore.class).
     */
    public static MasterStore getInstance() {
        if (instance == null) {
            synchronized (MasterStore.class) {
                if (instance == null)
                    instance = new MasterStore();
            }
        }
        if (!Thread.holdsLock(MasterStore.class)) {
            throw new NullPointerException("You need to have synchronized (MasterStore.class)");
        }
        // guard against nested locking with SettingsRepository
        if (Thread.holdsLock(SettingsRepository.class)) {
            throw new NullPointerException("This thread already synchronized with MyMasterData.class");
        }
        return instance;
    }

    /**
     * Broadcast an intent picked up by main activity causing it to redraw any data bound views.
     */
    public static void broadcastSystemDataUpdate(Context context) {
        // Sent through LocalBroadcastManager, so only receivers registered inside this app process
        // get it.
        Intent intent = new Intent("com.renrilin.advantage.systemDataUpdate");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A null key returns null without taking the lock. Otherwise the map lookup runs under the
     * class lock. The lock is re-entrant, so calling this from code that already holds it is fine.
     */
    public AirconData getAircon(String airconKey) {
        AirconData aircon = null;
        if (airconKey != null) {
            synchronized(MasterStore.class) {
                aircon = instance.masterData.aircons.get(airconKey);
            }
        }
        return aircon;
    }

    /**
     * getCurrentAirconKey returns null once the stored key no longer maps to an aircon, so this
     * returns null in that case instead of returning stale data.
     */
    public AirconData getCurrentAircon() {
        return getAircon(getCurrentAirconKey());
    }

    public String getSystemType() {
        return masterData.system.sysType;
    }

    public String getAaServiceRev() {return masterData.system.aaServiceRev;}


    public String getTspModel() {
        return masterData.system.tspModel;
    }


    /**
     * Parses received JSON string into device data object
     * noUpdate specifies to only update cloud, not local store
     */
    public void updateFromJson(Context context, String json, String sourceIpAddress, boolean noUpdate, boolean forceUpdate) {
        // Gson returns null for empty input, which the null check below skips. Malformed JSON is
        // logged and the whole update is dropped before anything is forwarded.
        AirSystem airSystem = null;

        try {
            airSystem = gson.fromJson(json, AirSystem.class);
        } catch (JsonSyntaxException e) {
            Messages.logError(e);
            return;
        }
        if (airSystem != null) {
            // CLOUD UPDATE
            if (AppSettings.getInstance(context).enabled.get()) {
                // The parsed object is marked before it reaches RemoteSystemStore. This marking
                // happens only when the lighting AppSettings are enabled.
                airSystem.system.needsUpdate = true;
                // A fresh SystemInfo carrying only a copy of deviceIds is sent as a setMySystem
                // request. The doSanitising flag is false, so the receiver does not sanitise the
                // ids.
                if (airSystem.system.deviceIds != null ) {
                    SystemInfo sys = new SystemInfo();
                    sys.deviceIds = new ArrayList<>(airSystem.system.deviceIds);
                    String paramString = "json=" + sys.generateJSONString();
                    Intent intent = new Intent("com.renrilin.advantage.sendJsonMessageRequest");
                    intent.putExtra("messageRequest", "setMySystem");
                    intent.putExtra("messageParams", paramString);
                    intent.putExtra("doSanitising", false);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }

            }
            // pass the complete system update on to RemoteSystemStore
            RemoteSystemStore.getInstance(context).addRemoteSystem(context, sourceIpAddress, airSystem.system);

            // LOCAL UPDATE
            if (!noUpdate) {
                // In guiState 0 and 2 the update goes to the local systems. In other states only updates
                // with no key, or from the IP last taken from wifiIpAddress, reach the master.
                if (MasterStore.guiState.get() == 2 ||
                        MasterStore.guiState.get() == 0) {
                    // hand the update to the local systems
                    instance.localSystems.update(context, airSystem, sourceIpAddress);
                } else {
                    // ignore updates that came from a different source than the current one

                    if (sourceIpAddress == null || sourceIpAddress.isEmpty() ||
                            instance.ipAddress != null && sourceIpAddress.equals(instance.ipAddress)) {
                        // Reached only when guiState is neither 0 nor 2. An update with a null or
                        // empty source is always applied. Otherwise it is applied only when the
                        // source equals ipAddress, so while ipAddress is null only sourceless
                        // updates get through. Here the parameter forceUpdate shadows the field
                        // and is passed as applyMasterData's cloudConnected argument.
                        applyMasterData(context, airSystem, forceUpdate);
                    }
                }
            }
        }
    }

    /**
     * Broadcast an update to main return values from database or messages from WiFi after a check
     * for changes.
     */
    public void applyMasterData(Context context, AirSystem airSystem, boolean cloudConnected) {

        // CLOUD UPDATE
        if (cloudConnected) {
            // The Firebase forward happens before the delay check. An update that is held for
            // later has therefore already been sent on, and FirebaseComms.getInstance may return
            // null, in which case nothing is sent.
            final FirebaseComms comms = FirebaseComms.getInstance();
            if (comms != null) {
                comms.sendAirconUpdate(airSystem, cloudConnected);
            }
        }

        // LOCAL UPDATE
        if (delayingUpdate.get()) {
            // user has changed settings since receiving last update
            // keep the update until the delay ends
            Log.d(TAG,"Delaying update");
            // Nothing else happens on this path: no merge, no broadcasts, no ipAddress change.
            // DelayUpdateRunnable replays the held update only on a service device or when
            // guiState is 5. Otherwise it stays here until a later delay ends in one of those
            // states.
            delayedUpdate = airSystem;
        } else {

            // updates to master can be sent from anywhere as long as we synchronise the object
            synchronized (MasterStore.class) {
                // masterData.update fills this log with one BroadcastInfo per detected change. The
                // loop further down turns each one into an intent.
                ChangeLog logs = new ChangeLog();

                // broadcast later if the number of aircons changed
                boolean broadcastConnections = false;
                // This comparison must run before masterData.update overwrites noOfAircons. A
                // change from null to a value counts, as does a change to a different value. A
                // change from a value to null does not.
                if (airSystem != null) {
                    if (masterData.system.noOfAircons == null) {
                        if (airSystem.system.noOfAircons != null) {
                            broadcastConnections = true;
                        }
                    } else {
                        if (airSystem.system.noOfAircons != null &&
                                !masterData.system.noOfAircons.equals(airSystem.system.noOfAircons)) {
                            broadcastConnections = true;
                        }
                    }
                }

                // Records the source address that updateFromJson compares against when guiState is
                // not 0 or 2.
                if (airSystem != null && airSystem.wifiIpAddress != null) {
                    instance.ipAddress = airSystem.wifiIpAddress;
                }

                // merge in root lights level updates first, before scenes and alarms.
                instance.lightStores.lightStore.updateLight(context, airSystem);

                // broadcast the last used light when the click count changes
                if (airSystem != null) {
                    // The click count works as a change marker. For example, if the stored count
                    // is 0 and an update carries 3 with a light id, the broadcast fires and 3 is
                    // stored. A repeat of 3 then sends nothing.
                    String updatedDeviceId = airSystem.myLights.system.lastUsedLightId;
                    Long number = airSystem.myLights.system.numberClicks;
                    if (updatedDeviceId != null && number != null && !number.equals(MasterStore.lastNumberClicks.get())) {
                        MasterStore.lastNumberClicks.set(number);
                        Intent intent = new Intent("com.renrilin.advantage.lightStateUpdate");
                        intent.putExtra("roomId", updatedDeviceId);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }

                }


                // Checked before updateScene runs, because after the merge the master would
                // already hold the sunset scene and a first arrival could not be told apart.
                boolean sunsetUpdated = false;
                if (airSystem != null && instance.lightStores.lightScenes.getMasterScene(SceneIds.SCENE_MY_SUNSET.id) == null) {
                    if (airSystem.myLights.scenes.get(SceneIds.SCENE_MY_SUNSET.id) != null) {
                        sunsetUpdated = true;
                    }
                }

                // Scenes and then alarms are merged after the root light levels. These calls also
                // run when airSystem is null.
                instance.lightStores.lightScenes.updateScene(context, airSystem);

                instance.lightStores.lightAlarms.updateAlarm(context, airSystem);

                if (airSystem != null) {
                    String sunsetTime = airSystem.myLights.system.sunsetTime;
                    // Any non-null sunset time that differs from the last one broadcast counts as
                    // an update, including the first one received.
                    if (sunsetTime != null && !sunsetTime.equals(lastSunsetTime)) {
                        Log.d(TAG, "DB sunset broadcast:" + sunsetTime);
                        lastSunsetTime = sunsetTime;
                        sunsetUpdated = true;
                    }
                }
                // Only one sunset broadcast is sent, even when both the new-scene check and the
                // time check set the flag.
                if (sunsetUpdated) {
                    Intent intent = new Intent("com.renrilin.advantage.lightSunsetTimeUpdate");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }


                // update the master data, updating log at the same time
                if (instance.masterData.update(airSystem, logs) || forceUpdate.get()) {
                    // masterData.update is the left operand, so the merge always runs. The flag is
                    // cleared so that a forced pass happens only once. If the pass is forced while
                    // nothing changed, the log may be empty and only broadcastSent is set.
                    forceUpdate.set(false);
                    // work through received changes and generate broadcasts
                    for (ChangeLog.BroadcastInfo b : logs.broadcastInfos) {
                        // The intent action comes from the log entry. The extras are added only
                        // where the entry has the matching field.
                        Intent broadcastIntent = new Intent(b.broadcastString);
                        if (b.airconKey != null) {
                            broadcastIntent.putExtra("airconKey", b.airconKey);
                        }
                        // zoneNumber is added only when both the aircon and the zone are already
                        // in the merged master data. The zone's own number is sent, not the map
                        // key zoneId.
                        if (b.zoneId != null && b.airconKey != null) {
                            AirconData aircon = instance.masterData.aircons.get(b.airconKey);
                            if (aircon != null) {
                                ZoneData thisZone = aircon.zones.get(b.zoneId);
                                if (thisZone != null) {
                                    if (thisZone.number != null) {
                                        broadcastIntent.putExtra("zoneNumber", thisZone.number);
                                    }
                                }
                            }
                        }
                        // Snapshot entries also keep snapshotIds in step with the master and tell
                        // the listener where the row sits in the sorted list.
                        if (b.snapshotId != null) {
                            broadcastIntent.putExtra("snapshotId", b.snapshotId);

                            // see if we have a snapshot with this name already
                            if (instance.snapshotIds.contains(b.snapshotId)) {
                                // we have, just notify listener that the models changed at this index
                                int index = instance.snapshotIds.indexOf(b.snapshotId);
                                // An id that is already known keeps its place, so only a change at
                                // its current index is reported.
                                if (snapshotListener != null) {
                                    snapshotListener.onSnapshotShifted(b.snapshotId, index);
                                }
                            } else {

                                // add to the list of known ids, put it at the end,
                                // sort and determine its final position afterwards.
                                int lastIndex = instance.snapshotIds.size();
                                // The id is appended and then the whole list is re-sorted, so its
                                // final index is known only after the sort.
                                instance.snapshotIds.add(lastIndex, b.snapshotId);
                                Collections.sort(instance.snapshotIds, new SnapshotIdComparator());

                                // find out where this new snapshot ended up
                                int index = instance.snapshotIds.indexOf(b.snapshotId);

                                if (snapshotListener != null) {
                                    // Below the limit, one row is reported as inserted. At or
                                    // above it, every position from the new index to the end is
                                    // reported as shifted. For example, with 6 ids after insertion
                                    // and the new one at index 2, positions 2 through 5 are
                                    // reported.
                                    if (instance.snapshotIds.size() < Program.MAX_NO_SNAPSHOTS) {
                                        // notify listener adapter a model was added at this index
                                        snapshotListener.onSnapshotInserted(b.snapshotId, index, 1);
                                    } else {
                                        // list is full, notify listener adapter that the models
                                        // from this index onwards changed
                                        for (int i = index; i < instance.snapshotIds.size(); i++) {
                                            snapshotListener.onSnapshotShifted(b.snapshotId, i);
                                        }
                                    }
                                }
                            }
                        }
                        // Sent for every log entry, after any snapshot bookkeeping for that entry.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                    }
                    broadcastSent = true;
                }
                // Reads noOfAircons after masterData.update, so the extra carries the new count.
                if (broadcastConnections) {
                    Intent broadcastIntent = new Intent("com.renrilin.advantage.numberOfAirconsUpdate");
                    broadcastIntent.putExtra("noOfAircons", masterData.system.noOfAircons);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                }
                // remove any snapshots from master that are not in airSystem
                if (airSystem != null) {
                    // Ids present in snapshotIds but missing from the incoming snapshots are
                    // removed from the list only. deleteDBData is false, so their Program objects
                    // stay in masterData.snapshots. deleteSnapshot takes the class lock again,
                    // which is allowed because the lock is re-entrant.
                    ArrayList<String> missing = new ArrayList<>(instance.snapshotIds);
                    missing.removeAll(airSystem.snapshots.keySet());
                    for (String snapshotId : missing) {
                        deleteSnapshot(snapshotId, false);
                    }
                }
            }
        }
    }

    /**
     * Writes masterData directly, without the lock and without queueing anything in pendingData.
     * Only views are told to redraw.
     */
    public void setLogoAndDealerPhone(Context context, String logo, String number) {
        instance.masterData.system.logoPIN = logo;
        instance.masterData.system.dealerPhoneNumber = number;
        broadcastSystemDataUpdate(context);
    }

    /**
     * Returns the stored key only while it still maps to an aircon, so callers never get a key to
     * a removed unit.
     */
    public String getCurrentAirconKey() {
        if (instance.getAircon(instance.currentAirconKey) != null) {
            return instance.currentAirconKey;
        }
        return null;
    }

    /**
     * Choosing a valid key moves both the current key and the default key. Choosing an unknown or
     * null key clears only the current key.
     */
    public void setCurrentAirconKey(String airconKey) {
        synchronized (MasterStore.class) {
            if (instance.getAircon(airconKey) != null) {
                instance.currentAirconKey = airconKey;
                instance.defaultAirconKey = airconKey;
            } else {
                instance.currentAirconKey = null;
            }
        }
    }

    /**
     * Validated the same way as the current key, so it becomes null if that aircon disappears.
     */
    public String getDefaultAirconKey() {
        if (instance.getAircon(instance.defaultAirconKey) != null) {
            return instance.defaultAirconKey;
        }
        return null;
    }

    /**
     * Queues the whole given object under the current aircon key, to be merged with other pending
     * changes. Nothing happens when no current aircon exists.
     */
    public void sendAircon(Context context, AirconData aircon) {
        String airconKey = instance.getCurrentAirconKey();
        if (airconKey != null) {
            instance.storeAircon(context, airconKey, aircon);
        }
    }

    /**
     * Queues the full master system info for sending. storeSystem merges it into the pending
     * system.
     */
    public void sendSystem(Context context) {
        instance.storeSystem(context, instance.masterData.system);
    }

    /*
     * These are the individual methods used by GUI to perform local updates.
     * Updates change the master data and send the changes to pending for network.
     */

    // pending data should always be empty if nothing to send
    // only store what is changed by user, not things changed from network
    public void setAirconPower(Context context, String airconKey, boolean power) {
        // A null key falls back to the current aircon. If there is none, or the key is unknown,
        // the call does nothing.
        if (airconKey == null) {airconKey = instance.getCurrentAirconKey();}
        if (airconKey != null) {
            synchronized (MasterStore.class) {
                AirconData aircon = instance.getAircon(airconKey);
                if (aircon != null) {
                    // A fresh AirconData carries only the field changed here, so its JSON contains
                    // just that value. The chained assignment writes the same value to the master
                    // and to the pending copy.
                    AirconData pendingAircon = new AirconData();
                    if (power) {
                        aircon.info.state = pendingAircon.info.state = ToggleState.on;
                    } else {
                        aircon.info.state = pendingAircon.info.state = ToggleState.off;
                    }
                    storeAircon(context, airconKey, pendingAircon);
                }
            }
        }
    }

    public void setFreshAirStatus(Context context, String airconKey, AirconData.FreshAirState status) {
        if (airconKey == null) {airconKey = instance.getCurrentAirconKey();}
        if (airconKey != null) {
            synchronized (MasterStore.class) {
                AirconData aircon = instance.getAircon(airconKey);
                if (aircon != null) {
                    AirconData newAircon = new AirconData();
                    // Follows the same pattern as setAirconPower: the master updates at once and
                    // the partial copy is queued under the same key.
                    aircon.info.freshAirStatus = newAircon.info.freshAirStatus = status;
                    storeAircon(context, airconKey, newAircon);
                }
            }
        }
    }

    /**
     * Merges a partial aircon into pendingData under airconKey. The first change for a key stores
     * the passed object itself. Later changes merge its info and then each of its zones into that
     * first object, so one send carries every change made since the last send.
     */
    private void storeAircon(Context context, String airconKey, AirconData airconData) {
        synchronized (MasterStore.class) {
            AirconData pendingAircon = instance.pendingData.aircons.get(airconKey);
            if (pendingAircon != null) {

                // a dummy UID is needed for the merge
                airconData.info.uid = "dummy";
                pendingAircon.info.update(airconData.info, null);
                // Reset after the merge. Gson skips null fields by default, so uid is left out of
                // the setAircon JSON.
                pendingAircon.info.uid = null;

                for (ZoneData zone : airconData.zones.values()) {
                    // Zones are matched by the key built from zone.number. A zone not yet pending
                    // is stored by reference.
                    ZoneData pendingZone = pendingAircon.zones.get(ZoneData.getZoneKey(zone.number));
                    if (pendingZone != null) {
                        pendingZone.update(zone, null);
                    } else {
                        pendingAircon.zones.put(ZoneData.getZoneKey(zone.number), zone);
                    }
                }
            } else {
                instance.pendingData.aircons.put(airconKey, airconData);
            }
            // Every queued change restarts both timers, so sending waits for one second with no
            // further changes.
            scheduleSave(context);
        }
    }

    private void scheduleSave(Context context) {
        // If no main activity is returned, nothing is scheduled, delayingUpdate is left as it was,
        // and the pending data waits for a later change.
        ActivityMain main = ActivityMain.requireActivityMain();
        if ( main != null) {
            // replace any send that is still waiting
            if (sendDataRunnable != null) {
                // Works as a debounce. Changes at 0 s, 0.5 s and 0.8 s produce a single send at
                // 1.8 s, because each call removes the previous post.
                main.mainHandler.removeCallbacks(sendDataRunnable);
            }
            sendDataRunnable = new SendDataRunnable(context, instance);
            main.mainHandler.postDelayed(sendDataRunnable, 1000);
            Log.d(TAG, "DBG update masterstore scheduling runnable delay");

            if (delayUpdateRunnable != null) {
                main.mainHandler.removeCallbacks(delayUpdateRunnable);
            }
            // Updates arriving within 12 s of the last change are held rather than applied. For
            // example, a change at 0 s is sent at 1 s, and a device update received at 3 s is held
            // until 12 s.
            delayingUpdate.set(true);
            delayUpdateRunnable = new DelayUpdateRunnable(context);
            main.mainHandler.postDelayed(delayUpdateRunnable, 12 * 1000);
        }
    }

    private void storeSystem(Context context, SystemInfo systemInfo) {
        synchronized(MasterStore.class) {
            // Merges the given system info into the pending system object, which SendDataRunnable
            // later serialises and clears.
            instance.pendingData.system.update(systemInfo);
            scheduleSave(context);
        }
    }


    private void storeSnapshot(Context context, Program snapshot) {
        synchronized (MasterStore.class) {
            // Pending snapshots are keyed by snapshotId. The first one is stored by reference and
            // later ones are merged into it.
            Program pendingSnapshot = instance.pendingData.snapshots.get(snapshot.snapshotId);
            if (pendingSnapshot != null) {
                pendingSnapshot.update(snapshot, null);
            } else {
                instance.pendingData.snapshots.put(snapshot.snapshotId, snapshot);
            }
            scheduleSave(context);
        }
    }


    /**
     * Updates or adds a snapshot in the master data and queues it for sending.
     */
    public void updateSnapshot(Context context, Program snapshot) {
        // A null snapshot is ignored. Otherwise the master is updated or extended before the same
        // snapshot is queued for upload.
        if (snapshot != null) {

            synchronized (MasterStore.class) {
                // see if we have seen this new snapshot before, if so just update
                Program masterSnapshot = instance.masterData.snapshots.get(snapshot.snapshotId);
                // A snapshot not yet in masterData goes through addSnapshot, which stores a
                // separate copy and places its id in sorted order.
                if (masterSnapshot == null) {
                    // this is the first time we have seen this one, add to master
                    addSnapshot(snapshot, instance.snapshotIds.size());
                } else {
                    // just update the existing one
                    masterSnapshot.update(snapshot, null);
                    // The id can be missing from snapshotIds even though masterData has the
                    // snapshot, for example after deleteSnapshot with deleteDBData false. The
                    // index check skips the notification in that case.
                    int index = instance.snapshotIds.indexOf(snapshot.snapshotId);

                    // notify the listener
                    if (instance.snapshotListener != null && index >= 0) {
                        instance.snapshotListener.onSnapshotShifted(snapshot.snapshotId, index);
                    }
                }
                // queue for upload
                storeSnapshot(context, snapshot);
            }
        }
    }



    public void setAirconMode(Context context, String airconKey, AcMode mode) {
        if (airconKey == null) {airconKey = instance.getCurrentAirconKey();}
        if (airconKey != null) {
            synchronized (MasterStore.class) {
                AirconData aircon = instance.getAircon(airconKey);
                if (aircon != null) {
                    AirconData pendingAircon = new AirconData();
                    // The mode is written to the master and to the partial copy, then queued for
                    // the debounced send.
                    aircon.info.mode = pendingAircon.info.mode = mode;
                    storeAircon(context, airconKey, pendingAircon);
                }
            }
        }
    }

    public void setFanSpeed(Context context, String airconKey, FanSpeed speed) {
        if (airconKey == null) {airconKey = instance.getCurrentAirconKey();}
        if (airconKey != null) {
            synchronized (MasterStore.class) {
                AirconData aircon = instance.getAircon(airconKey);
                if (aircon != null) {
                    AirconData pendingAircon = new AirconData();
                    // Same pattern for fan speed. A null airconKey means the current aircon.
                    aircon.info.fan = pendingAircon.info.fan = speed;
                    storeAircon(context, airconKey, pendingAircon);
                }
            }
        }
    }

    public void setSetTemp(Context context, String airconKey, Integer tempSetPoint) {
        if (airconKey == null) {airconKey = instance.getCurrentAirconKey();}
        if (airconKey != null) {
            synchronized (MasterStore.class) {
                AirconData aircon = instance.getAircon(airconKey);
                if (aircon != null) {
                    AirconData pendingAircon = new AirconData();
                    // Converted from Integer to float for the set point. tempSetPoint must not be
                    // null, because floatValue is called on it.
                    aircon.info.setTemp = pendingAircon.info.setTemp = tempSetPoint.floatValue();
                    storeAircon(context, airconKey, pendingAircon);
                }
            }
        }
    }

    public void setAirconName(Context context, String airconKey, String name) {
        if (airconKey == null) {airconKey = instance.getCurrentAirconKey();}
        if (airconKey != null) {
            synchronized (MasterStore.class) {
                AirconData aircon = instance.getAircon(airconKey);
                if (aircon != null) {
                    AirconData pendingAircon = new AirconData();
                    // The name goes into the aircon info of both the master and the partial copy.
                    aircon.info.name = pendingAircon.info.name = name;
                    storeAircon(context, airconKey, pendingAircon);
                }
            }
        }
    }

    public void setSystemName(Context context, String name) {
        synchronized (MasterStore.class) {
            // Changed only in the master, under the lock. Nothing is queued for sending; the
            // broadcast only redraws views.
            instance.masterData.system.name = name;
        }
        broadcastSystemDataUpdate(context);
    }

    public void setMyZone(Context context, String airconKey, Integer zoneId) {
        if (airconKey == null) {airconKey = instance.getCurrentAirconKey();}
        if (airconKey != null) {
            synchronized (MasterStore.class) {
                AirconData aircon = instance.getAircon(airconKey);
                if (aircon != null) {
                    AirconData pendingAircon = new AirconData();
                    // The zone id is stored on the aircon info and queued like the other aircon
                    // fields.
                    aircon.info.myZone = pendingAircon.info.myZone = zoneId;
                    storeAircon(context, airconKey, pendingAircon);
                }
            }
        }
    }

    public void setZoneState(Context context, Integer zoneId, DamperState tempState) {
        String airconKey;
        // Always acts on the current aircon. getZone also reads from the current aircon, so both
        // lookups refer to the same unit.
        if ((airconKey = instance.getCurrentAirconKey()) != null) {
            synchronized (MasterStore.class) {
                AirconData aircon = instance.getAircon(airconKey);
                ZoneData zone = instance.getZone(zoneId);
                if (zone != null && aircon != null) {
                    // The pending zone is created from zoneId, so it carries only the zone number
                    // and the changed state.
                    ZoneData pendingZone = new ZoneData(zoneId);
                    pendingZone.state = zone.state = tempState;
                    storeZone(context, airconKey, pendingZone);
                }
            }
        }
    }

    private void storeZone(Context context, String airconKey, ZoneData pendingZone) {
        // Wraps the single zone in an otherwise empty AirconData. The empty info is later stripped
        // from the outgoing JSON.
        AirconData pendingAircon = new AirconData();
        pendingAircon.zones.put(pendingZone.getZoneKey(), pendingZone);
        storeAircon(context, airconKey, pendingAircon);
    }

    public void setZoneMotionConfig(Context context, Integer zoneId, Integer motionConfig) {
        String airconKey;
        if ((airconKey = instance.getCurrentAirconKey()) != null) {
            synchronized (MasterStore.class) {
                AirconData aircon = instance.getAircon(airconKey);
                ZoneData zone = instance.getZone(zoneId);
                if (zone != null && aircon != null) {
                    ZoneData pendingZone = new ZoneData(zoneId);
                    pendingZone.motionConfig = zone.motionConfig = motionConfig;
                    // Only motionConfig is queued. The local motion value is derived from it: a
                    // config of 2 sets motion to 20, and any other value is copied, so 1 gives 1.
                    // motionConfig must not be null.
                    if (motionConfig.equals(2)) {
                        zone.motion = 20;
                    } else {
                        zone.motion = motionConfig;
                    }
                    storeZone(context, airconKey, pendingZone);
                }
            }
        }
    }

    public void setZoneName(Context context, Integer zoneId, String name) {
        String airconKey;
        if ((airconKey = instance.getCurrentAirconKey()) != null) {
            synchronized (MasterStore.class) {
                AirconData aircon = instance.getAircon(airconKey);
                ZoneData zone = instance.getZone(zoneId);
                if (zone != null && aircon != null) {
                    ZoneData pendingZone = new ZoneData(zoneId);
                    // The zone name is written to master and pending, then sent as a zone-only
                    // aircon update.
                    pendingZone.name = zone.name = name;
                    storeZone(context, airconKey, pendingZone);
                }
            }
        }
    }

    public void setZoneSetTemp(Context context, Integer zoneId, Float setTemp) {
        String airconKey;
        if ((airconKey = instance.getCurrentAirconKey()) != null) {
            synchronized (MasterStore.class) {
                AirconData aircon = instance.getAircon(airconKey);
                ZoneData zone = instance.getZone(zoneId);
                if (zone != null && aircon != null) {
                    ZoneData pendingZone = new ZoneData(zoneId);
                    // A null setTemp is stored as is in both copies.
                    pendingZone.setTemp = zone.setTemp = setTemp;
                    storeZone(context, airconKey, pendingZone);
                }
            }
        }
    }

    public void setZoneValue(Context context, String airconKey, Integer zoneId, Integer value) {
        // The change is queued under airconKey, but getZone always looks the zone up in the
        // current aircon.
        if (airconKey == null) {airconKey = instance.getCurrentAirconKey();}
        if (airconKey != null) {
            synchronized (MasterStore.class) {
                AirconData aircon = instance.getAircon(airconKey);
                ZoneData zone = instance.getZone(zoneId);
                if (zone != null && aircon != null) {
                    ZoneData pendingZone = new ZoneData(zoneId);
                    pendingZone.value = zone.value = value;
                    storeZone(context, airconKey, pendingZone);
                }
            }
        }
    }

    public void setCountdownTimers(Context context, String airconKey, Integer onTimer, Integer offTimer) {
        if (airconKey == null) {airconKey = instance.getCurrentAirconKey();}
        if (airconKey != null) {
            synchronized (MasterStore.class) {
                AirconData aircon = instance.getAircon(airconKey);
                if (aircon != null) {
                    AirconData pendingAircon = new AirconData();
                    // Both timers are set together, so a single message carries the on and off
                    // countdowns.
                    aircon.info.countDownToOn = pendingAircon.info.countDownToOn = onTimer;
                    aircon.info.countDownToOff = pendingAircon.info.countDownToOff = offTimer;
                    storeAircon(context, airconKey, pendingAircon);
                }
            }
        }
    }

    public MyAirType getMyAirType() {
        synchronized (MasterStore.class) {
            // For example, no aircons gives NOT_DETECTED, one gives SINGLE_MYAIR, and two or more
            // give MYAIR_PLUS.
            switch (instance.masterData.aircons.size()) {
                case 0: return MyAirType.NOT_DETECTED;
                case 1: return MyAirType.SINGLE_MYAIR;
                default:return MyAirType.MYAIR_PLUS;
            }
        }
    }


    public Program getSnapshot(int position) {
        Program snapshot = null;
        synchronized (MasterStore.class) {
            try {
                // Position indexes the sorted id list. An out-of-range position, or an id with no
                // stored Program, gives null.
                String id = instance.snapshotIds.get(position);
                snapshot = instance.masterData.snapshots.get(id);
            } catch (IndexOutOfBoundsException e) {
                // no snapshot at this position
            }
        }
        return snapshot;
    }

    public void deleteSnapshot(String id, boolean deleteDBData) {
        synchronized (MasterStore.class) {
            Log.d(TAG, "DBG DB Deleting snapshot " + id);
            // The index is read before the id is removed, so the listener gets the position the
            // row had.
            int index = instance.snapshotIds.indexOf(id);
            // With false, the Program stays in masterData.snapshots and only the list entry goes.
            // applyMasterData uses this form when it drops ids that a received update no longer
            // contains.
            if (deleteDBData) {
                instance.masterData.snapshots.remove(id);
            }
            instance.snapshotIds.remove(id);
            if (instance.snapshotListener != null) {
                // A position below the limit is reported as a removed row. A position at or above
                // it is reported as a shift.
                if (index < Program.MAX_NO_SNAPSHOTS) {
                    instance.snapshotListener.onSnapshotRemoved(id, index, 1);
                } else {
                    instance.snapshotListener.onSnapshotShifted(id, index);
                }
            }
        }
    }

    /**
     * The index argument only sets where the id is appended before sorting. The final position
     * comes from the sort.
     */
    private void addSnapshot(Program value, int index) {
        Log.d(TAG, "DBG DB Adding new snapshot " + value.snapshotId);
        // store a copy of the snapshot in the master
        Program snapshot = new Program(value.name, value.enabled, value.snapshotId, value.activeDays,
                value.startTime, value.stopTime, value.runNow, value.summary);
        int position;
        synchronized (MasterStore.class) {

            // be sure to sort list
            instance.snapshotIds.add(index, value.snapshotId);
            Collections.sort(instance.snapshotIds, new SnapshotIdComparator());

            instance.masterData.snapshots.put(value.snapshotId, snapshot);

            position = instance.snapshotIds.indexOf(value.snapshotId);
        }
        // The listener is called after the lock is released. The insert-or-shift choice follows
        // the same limit rule as in applyMasterData.
        if (instance.snapshotListener != null) {
            if (instance.snapshotIds.size() < Program.MAX_NO_SNAPSHOTS) {
                instance.snapshotListener.onSnapshotInserted(value.snapshotId, position, 1);
            } else {
                for (int i = position; i < instance.snapshotIds.size(); i++) {
                    instance.snapshotListener.onSnapshotShifted(value.snapshotId, i);
                }
            }
        }
    }




    /**
     * Every position is an index into snapshotIds after sorting. Range is the number of rows
     * affected.
     */
    public interface SnapshotListener {
        void onSnapshotShifted(String id, int newPosition);
        void onSnapshotRemoved(String id, int position, int range);
        void onSnapshotInserted(String id, int position, int range);
    }

    public void setSnapshotListener(SnapshotListener listener) {
        instance.snapshotListener = listener;
    }

    /**
     * Looks up zones only in the current aircon, using the key built from the number. It returns
     * null when there is no current aircon or no such zone.
     */
    public ZoneData getZone(int zoneNumber) {
        ZoneData zone = null;
        AirconData aircon = instance.getCurrentAircon();
        if (aircon != null) {
            zone = aircon.zones.get(ZoneData.getZoneKey(zoneNumber));
            if (zone != null) {
                return zone;
            }
        }
        return zone;
    }

    /**
     * Holds the context and store weakly, so a waiting post does not keep them alive. The run does
     * nothing if either has been collected.
     */
    private static class SendDataRunnable implements Runnable {

        final WeakReference<Context> contextRef;
        final WeakReference<MasterStore> masterStoreRef;

        private SendDataRunnable(Context context, MasterStore master) {
            this.contextRef = new WeakReference<>(context);
            this.masterStoreRef = new WeakReference<>(master);
        }

        @Override
        public void run() {
            final Context context = contextRef.get();
            final MasterStore master = masterStoreRef.get();

            if (context != null && master != null) {
                final FirebaseComms comms = FirebaseComms.getInstance();
                synchronized(MasterStore.class) {
                    // send off messages in pending aircons and clear
                    for (Map.Entry<String, AirconData> entry : master.pendingData.aircons.entrySet()) {
                        Map<String, AirconData> data = new LinkedHashMap<>();
                        data.put(entry.getKey(), entry.getValue());
                        String dataString = master.gson.toJson(data);
                        // Strips empty sections so only changed parts are sent. For example,
                        // {"k":{"info":{...},"zones":{}}} becomes {"k":{"info":{...}}}, and a
                        // zone-only change loses its empty "info":{}.
                        if (dataString.contains(",\"zones\":{}")) {
                            dataString = dataString.replace(",\"zones\":{}", "");
                        }
                        if (dataString.contains("\"info\":{},")) {
                            dataString = dataString.replace("\"info\":{},", "");
                        }

                        String paramString = "json=" + dataString;
                        Log.d(TAG, "DBG Sending setAircon," + paramString);
                        Messages.sendMessage(context, "setAircon", paramString);
                        // A copy of each message is logged remotely only on a service device, and
                        // only when FirebaseComms is available.
                        if (comms != null && HardwareDetector.isAaServiceDevice(context)) {
                            comms.logRemoteMessage("setAircon" + dataString, "T");
                        }
                    }

                    // Cleared after the loop instead of during it, because removing entries while
                    // iterating the entry set would break the iteration.
                    master.pendingData.aircons.clear();

                    for (Program snapshot : master.pendingData.snapshots.values()) {
                        // Each pending snapshot is sent separately as setAirconSnapShot.
                        String dataString = snapshot.generateJSONStringWithExclusion();
                        String paramString = "json=" + dataString;
                        Log.d(TAG, "DBG DB Sending setAirconSnapShot");
                        Messages.sendMessage(context, "setAirconSnapShot", paramString);
                        if (comms != null && HardwareDetector.isAaServiceDevice(context)) {
                            comms.logRemoteMessage("setAirconSnapShot" + dataString, "T");
                        }
                    }

                    master.pendingData.snapshots.clear();

                    // send off changes to system
                    // sanitise system data unless running on the service device
                    if (!HardwareDetector.isAaServiceDevice(context)) {
                        // Sanitising is skipped on the service device. allTspErrorCodes is always
                        // dropped before serialising.
                        master.pendingData.system.sanitiseData();
                    }
                    master.pendingData.system.allTspErrorCodes = null;

                    String dataString = master.pendingData.system.generateJSONString();
                    // A JSON string of two characters or fewer, such as {}, means no system field
                    // was changed, so no setMySystem message is sent.
                    if (dataString.length() > 2) { // not empty data
                        String paramString = "json=" + dataString;
                        Log.d(TAG, "DBG Sending setMySystem," + paramString);

                        Messages.sendMessage(context, "setMySystem", paramString);
                        if (comms != null && HardwareDetector.isAaServiceDevice(context)) {
                            comms.logRemoteMessage("setMySystem" + dataString, "T");
                        }
                    }

                    // Clearing keeps pendingData.system empty between sends, just as the
                    // constructor leaves it.
                    master.pendingData.system.clear();
                }
            }
        }
    }

    /**
     * Ends the delay window that scheduleSave opened and may replay the held update.
     */
    private static class DelayUpdateRunnable  implements Runnable {
        final WeakReference<Context> contextRef;

        private DelayUpdateRunnable(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void run() {
            final Context context = contextRef.get();

            synchronized (MasterStore.class) {
                // Called inside the class lock, as getInstance requires.
                final MasterStore master = getInstance();
                if (context != null && master != null) {
                    Log.d(TAG,"DBG RunnableUpdateGUI delayUpdate disabled");
                    // Cleared on both branches, so a lost context cannot leave updates held
                    // forever.
                    delayingUpdate.set(false);
                    // The held update is replayed only on a service device or when guiState is 5.
                    // In any other state it stays in delayedUpdate.
                    if (HardwareDetector.isAaServiceDevice(context) || guiState.get() == 5) {
                        // apply any update that was delayed
                        if (master.delayedUpdate != null) {
                            // Passed with cloudConnected false, because the Firebase forward
                            // already happened when the update first arrived. delayingUpdate is
                            // false by now, so the update is merged rather than held again.
                            master.applyMasterData(context, master.delayedUpdate, false);
                            master.delayedUpdate = null;
                        }
                    }
                } else {
                    Log.d(TAG,"DBG RunnableUpdateGUI weak ref null abandoning...");
                    delayingUpdate.set(false);
                }
            }
        }
    }
}
