/*
 * Holds the system descriptor parsed by Gson and supports three operations on it: merging a
 * received copy, reducing it to the user-set fields before sending, and writing it as JSON. clear
 * and sanitiseData reach the public instance fields through reflection. Any new public field is
 * therefore reset by them automatically, and sanitiseData has to save and restore it explicitly if
 * it should survive.
 */
package com.renrilin.advantage.data;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * The "system" part of a system document.
 */
public class SystemInfo {
    @SerializedName("name") public String name;
    @SerializedName("mid") public String mid;
    @SerializedName("rid") public String rid;
    @SerializedName("myAppRev") public String myAppRev;
    @SerializedName("sysType") public String sysType;
    @SerializedName("tspModel") public String tspModel;
    @SerializedName("tspIp") public String tspIp;
    @SerializedName("needsUpdate") public Boolean needsUpdate;
    @SerializedName("noOfAircons") public Integer noOfAircons;
    @SerializedName("hasAircons") public Boolean hasAircons;
    @SerializedName("hasLights") public Boolean hasLights;
    @SerializedName("showMeasuredTemp") public Boolean showMeasuredTemp;
    @SerializedName("logoPIN") public String logoPIN;
    @SerializedName("dealerPhoneNumber") public String dealerPhoneNumber;
    @SerializedName("tspErrorCode") public SystemErrorCode tspErrorCode;
    @SerializedName("allTspErrorCodes") public ArrayList<SystemErrorCode> allTspErrorCodes;
    @SerializedName("aaServiceRev") public String aaServiceRev;
    @SerializedName("deviceIds") public ArrayList<String> deviceIds;
    @SerializedName("country") public String country;
    @SerializedName("postCode") public String postCode;

    /**
     * Sets every field back to null.
     */
    public void clear() {
        // getFields returns public fields only, and the static check keeps any static field out of
        // the reset. Setting null works because every field is a reference type; a primitive field
        // would make set throw IllegalArgumentException.
        for (Field field : getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    field.set(this, null);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Takes over the non-null fields of newData. Returns true if any field changed.
     */
    public boolean update(SystemInfo newData) {
        return ChangeLog.merge(this, newData, null);
    }

    /**
     * Drops what a phone must not send: everything but the fields the user sets (name,
     * showMeasuredTemp, logoPIN, dealerPhoneNumber).
     */
    public void sanitiseData() {
        // The four values are saved before clear wipes every field, then written back after it.
        String keepName = name, keepLogo = logoPIN, keepPhone = dealerPhoneNumber;
        Boolean keepShowTemp = showMeasuredTemp;
        clear();
        name = keepName;
        logoPIN = keepLogo;
        dealerPhoneNumber = keepPhone;
        showMeasuredTemp = keepShowTemp;
    }

    /**
     * The JSON of the non-null fields, "{}" when none is set.
     */
    public String generateJSONString() {
        // A plain Gson leaves null fields out, so after sanitiseData only the four kept fields can
        // appear.
        return new Gson().toJson(this);
    }
}
