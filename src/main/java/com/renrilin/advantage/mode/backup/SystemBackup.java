/*
 * Gson-mapped top-level backup. It holds system details, aircon snapshots, plans and scenes (both
 * stored as Plan), light groups, and a list giving scene order.
 */
package com.renrilin.advantage.mode.backup;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.TreeMap;

public class SystemBackup {
	@SerializedName("systemName")
    public String systemName;
    @SerializedName("phoneNumber")
    public String phoneNumber;
    @SerializedName("logoPin")
    public String logoPin;
    @SerializedName("postCode")
    public String postCode;
    @SerializedName("airconBackup")
    public TreeMap<String, AirconBackup> airconBackup;
    @SerializedName("plansBackup")
    public TreeMap<String, Plan> plansBackup;
    /**
     * Initialized to empty collections; when the JSON omits these fields they stay empty rather
     * than null, because Gson builds the object through its no-argument constructor.
     */
    @SerializedName("scenesBackup")
    public TreeMap<String, Plan> scenesBackup = new TreeMap<>();
    @SerializedName("groupsBackup")
    public ArrayList<LightGroup> groupsBackup;
    @SerializedName("scenesOrder")
    public ArrayList<String> scenesOrder = new ArrayList<>();
}
