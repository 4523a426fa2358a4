/*
 * Models one aircon plan and turns it into two outputs: a readable summary and JSON for the
 * controller. initialiseAirconsCollection fills aircons from the live aircon data, copying only
 * the unit and zone settings a plan applies, and summarise walks those copies. update merges a
 * received plan through ChangeLog.merge; the one-argument form passes no change log.
 */
package com.renrilin.advantage.data;

import com.google.gson.annotations.SerializedName;
import com.renrilin.advantage.mode.DamperState;
import com.renrilin.advantage.mode.ToggleState;

import java.util.Map;
import java.util.TreeMap;

/**
 * An aircon plan ("snapshot" pN): when it runs and the aircon settings it applies.
 */
public class Program {
    public static final int MAX_NO_SNAPSHOTS = 10;

    public enum ScheduleState {
        notScheduled,
        startTimeIsScheduled
    }

    @SerializedName("snapshotId") public String snapshotId;
    @SerializedName("name") public String name;
    @SerializedName("enabled") public Boolean enabled;
    @SerializedName("activeDays") public Integer activeDays;
    @SerializedName("startTime") public Integer startTime;
    @SerializedName("stopTime") public Integer stopTime;
    @SerializedName("runNow") public Boolean runNow;
    @SerializedName("delete") public Boolean delete;
    @SerializedName("summary") public String summary;
    /**
     * A TreeMap, so both summaries list the aircons in the sorted order of their keys. It starts
     * non-null, so a new plan can be filled or summarised straight away.
     */
    @SerializedName("aircons") public TreeMap<String, AirconData> aircons = new TreeMap<>();

    public Program() {
    }

    public Program(String name, Boolean enabled, String snapshotId, Integer activeDays, Integer startTime,
                   Integer stopTime, Boolean runNow, String summary) {
        this.name = name;
        this.enabled = enabled;
        this.snapshotId = snapshotId;
        this.activeDays = activeDays;
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.runNow = runNow;
        this.summary = summary;
    }

    public boolean update(Program snapshot) {
        return update(snapshot, null);
    }

    /**
     * Takes over the non-null fields of snapshot; its aircons replace these when it has any.
     * Returns true if any field changed.
     */
    public boolean update(Program snapshot, ChangeLog changeLog) {
        return ChangeLog.merge(this, snapshot, changeLog);
    }

    /**
     * Captures the current settings of the given aircons as the settings this plan applies.
     */
    public void initialiseAirconsCollection(TreeMap<String, AirconData> current) {
        // Clearing first means aircons no longer present in current do not stay in the plan.
        aircons.clear();
        for (Map.Entry<String, AirconData> entry : current.entrySet()) {
            AirconData.Info info = entry.getValue().info;
            // New AirconData and ZoneData objects are built, so later changes to the live data do
            // not alter the plan. Fields not copied here keep whatever the constructors set.
            AirconData copy = new AirconData();
            copy.info.name = info.name;
            copy.info.state = info.state;
            copy.info.mode = info.mode;
            copy.info.fan = info.fan;
            copy.info.setTemp = info.setTemp;
            copy.info.myZone = info.myZone;
            copy.info.freshAirStatus = info.freshAirStatus;
            for (ZoneData zone : entry.getValue().zones.values()) {
                ZoneData zoneCopy = new ZoneData(zone.number);
                zoneCopy.name = zone.name;
                zoneCopy.state = zone.state;
                zoneCopy.value = zone.value;
                zoneCopy.setTemp = zone.setTemp;
                zoneCopy.type = zone.type;
                copy.zones.put(zoneCopy.getZoneKey(), zoneCopy);
            }
            aircons.put(entry.getKey(), copy);
        }
    }

    /**
     * One block per aircon: "name - on, mode - cool, fan - low, 24°" (or "name - off"), then its
     * open zones.
     */
    public String generateSummary() {
        return summarise(true, true);
    }

    /**
     * The zone10e units are zoning only: the unit line is there only for other unit types, which
     * the plan can switch on and off.
     */
    public String generateSummaryForZone10e(boolean otherUnitType) {
        return summarise(otherUnitType, false);
    }

    /**
     * withUnit adds the per-aircon line, and withMode adds the mode, fan and target temperature to
     * that line.
     */
    private String summarise(boolean withUnit, boolean withMode) {
        StringBuilder text = new StringBuilder();
        for (AirconData aircon : aircons.values()) {
            // Any state other than on, including null, counts as off.
            boolean on = aircon.info.state == ToggleState.on;
            if (withUnit) {
                text.append(aircon.info.name).append(" - ").append(on ? "on" : "off");
                if (on && withMode) {
                    text.append(", mode - ").append(aircon.info.mode).append(", fan - ").append(aircon.info.fan);
                    Float target = aircon.getTargetTemperature();
                    if (target != null) {
                        text.append(", ").append(target.intValue()).append("°");
                    }
                }
                text.append("\n");
            }
            // With the unit line left out, for example generateSummaryForZone10e(false), every
            // aircon gets its zone line even when its state is off.
            if (on || !withUnit) {
                StringBuilder zones = new StringBuilder();
                for (ZoneData zone : aircon.zones.values()) {
                    if (zone.state == DamperState.open) {
                        zones.append(zones.length() == 0 ? "" : ", ").append(zone.name).append(" ");
                        // A zone with a non-zero type and a set temperature shows degrees;
                        // otherwise it shows its damper value. For example, type 1 with setTemp
                        // 22.5 gives "Living 22°" after intValue truncation, and type 0 with value
                        // 80 gives "Living 80%".
                        if (zone.type != null && zone.type != 0 && zone.setTemp != null) {
                            zones.append(zone.setTemp.intValue()).append("°");
                        } else {
                            zones.append(zone.value).append("%");
                        }
                    }
                }
                // When no zone is open, the zone line reads "all zones closed".
                text.append(zones.length() == 0 ? "all zones closed" : zones).append("\n");
            }
            // A blank line ends each aircon block, including the last one.
            text.append("\n");
        }
        return text.toString();
    }

    /**
     * The JSON sent with setAirconSnapShot: null fields and the app's local fields are left out.
     */
    public String generateJSONStringWithExclusion() {
        return AirconData.gsonForSendingExternally.toJson(this);
    }
}
