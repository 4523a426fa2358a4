/*
 * Holds one parsed system document and merges newer ones into it. update works through the system
 * info, the address, each aircon (through updateAircon, which handles its info and zones), the
 * snapshots and the lights. It merges into the objects already held and adds only what is new, so
 * nothing is dropped. Each changed part queues a broadcast in the ChangeLog, and the caller sends
 * those broadcasts after the merge. clear empties the document in place, and
 * generateJSONStringForExport writes it with the Gson instance of AirconData.
 */
package com.renrilin.advantage.data;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A whole system document, as getSystemData returns it. Every part is non-null, also after
 * parsing JSON that lacks it.
 */
public class AirSystem {
    @SerializedName("system") public SystemInfo system = new SystemInfo();
    /**
     * A TreeMap keeps the aircon keys sorted, so loops and JSON follow key order, for example
     * "ac1" before "ac2".
     */
    @SerializedName("aircons") public TreeMap<String, AirconData> aircons = new TreeMap<>();
    /**
     * A HashMap gives snapshots no fixed order in loops or JSON.
     */
    @SerializedName("snapshots") public HashMap<String, Program> snapshots = new HashMap<>();
    @SerializedName("myLights") public MyLights myLights = new MyLights();
    /** the address the system answers on */
    @SerializedName("wifiIpAddress") public String wifiIpAddress;

    /**
     * Merges newData in: null leaves a value as it is, and aircons, zones and snapshots that
     * newData lacks are kept. changeLog gets the broadcasts for what changed: systemDataUpdate for
     * the system and each aircon's info, zoneDataUpdate for each zone, scheduleDataUpdate for
     * each snapshot. Returns true if anything changed.
     */
    public boolean update(AirSystem newData, ChangeLog changeLog) {
        if (newData == null) {
            return false;
        }
        // A throwaway log when the caller passes none, so the calls below need no null checks; its
        // broadcasts are then simply dropped.
        ChangeLog log = changeLog != null ? changeLog : new ChangeLog();
        boolean changed = false;
        // The systemDataUpdate broadcast with no aircon key stands for the system as a whole.
        if (newData.system != null && system.update(newData.system)) {
            log.addBroadcast("com.renrilin.advantage.systemDataUpdate", null, null, null);
            changed = true;
        }
        // A new address only counts toward the result; no broadcast is queued for it.
        if (newData.wifiIpAddress != null && !newData.wifiIpAddress.equals(wifiIpAddress)) {
            wifiIpAddress = newData.wifiIpAddress;
            changed = true;
        }
        if (newData.aircons != null) {
            for (Map.Entry<String, AirconData> entry : newData.aircons.entrySet()) {
                // updateAircon is called before the ||, so every aircon is merged; with changed
                // first, the aircons after the first change would be skipped.
                changed = updateAircon(entry.getKey(), entry.getValue(), log) || changed;
            }
        }
        if (newData.snapshots != null) {
            for (Map.Entry<String, Program> entry : newData.snapshots.entrySet()) {
                Program snapshot = snapshots.get(entry.getKey());
                // A new snapshot is stored as the very object from newData, not a copy.
                if (snapshot == null) {
                    snapshots.put(entry.getKey(), entry.getValue());
                } else if (!snapshot.update(entry.getValue(), log)) {
                    continue;
                }
                log.addBroadcast("com.renrilin.advantage.scheduleDataUpdate", null, null, entry.getKey());
                changed = true;
            }
        }
        if (newData.myLights != null) {
            // A lights change counts toward the result but queues no broadcast here.
            changed = myLights.update(newData.myLights) || changed;
        }
        return changed;
    }

    /**
     * An unknown key stores the whole aircon and announces it. A known one merges its info and
     * then each zone, and zones that newAircon lacks are kept.
     */
    private boolean updateAircon(String airconKey, AirconData newAircon, ChangeLog log) {
        AirconData aircon = aircons.get(airconKey);
        if (aircon == null) {
            aircons.put(airconKey, newAircon);
            log.addBroadcast("com.renrilin.advantage.systemDataUpdate", airconKey, null, null);
            return true;
        }
        boolean changed = false;
        // Info.update returns false when the new info has no uid, so such an info leaves this
        // aircon's info untouched.
        if (newAircon.info != null && aircon.info.update(newAircon.info, log)) {
            log.addBroadcast("com.renrilin.advantage.systemDataUpdate", airconKey, null, null);
            changed = true;
        }
        if (newAircon.zones != null) {
            for (Map.Entry<String, ZoneData> entry : newAircon.zones.entrySet()) {
                ZoneData zone = aircon.zones.get(entry.getKey());
                if (zone == null) {
                    aircon.zones.put(entry.getKey(), entry.getValue());
                } else if (!zone.update(entry.getValue(), log)) {
                    continue;
                }
                // Carries both the aircon key and the zone id, so only that zone's listeners need
                // to react.
                log.addBroadcast("com.renrilin.advantage.zoneDataUpdate", airconKey, entry.getKey(), null);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Empties the system in place.
     */
    public void clear() {
        system.clear();
        aircons.clear();
        snapshots.clear();
        // myLights gets a new object instead of being cleared, so code still holding the old
        // MyLights keeps seeing the old data.
        myLights = new MyLights();
        wifiIpAddress = null;
    }

    /**
     * The whole system as JSON for a report, without the fields that stay in the app.
     */
    public String generateJSONStringForExport() {
        // This Gson leaves out null fields and every field marked @FieldFlags(readable = false),
        // such as the cached MyZone name in Info.
        return AirconData.gsonForSendingExternally.toJson(this);
    }
}
