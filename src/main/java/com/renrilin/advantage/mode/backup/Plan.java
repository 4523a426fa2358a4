/*
 * Gson-mapped named entry with start and stop times, active days and an enabled flag. It also
 * holds aircon snapshots keyed by string in a sorted TreeMap.
 */
package com.renrilin.advantage.mode.backup;

import com.google.gson.annotations.SerializedName;

import java.util.TreeMap;

public class Plan {
	@SerializedName("name")
    public String name;
	@SerializedName("startTime")
    public Integer startTime;
	@SerializedName("stopTime")
    public Integer stopTime;
	@SerializedName("activeDays")
    public Integer activeDays;
	@SerializedName("enabled")
    public Boolean enabled;
	@SerializedName("backupAircons")
	public TreeMap<String, AirconBackup> backupAircons;
}
