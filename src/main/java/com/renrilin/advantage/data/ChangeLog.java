/*
 * Records what a merge changed and which broadcasts it owes. merge copies the non-null public
 * fields of one object into another by reflection and logs each new value by field name.
 * addBroadcast queues each broadcast once, keyed by action, aircon, zone and snapshot, so the
 * caller can send them all after the merge.
 */
package com.renrilin.advantage.data;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Collects what a merge changed: the changed values by key, and the broadcasts that MasterStore
 * sends once the merge into the master data is done.
 */
public class ChangeLog {
    private static final Gson gson = new Gson();

    /**
     * Keys keep the order of their first change; a second add for the same key replaces the value
     * but keeps that position.
     */
    public final LinkedHashMap<String, Object> changes = new LinkedHashMap<>();
    public final ArrayList<BroadcastInfo> broadcastInfos = new ArrayList<>();

    public static class BroadcastInfo {
        public String broadcastString;
        public String airconKey;
        public String zoneId;
        public String snapshotId;

        BroadcastInfo(String broadcastString, String airconKey, String zoneId, String snapshotId) {
            this.broadcastString = broadcastString;
            this.airconKey = airconKey;
            this.zoneId = zoneId;
            this.snapshotId = snapshotId;
        }
    }

    public void add(String key, Object value) {
        changes.put(key, value);
    }

    /**
     * A whole collection was replaced by the given one.
     */
    public void addSetValue(String key, Object value) {
        // Records exactly as add does; the separate name only marks the value as a whole
        // collection.
        changes.put(key, value);
    }

    /**
     * Queues one broadcast; the same broadcast is queued only once per merge.
     */
    void addBroadcast(String action, String airconKey, String zoneId, String snapshotId) {
        // Two queued broadcasts count as the same only when all four parts match; nulls match
        // nulls.
        for (BroadcastInfo b : broadcastInfos) {
            if (b.broadcastString.equals(action) && Objects.equals(b.airconKey, airconKey)
                    && Objects.equals(b.zoneId, zoneId) && Objects.equals(b.snapshotId, snapshotId)) {
                return;
            }
        }
        broadcastInfos.add(new BroadcastInfo(action, airconKey, zoneId, snapshotId));
    }

    /**
     * Copies every non-null field of from into target, the rule of the Gson data objects: null,
     * or an empty collection, means "leave as is". Collections count as changed when their JSON
     * differs. Returns true if any field took a new value; changeLog may be null.
     */
    static boolean merge(Object target, Object from, ChangeLog changeLog) {
        boolean dataChanged = false;
        // getFields returns public fields only, inherited ones included, so private fields are
        // never merged.
        for (Field field : target.getClass().getFields()) {
            // Static fields, such as shared constants, and transient fields are left alone.
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) {
                continue;
            }
            try {
                Object newValue = field.get(from);
                Object oldValue = field.get(target);
                // An empty map or collection counts as absent, so a merge can never empty a
                // collection that already has entries.
                if (newValue == null || newValue instanceof Map && ((Map<?, ?>) newValue).isEmpty()
                        || newValue instanceof Collection && ((Collection<?>) newValue).isEmpty()) {
                    continue;
                }
                // Collections are compared by their JSON, so two different objects with the same
                // entries in the same order count as the same. A null old value always counts as
                // changed.
                boolean same = newValue instanceof Map || newValue instanceof Collection
                        ? oldValue != null && gson.toJson(oldValue).equals(gson.toJson(newValue))
                        : newValue.equals(oldValue);
                if (!same) {
                    // The new value is assigned by reference, so a merged collection is then
                    // shared between target and from.
                    field.set(target, newValue);
                    if (changeLog != null) {
                        changeLog.add(field.getName(), newValue);
                    }
                    dataChanged = true;
                }
            } catch (IllegalAccessException e) {
                // Fields set before the failure stay set when this is thrown.
                throw new IllegalStateException(e);
            }
        }
        return dataChanged;
    }
}
