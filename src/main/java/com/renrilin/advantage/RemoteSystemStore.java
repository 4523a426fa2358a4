/*
 * Keeps a map from mid to DeviceEntry for remote systems, mirrored as Gson JSON under remote_pairs
 * in the default SharedPreferences. The singleton loads the map in its constructor, and changes go
 * through putSystem or updateSystem and are written back by saveSystems. Each method that reads or
 * changes the map after construction holds the RemoteSystemStore class lock; Java locks are
 * reentrant, so the locked save can be called from the other locked methods. On devices where
 * HardwareDetector.isAaServiceDevice is true, the store starts empty and addRemoteSystem adds
 * nothing.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renrilin.advantage.data.DeviceEntry;
import com.renrilin.advantage.data.SystemInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class RemoteSystemStore {
    private static final String TAG = "RemoteSystemStore";

    /**
     * Changing this key loses every previously saved system.
     */
    private final String prefsKey = "remote_pairs";

    private static RemoteSystemStore instance;
    private HashMap<String,DeviceEntry> systems;

    private RemoteSystemStore(Context context) {
        systems = new HashMap<>();
        loadSystems(context);
    }

    public static RemoteSystemStore getInstance(Context context) {
        if (instance ==null) {
            synchronized (RemoteSystemStore.class) {
                if (instance ==null) {
                    // Keeps the application context, so the singleton does not hold on to a
                    // caller's activity.
                    instance = new RemoteSystemStore(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private void saveSystems(Context context) {
        synchronized (RemoteSystemStore.class) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences (context);
            SharedPreferences.Editor editor = sharedPref.edit();
            // The whole map is serialised on each save.
            String json = new com.google.gson.Gson().toJson(systems);
            editor.putString(prefsKey, json);
            editor.apply();
            Log.d(TAG, "saveRemoteSystems - number of systems is " + systems.size());
        }
    }

    public void clearSystems(Context context) {
        synchronized (RemoteSystemStore.class) {
            systems.clear();
            saveSystems(context);
        }
    }

    /**
     * Returns true only when a new mid was stored. The rid is kept only when the major number of
     * myAppRev, the text before its first dot, is 13 or more; otherwise an empty rid is stored.
     * E.g. "14.2" keeps the rid, while "12.9", "x.1" or "15" with no dot store an empty rid.
     */
    public boolean addRemoteSystem(Context context,String key, SystemInfo si) {

        if (HardwareDetector.isAaServiceDevice(context)) {
            return false;
        }

        if (si == null || si.mid == null || si.name == null || key == null || si.myAppRev == null) {
            Log.d(TAG, "Trying to store a corrupt dataSystem.");
            return false;
        }

        String rid = "";
        Integer majorRev = 0;
        int idx = si.myAppRev.indexOf(".");
        if (idx>0) {
            String major = si.myAppRev.substring(0,idx);
            try {
                majorRev = Integer.valueOf(major);
            } catch (NumberFormatException e) {
                // major version is not a number
                majorRev = 0;
            }
        }
        if (majorRev >=13) {
            rid = si.rid;
        }

        DeviceEntry e =  new DeviceEntry(key,si.name,rid,si.myAppRev);
        return putSystem(context,si.mid,e);
    }

    void updateSystem(Context context,  SystemInfo si) {
        // Only mids already stored are touched; an unknown system is ignored, and nothing is saved
        // unless compareAndUpdate reports a change.
        DeviceEntry e =  new DeviceEntry(null,si.name,si.rid,si.myAppRev);
        boolean saveRequired = false;
        synchronized (RemoteSystemStore.class) {
            if (systems != null) {
                if (systems.containsKey(si.mid)) {
                    DeviceEntry current = systems.get(si.mid);
                    // Lets only update what we need to when it changed
                    saveRequired = current.compareAndUpdate(e);
                }
            }
            if (saveRequired) {
                saveSystems(context);
            }
        }
    }


    /**
     * An existing mid is never replaced: it is only updated through compareAndUpdate, and the call
     * returns false. For a new mid, other entries with the same non-empty rid are removed first,
     * then the entry is added unless 10 or more remain. E.g. with 10 stored and one sharing the
     * rid, that one is dropped and the new entry becomes the 10th.
     */
    private boolean putSystem(Context context,String mid, DeviceEntry e) {

        synchronized (RemoteSystemStore.class) {
            if (systems == null) {
                systems = new HashMap<>();
            }
            // Don't replace existing system
            if (systems.containsKey(mid)) {
                DeviceEntry current = systems.get(mid);
                // Lets only update what we need to when it changed
                boolean saveRequired = current.compareAndUpdate(e);
                if (saveRequired) {
                    saveSystems(context);
                }
                return false;
            }
            // delete any existing entries with the same rid
            ArrayList<String> remove = new ArrayList<>();
            ArrayList<String> keys = new ArrayList<>();
            keys.addAll(systems.keySet());
            for (String k : keys) {
                DeviceEntry current = systems.get(k);
                if (e.rid !=null && !e.rid.isEmpty() && current.rid !=null && current.rid.equals(e.rid)) {
                    remove.add(k);
                }
            }
            for (String r : remove) {
                systems.remove(r);
            }

            // limit the number of stored systems
            if (systems.size() >= 10) {
                return false;
            }

            systems.put(mid, e);
            saveSystems(context);
        }
        return true;
    }

    /**
     * Rebuilds the map by passing each stored entry through putSystem. Entries with a null or
     * empty mid or a null ip are dropped, entries sharing a rid collapse to one, and at most 10
     * are kept. The cleaned map is then saved back. A missing, wrongly typed or unparsable value
     * leaves an empty map.
     */
    private void loadSystems(Context context) {
        synchronized (RemoteSystemStore.class) {
            if (HardwareDetector.isAaServiceDevice(context)) {
                systems = new HashMap<>();
                return;
            }

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String json = "";
            try {
                json = sharedPref.getString(prefsKey,"");
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            Type type = new com.google.gson.reflect.TypeToken<HashMap<String, DeviceEntry>>() {}.getType();
            HashMap<String, DeviceEntry> newHashMap = null;
            try {
                newHashMap = new com.google.gson.Gson().fromJson(json,type);
            } catch (ClassCastException | com.google.gson.JsonSyntaxException e) {
                Messages.logErrorMessage(e, "Failed to parse remote system key pair json string from preference");
            }

            if ((newHashMap == null) || (newHashMap.size() == 0)) {
                systems = new HashMap<>();
            } else {
                Set<String> keysUsed = newHashMap.keySet();
                for (String mid:keysUsed) {
                    if (mid != null && !mid.isEmpty()) {
                        DeviceEntry e = newHashMap.get(mid);
                        if (e.ip != null) {
                            putSystem(context,mid, e);
                        }
                    }
                }
                saveSystems(context);
            }
        }
    }


    // Counts the systems that have a rid
    public int countSystemsWithRid() {
        synchronized (RemoteSystemStore.class) {
            int count = 0;
            Set<String> keys = systems.keySet();
            for (String key:keys) {
                DeviceEntry d = systems.get(key);
                // Empty rids, which addRemoteSystem stores for app revisions below 13, are not
                // counted.
                if (d.rid!= null && !d.rid.isEmpty()) {
                    count = count + 1;
                }
            }
            Log.d(TAG,"Number of remote systems is "+count);
            return count;
        }
    }

    // Count all saved system with a mid
    public int getSystemCount() {
        synchronized (RemoteSystemStore.class) {
            return systems.size();
        }
    }

    /**
     * Returns a new map, so callers can iterate it without the lock; the DeviceEntry objects in it
     * are still shared with the store.
     */
    HashMap<String,DeviceEntry> copySystems() {
        synchronized (RemoteSystemStore.class) {
            // copy of the map
            return new HashMap<>(systems);
        }
    }

    /**
     * Which entry comes first follows HashMap iteration order, which is not defined; returns null
     * when the map is empty.
     */
    DeviceEntry getFirstSystem() {
        synchronized (RemoteSystemStore.class) {
            Set<String> mids = systems.keySet();
            Iterator<String> iter = mids.iterator();
            if (iter.hasNext()) {
                String mid = iter.next();
                return systems.get(mid);
            }
        }
        return null;
    }

}
