/*
 * Holds the settings a schedule applies to one aircon, and getDataAircon presents them as an
 * AirconData.
 */
package com.renrilin.advantage.data;

import com.google.gson.annotations.SerializedName;

import java.util.TreeMap;

/**
 * The settings a schedule applies to one aircon, in the shape of an aircon in a snapshot.
 */
public class Aircon {
    @SerializedName("info") public AirconData.Info info = new AirconData.Info();
    @SerializedName("zones") public TreeMap<String, ZoneData> zones = new TreeMap<>();

    /**
     * The result shares info and zones with this object, so a change made through either one shows
     * in both.
     */
    public AirconData getDataAircon() {
        AirconData aircon = new AirconData();
        aircon.info = info;
        aircon.zones = zones;
        return aircon;
    }
}
