/*
 * Holds a remembered system's address, name, remote id and data version under short JSON keys.
 * compareAndUpdate merges a newer entry into it.
 */
package com.renrilin.advantage.data;

import com.google.gson.annotations.SerializedName;

/**
 * A remembered system (RemoteSystemStore): the address it was found on, its name, remote id and
 * data version.
 */
public class DeviceEntry {
    @SerializedName("ip") public String ip;
    @SerializedName("name") public String name;
    @SerializedName("rid") public String rid;
    @SerializedName("myAppRev") public String myAppRev;

    public DeviceEntry(String ip, String name, String rid, String myAppRev) {
        this.ip = ip;
        this.name = name;
        this.rid = rid;
        this.myAppRev = myAppRev;
    }

    /**
     * Takes over the non-null fields of other. Returns true if any field changed.
     */
    public boolean compareAndUpdate(DeviceEntry other) {
        // Null fields of other keep their current values, so an entry with only a new ip changes
        // just the ip.
        return ChangeLog.merge(this, other, null);
    }
}
