/*
 * Keeps one AirSystem per mid, in the order each was first seen, and announces every stored system
 * with two local broadcasts: discovered, then data update. Storing a mid that is already present
 * replaces the object but keeps its place, because a LinkedHashMap put on an existing key does not
 * reorder. So getFirst keeps returning the earliest system found.
 */
package com.renrilin.advantage.data;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The systems found on the LAN, by system id (system.mid), in the order they were found.
 */
public class LocalSystemStore {
    private final LinkedHashMap<String, AirSystem> systems = new LinkedHashMap<>();

    /**
     * Stores the system that answered from ipAddress, which becomes its address, and tells the
     * listeners.
     */
    public void update(Context context, AirSystem system, String ipAddress) {
        // A system with no mid has no key, so it is ignored and nothing is broadcast.
        if (system == null || system.system.mid == null) {
            return;
        }
        // A null or empty address keeps whatever wifiIpAddress the received object already had.
        if (ipAddress != null && !ipAddress.isEmpty()) {
            system.wifiIpAddress = ipAddress;
        }
        systems.put(system.system.mid, system);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        broadcasts.sendBroadcast(new Intent("com.renrilin.advantage.systemDiscovered"));
        broadcasts.sendBroadcast(new Intent("com.renrilin.advantage.systemDataUpdate"));
    }

    public AirSystem get(String systemId) {
        return systems.get(systemId);
    }

    /**
     * The system found first, or null.
     */
    public AirSystem getFirst() {
        return systems.isEmpty() ? null : systems.values().iterator().next();
    }

    public Set<String> keySet() {
        return systems.keySet();
    }

    public int size() {
        return systems.size();
    }

    public void clear() {
        systems.clear();
    }
}
