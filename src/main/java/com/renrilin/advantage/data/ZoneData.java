/*
 * Describes one zone of an aircon as Gson reads and writes it. Every field is a nullable boxed
 * value, so a zone can hold only the fields a message carried. update merges such a partial zone
 * into this one through ChangeLog. getZoneKey gives the map key the zone is stored under, and the
 * DEFAULT_ constants give values for fields the data leaves unset.
 */
package com.renrilin.advantage.data;

import com.google.gson.annotations.SerializedName;
import com.renrilin.advantage.mode.DamperState;

import java.util.Locale;

/**
 * One zone of an aircon, kept under the key "z" + two digits of its number ("z01" to "z10").
 */
public class ZoneData {
    public static final Integer DEFAULT_SETTEMP = 24;
    public static final Integer DEFAULT_MINDAMPER = 0;
    public static final Integer DEFAULT_MAXDAMPER = 100;
    /** motion sensing disabled */
    public static final Integer DEFAULT_SETMOTIONCFG = 1;

    @SerializedName("number") public Integer number;
    @SerializedName("name") public String name;
    @SerializedName("state") public DamperState state;
    @SerializedName("value") public Integer value;
    @SerializedName("type") public Integer type;
    @SerializedName("setTemp") public Float setTemp;
    @SerializedName("measuredTemp") public Float measuredTemp;
    @SerializedName("minDamper") public Integer minDamper;
    @SerializedName("maxDamper") public Integer maxDamper;
    @SerializedName("motion") public Integer motion;
    @SerializedName("motionConfig") public Integer motionConfig;
    @SerializedName("error") public Integer error;
    @SerializedName("rssi") public Integer rssi;
    @SerializedName("sensorUid") public String sensorUid;
    @SerializedName("sensorMajorRev") public Integer sensorMajorRev;

    /**
     * Only the number is set here; every other field stays null until Gson or update fills it.
     */
    public ZoneData(int number) {
        this.number = number;
    }

    public static String getZoneKey(Integer number) {
        // Pads to two digits with Locale.US so the digits stay ASCII on any device locale: 3 gives
        // "z03" and 10 gives "z10".
        return String.format(Locale.US, "z%02d", number);
    }

    public String getZoneKey() {
        return getZoneKey(number);
    }

    public String defaultZoneName() {
        // No space and no padding, so zone 3 is named "Zone3".
        return "Zone" + number;
    }

    /**
     * Takes over the non-null fields of zone. Returns true if any field changed.
     */
    public boolean update(ZoneData zone, ChangeLog changeLog) {
        return ChangeLog.merge(this, zone, changeLog);
    }

    /**
     * Forgets the paired sensor.
     */
    public void clearSensorData() {
        // Only the sensor's identity is cleared; measured values such as rssi and measuredTemp
        // keep their last values.
        sensorUid = null;
        sensorMajorRev = null;
    }
}
