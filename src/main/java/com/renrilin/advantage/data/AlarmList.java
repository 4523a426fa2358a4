/*
 * Keeps the phone's ordered list of light alarms in step with the system. updateAlarm rebuilds the
 * order from the received lights data. It reuses the Alarm objects already held for ids that are
 * still there, merges the new fields into them and drops the rest. addAlarm and deleteAlarm edit
 * the list locally. Every path that changes the count broadcasts numberOfLightAlarmUpdate when it
 * has a context.
 */
package com.renrilin.advantage.data;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The light alarms ("MyTime") as the phone shows them, in the system's order. A position past the
 * last alarm is the slot for a new one (getAlarmAtPosition gives null). Stored alarms are copies,
 * so the editor's alarm can be added without being shared. A change in the number of alarms is
 * broadcast as numberOfLightAlarmUpdate. Callers hold the MasterStore class lock.
 */
public class AlarmList {
    private final ArrayList<Alarm> alarms = new ArrayList<>();

    /**
     * Takes the received alarms: alarms the system no longer holds are dropped, the others merged.
     */
    public void updateAlarm(Context context, AirSystem airSystem) {
        // Only a lights part with groups holds the full set of alarms.
        if (airSystem == null || airSystem.myLights == null || airSystem.myLights.groups.isEmpty()) {
            return;
        }
        MyLights myLights = airSystem.myLights;
        int oldCount = alarms.size();
        // The held alarms are indexed by id before the list is cleared, so merged alarms keep
        // their object identity.
        HashMap<String, Alarm> current = new HashMap<>();
        for (Alarm alarm : alarms) {
            current.put(alarm.id, alarm);
        }
        ArrayList<String> order = new ArrayList<>();
        // Order follows alarmsOrder but skips ids with no alarm and repeats. For alarmsOrder [a2,
        // a9, a2] and alarms {a1, a2}, this step gives [a2].
        for (String id : myLights.alarmsOrder) {
            if (myLights.alarms.containsKey(id) && !order.contains(id)) order.add(id);
        }
        ArrayList<String> unlisted = new ArrayList<>();
        for (Map.Entry<String, Alarm> entry : myLights.alarms.entrySet()) {
            if (!order.contains(entry.getKey())) unlisted.add(entry.getKey());
        }
        // Alarms missing from alarmsOrder go last, in string order, so "a10" sorts before "a2".
        // The example above ends as [a2, a1].
        Collections.sort(unlisted);
        order.addAll(unlisted);

        // Alarms the system no longer sends are gone after this rebuild.
        alarms.clear();
        for (String id : order) {
            Alarm alarm = current.get(id);
            if (alarm == null) {
                alarm = new Alarm();
            }
            // Passing the context lets each changed alarm send its own lightAlarmUpdate. A new,
            // empty Alarm always counts as changed once its id is set.
            alarm.update(context, myLights.alarms.get(id), null);
            alarms.add(alarm);
        }
        // Only the count is compared: if one alarm is removed and another added, no
        // numberOfLightAlarmUpdate is sent.
        if (oldCount != alarms.size()) {
            broadcastNumberOfAlarms(context);
        }
    }

    public Alarm getAlarm(String id) {
        if (id == null) return null;
        for (Alarm alarm : alarms) {
            if (id.equals(alarm.id)) return alarm;
        }
        return null;
    }

    public Alarm getAlarmAtPosition(int position) {
        if (position < 0 || position >= alarms.size()) return null;
        return alarms.get(position);
    }

    public int numberOfRealAlarms() {
        return alarms.size();
    }

    /**
     * Stores a copy of the alarm at the position. An alarm with the same id is not added twice.
     */
    public boolean addAlarm(Context context, Alarm alarm, int position) {
        // An alarm without an id, or with an id already listed, is refused and nothing is
        // broadcast.
        if (alarm == null || alarm.id == null || getAlarm(alarm.id) != null) {
            return false;
        }
        Alarm copy = new Alarm();
        // Merging with no context copies the fields without broadcasting. The copy still shares
        // the lights map with the given alarm.
        copy.update(null, alarm, null);
        // The position is clamped: -3 becomes 0, and 10 with four alarms becomes 4, which appends.
        alarms.add(Math.max(0, Math.min(position, alarms.size())), copy);
        broadcastNumberOfAlarms(context);
        return true;
    }

    public void deleteAlarm(Context context, String id) {
        Alarm alarm = getAlarm(id);
        if (alarm != null) {
            // Alarm does not override equals here, so this removes exactly the object that
            // getAlarm found.
            alarms.remove(alarm);
            broadcastNumberOfAlarms(context);
        }
    }

    public void clear() {
        alarms.clear();
    }

    private static void broadcastNumberOfAlarms(Context context) {
        // Without a context the count change is not announced.
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("com.renrilin.advantage.numberOfLightAlarmUpdate"));
        }
    }
}
