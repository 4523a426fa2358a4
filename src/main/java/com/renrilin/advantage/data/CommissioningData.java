/*
 * Carries the data the commissioning screens collect, so that Android can pass it between screens
 * as a Parcelable. The private constructor reads the fields in exactly the order writeToParcel
 * writes them, and CREATOR calls that constructor. Any field added must go into both methods at
 * the same position, or every field after it is read wrongly. Zone arrays have 11 slots so that
 * zone numbers 1 to 10 index them directly.
 */
package com.renrilin.advantage.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * What the commissioning screens (config/ActivityTS*) collect and hand on from screen to screen.
 * Zones are indexed by their number 1 to 10, constant zones by their slot 1 to 3.
 */
public class CommissioningData implements Parcelable {
    /**
     * Index 0 is left unused, so zone 10 is zoneNames[10].
     */
    private static final int ZONE_SLOTS = 11;

    public enum OperationType {
        TS_WIZARD,
        TS_ZONE_BALANCING,
        TS_ACTIVATION,
        TS_FRESHAIR_STATE,
        TS_ACTUAL_TEMPERATURE_STATE
    }

    public OperationType operationType;
    public String ipAddress;
    public String macAddress;
    public String systemType;
    public int numZonesWanted;
    public int numConstantZonesWanted;
    public int myZoneNumber;
    /**
     * Four entries so that slots 1 to 3 index the array directly; entry 0 is unused.
     */
    public Integer[] constantZones = {0, 0, 0, 0};
    public boolean constantZonesLowestFirst;
    public boolean zoneNamesLowestFirst;
    public String[] zoneNames = new String[ZONE_SLOTS];
    public String[] zoneSensorWarning = new String[ZONE_SLOTS];
    public int[] zoneMinDamper = new int[ZONE_SLOTS];
    public int[] zoneMaxDamper = new int[ZONE_SLOTS];
    public int[] rfStrength = new int[ZONE_SLOTS];
    public String dealerPhoneNumber;
    public String dealerLogoNumber;
    public int systemRFID;
    public AirconData.AirconStatus activationCodeStatus;
    public String activationCode1;
    public String activationCode2;
    public AirconData.FreshAirState freshAirState;
    public boolean showMeasuredTemp;
    public boolean demoMode;
    public boolean devMode;
    public int dateYear;
    /** 1 to 12 */
    public int dateMonth;
    public int dateDay;
    /** 1 = Monday to 7 = Sunday */
    public int dateDOW;
    public int hours;
    public int minutes;

    public CommissioningData() {
    }

    private CommissioningData(Parcel in) {
        // Enums go through readSerializable, so a null operationType comes back as null.
        operationType = (OperationType) in.readSerializable();
        ipAddress = in.readString();
        macAddress = in.readString();
        systemType = in.readString();
        numZonesWanted = in.readInt();
        numConstantZonesWanted = in.readInt();
        myZoneNumber = in.readInt();
        // The parcel holds plain ints, copied into the existing Integer array; a null written as 0
        // comes back as 0, not null.
        int[] constants = in.createIntArray();
        for (int i = 0; i < constants.length; i++) {
            constantZones[i] = constants[i];
        }
        // Booleans travel as ints, where any non-zero value reads as true.
        constantZonesLowestFirst = in.readInt() != 0;
        zoneNamesLowestFirst = in.readInt() != 0;
        // These arrays are replaced by the ones read, with the length that was written.
        zoneNames = in.createStringArray();
        zoneSensorWarning = in.createStringArray();
        zoneMinDamper = in.createIntArray();
        zoneMaxDamper = in.createIntArray();
        rfStrength = in.createIntArray();
        dealerPhoneNumber = in.readString();
        dealerLogoNumber = in.readString();
        systemRFID = in.readInt();
        activationCodeStatus = (AirconData.AirconStatus) in.readSerializable();
        activationCode1 = in.readString();
        activationCode2 = in.readString();
        freshAirState = (AirconData.FreshAirState) in.readSerializable();
        showMeasuredTemp = in.readInt() != 0;
        demoMode = in.readInt() != 0;
        devMode = in.readInt() != 0;
        dateYear = in.readInt();
        dateMonth = in.readInt();
        dateDay = in.readInt();
        dateDOW = in.readInt();
        hours = in.readInt();
        minutes = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeSerializable(operationType);
        out.writeString(ipAddress);
        out.writeString(macAddress);
        out.writeString(systemType);
        out.writeInt(numZonesWanted);
        out.writeInt(numConstantZonesWanted);
        out.writeInt(myZoneNumber);
        // Null constant slots are written as 0.
        out.writeIntArray(Arrays.stream(constantZones).mapToInt(zone -> zone == null ? 0 : zone).toArray());
        out.writeInt(constantZonesLowestFirst ? 1 : 0);
        out.writeInt(zoneNamesLowestFirst ? 1 : 0);
        out.writeStringArray(zoneNames);
        out.writeStringArray(zoneSensorWarning);
        out.writeIntArray(zoneMinDamper);
        out.writeIntArray(zoneMaxDamper);
        out.writeIntArray(rfStrength);
        out.writeString(dealerPhoneNumber);
        out.writeString(dealerLogoNumber);
        out.writeInt(systemRFID);
        out.writeSerializable(activationCodeStatus);
        out.writeString(activationCode1);
        out.writeString(activationCode2);
        out.writeSerializable(freshAirState);
        out.writeInt(showMeasuredTemp ? 1 : 0);
        out.writeInt(demoMode ? 1 : 0);
        out.writeInt(devMode ? 1 : 0);
        out.writeInt(dateYear);
        out.writeInt(dateMonth);
        out.writeInt(dateDay);
        out.writeInt(dateDOW);
        out.writeInt(hours);
        out.writeInt(minutes);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild the object from a Parcel and to make typed arrays.
     */
    public static final Creator<CommissioningData> CREATOR = new Creator<CommissioningData>() {
        @Override
        public CommissioningData createFromParcel(Parcel in) {
            return new CommissioningData(in);
        }

        @Override
        public CommissioningData[] newArray(int size) {
            return new CommissioningData[size];
        }
    };
}
