/*
 * Holds one aircon's info and zones and derives answers from them: the MyZone set point and name,
 * whether a zone is constant, and what the control board firmware allows. Info merges an update
 * field by field through ChangeLog.merge, and it refuses an update that carries no uid. The shared
 * Gson instance writes data for sending out and skips the fields that only the app uses.
 */
package com.renrilin.advantage.data;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.renrilin.advantage.mode.AcMode;
import com.renrilin.advantage.mode.FanSpeed;
import com.renrilin.advantage.mode.FieldFlags;
import com.renrilin.advantage.mode.ToggleState;

import java.util.TreeMap;

/**
 * One aircon of a system document: {"info":{...},"zones":{"z01":{...},...}}. info is declared
 * before zones, so the JSON has them in that order.
 */
public class AirconData {
    public static final AcMode DEFAULT_MODE = AcMode.cool;
    public static final FanSpeed DEFAULT_FAN = FanSpeed.low;

    /**
     * Leaves out null fields and the fields marked @FieldFlags(readable = false), which stay in
     * the app.
     */
    public static final Gson gsonForSendingExternally = new GsonBuilder()
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    // Only fields that carry the annotation with readable false are skipped.
                    // Fields without FieldFlags are always written, and Gson leaves null fields
                    // out by default.
                    FieldFlags flags = f.getAnnotation(FieldFlags.class);
                    return flags != null && !flags.readable();
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    // No whole class is ever excluded.
                    return false;
                }
            }).create();

    /** first control board firmware with dry mode, auto fan and a set point in dry mode */
    private static final int CAPABLE_CB_FW_MAJOR = 9;

    @SerializedName("info") public Info info = new Info();
    @SerializedName("zones") public TreeMap<String, ZoneData> zones = new TreeMap<>();

    /**
     * Gson reads and writes these by constant name, not by the number; getValue gives the number
     * (0 to 2) for code that needs it.
     */
    public enum AirconStatus {
        noCode(0),
        codeEnabled(1),
        expired(2);

        private final int value;

        AirconStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum FreshAirState {
        none,
        off,
        on
    }

    public enum ActivationCode {
        unlock,
        setNewCode
    }

    public static class Info {
        @SerializedName("uid") public String uid;
        @SerializedName("name") public String name;
        @SerializedName("state") public ToggleState state;
        @SerializedName("mode") public AcMode mode;
        @SerializedName("fan") public FanSpeed fan;
        @SerializedName("setTemp") public Float setTemp;
        /**
         * A zone number; getMyZone treats null, or anything outside 1 to 10, as no MyZone.
         */
        @SerializedName("myZone") public Integer myZone;
        @SerializedName("noOfZones") public Integer noOfZones;
        @SerializedName("noOfConstants") public Integer noOfConstants;
        @SerializedName("constant1") public Integer constant1;
        @SerializedName("constant2") public Integer constant2;
        @SerializedName("constant3") public Integer constant3;
        @SerializedName("countDownToOn") public Integer countDownToOn;
        @SerializedName("countDownToOff") public Integer countDownToOff;
        @SerializedName("freshAirStatus") public FreshAirState freshAirStatus;
        @SerializedName("filterCleanStatus") public Integer filterCleanStatus;
        @SerializedName("airconErrorCode") public String airconErrorCode;
        @SerializedName("activationCodeStatus") public AirconStatus activationCodeStatus;
        @SerializedName("cbFWRevMajor") public Integer cbFWRevMajor;
        @SerializedName("cbFWRevMinor") public Integer cbFWRevMinor;
        @SerializedName("cbType") public Integer cbType;
        @SerializedName("rfSysID") public Integer rfSysID;
        @SerializedName("unitType") public Integer unitType;
        @SerializedName("setActivationCode") public ActivationCode setActivationCode;
        @SerializedName("unlockCode") public String unlockCode;
        @SerializedName("setActivationTime") public Integer setActivationTime;
        /** local caches of AirconHelper.refreshTargetTemperature */
        @FieldFlags(readable = false) public String myZoneName;
        @FieldFlags(readable = false) public Float myAirTargetTemperature;

        /**
         * Takes over the non-null fields of newInfo. An info without uid names no aircon and
         * changes nothing. Returns true if any field changed.
         */
        public boolean update(Info newInfo, ChangeLog changeLog) {
            // An info with no uid cannot be tied to an aircon, so it is ignored rather than
            // merged.
            if (newInfo.uid == null) {
                return false;
            }
            // merge walks every public instance field, so the app-only caches are also taken over
            // when newInfo has them set.
            return ChangeLog.merge(this, newInfo, changeLog);
        }
    }

    public AirconData() {
    }

    public AirconData(String uid) {
        info.uid = uid;
    }

    /**
     * The set point of the MyZone zone when one is chosen (1 to 10), else the unit's own.
     */
    public Float getTargetTemperature() {
        ZoneData zone = getMyZone();
        // Once a MyZone zone exists, its set point is returned even when it is null; there is no
        // fall-back to the unit's value in that case.
        return zone != null ? zone.setTemp : info.setTemp;
    }

    public String getMyZoneZoneName() {
        ZoneData zone = getMyZone();
        // An empty string, never null, when there is no MyZone zone.
        return zone != null ? zone.name : "";
    }

    private ZoneData getMyZone() {
        if (info.myZone != null && info.myZone >= 1 && info.myZone <= 10) {
            // A zone number in range but with no such zone stored also gives null.
            return zones.get(ZoneData.getZoneKey(info.myZone));
        }
        return null;
    }

    /**
     * True when zone is one of the aircon's noOfConstants constant zones.
     */
    public boolean isZoneConstant(int zone) {
        // The three constant slots in order, so slot i+1 is constants[i].
        Integer[] constants = {info.constant1, info.constant2, info.constant3};
        // Only the first noOfConstants slots count, capped at 3. With noOfConstants 2 and
        // constant3 = 5, zone 5 is not constant; a null or negative count checks no slot at all.
        int count = info.noOfConstants == null ? 0 : Math.min(info.noOfConstants, constants.length);
        for (int i = 0; i < count; i++) {
            // The null check comes first because comparing with the int zone unboxes the Integer.
            if (constants[i] != null && constants[i] == zone) {
                return true;
            }
        }
        return false;
    }

    public boolean isDryModeAvailable() {
        return hasCapableFirmware();
    }

    public boolean isAutoFanAvailable() {
        return hasCapableFirmware();
    }

    public boolean isTemperatureControlInDryAvailable() {
        return hasCapableFirmware();
    }

    /**
     * Firmware major 8 gives false and 9 gives true; an unknown (null) revision counts as not
     * capable.
     */
    private boolean hasCapableFirmware() {
        return info.cbFWRevMajor != null && info.cbFWRevMajor >= CAPABLE_CB_FW_MAJOR;
    }
}
