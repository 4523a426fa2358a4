/*
 * Holds app settings that Gson maps to JSON keys, and merges a partial update into them, recording
 * each changed value in an optional change log.
 */
package com.renrilin.advantage.data;

public class AppSettings {
    @com.google.gson.annotations.SerializedName("sunsetTime")
    public String sunsetTime;
    @com.google.gson.annotations.SerializedName("numberClicks")
    public Long numberClicks;

    @com.google.gson.annotations.SerializedName("lastUsedLightId")
    public String lastUsedLightId;

    /**
     * Copies each non-null field of newData that differs from the current one, so a null in
     * newData never clears a value; returns true if any field changed, e.g. only numberClicks 3 to
     * 5 gives true and one log entry.
     */
    public boolean update(AppSettings newData, ChangeLog changeLog) {
        boolean dataChanged = false;
        
        if (newData.sunsetTime != null && (sunsetTime == null || !sunsetTime.equals(newData.sunsetTime))) {
            this.sunsetTime = newData.sunsetTime;
            if (changeLog != null) {
                changeLog.add("sunsetTime", newData.sunsetTime);
            }
            dataChanged = true;
        }
        // Boxed Longs are compared with equals, so equal values in different boxes count as
        // unchanged.
        if (newData.numberClicks != null && (numberClicks == null || !numberClicks.equals(newData.numberClicks))) {
            this.numberClicks = newData.numberClicks;
            if (changeLog != null) {
                changeLog.add("numberClicks", newData.numberClicks);
            }
            dataChanged = true;
        }
        if (newData.lastUsedLightId != null && (lastUsedLightId == null || !lastUsedLightId.equals(newData.lastUsedLightId))) {
            this.lastUsedLightId = newData.lastUsedLightId;
            if (changeLog != null) {
                changeLog.add("lastUsedLightId", newData.lastUsedLightId);
            }
            dataChanged = true;
        }
        return dataChanged;
    }
}
