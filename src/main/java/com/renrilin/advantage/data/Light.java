/*
 * Holds one light or group row and merges newer data into it. update copies the non-null fields of
 * another Light while holding this object's lock, logs the changes the user can see and broadcasts
 * lightDataUpdate when something changed and a context is given. workOutType fills in a missing
 * view type from the id, relay and value. The scene and alarm helpers copy a fixed set of fields
 * as they are, nulls included, to build the light entries those messages carry.
 */
package com.renrilin.advantage.data;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renrilin.advantage.mode.OnOffState;

/**
 * One light, or a group shown as a light row. type is the client view type: 1 group header,
 * 2 dimmable light, 3 relay (the favourites use 4, 5 and 6 for the same three). A relay has no
 * value. Null fields are left out of the JSON, so a copy with only some fields set sends only
 * those.
 */
public class Light {
    private static final String LOG_TAG = "Light";
    @com.google.gson.annotations.SerializedName("id")
    public String id;
    @com.google.gson.annotations.SerializedName("name")
    public String name;
    @com.google.gson.annotations.SerializedName("state")
    public OnOffState state;
    @com.google.gson.annotations.SerializedName("value")
    public Integer value;
    @com.google.gson.annotations.SerializedName("relay")
    public Boolean relay;
    @com.google.gson.annotations.SerializedName("type")
    public Integer type;
    @com.google.gson.annotations.SerializedName("enableInScene")
    public Boolean enableInScene;
    @com.google.gson.annotations.SerializedName("expiryTime")
    public Long expiryTime;

    public Light() {
    }

    public Light(String id, String name, OnOffState state) {
        this.id = id;
        this.name = name;
        this.state = state;
        workOutType();
    }

    /**
     * Null fields in newLight leave values unchanged. Returns true if anything changed; the
     * lightDataUpdate broadcast is sent only then, and only with a context.
     */
    public boolean update(Context context, Light newLight, ChangeLog changeLog) {
        // Locking on the light keeps two merges into the same light from interleaving their field
        // writes.
        synchronized (this) {
            boolean dataChanged = false;
            // Changes to id, type, enableInScene and expiryTime are counted but not written to the
            // change log.
            if (newLight.id != null && !newLight.id.equals(id)) {
                id = newLight.id;
                dataChanged = true;
            }
            if (newLight.name != null && !newLight.name.equals(name)) {
                name = newLight.name;
                if (changeLog != null) changeLog.add("name", newLight.name);
                dataChanged = true;
            }
            if (newLight.state != null && !newLight.state.equals(state)) {
                state = newLight.state;
                if (changeLog != null) changeLog.add("state", newLight.state);
                dataChanged = true;
            }
            if (newLight.value != null && !newLight.value.equals(value)) {
                value = newLight.value;
                if (changeLog != null) changeLog.add("value", newLight.value);
                dataChanged = true;
            }
            if (newLight.relay != null && !newLight.relay.equals(relay)) {
                relay = newLight.relay;
                if (changeLog != null) changeLog.add("relay", newLight.relay);
                dataChanged = true;
            }
            if (newLight.type != null && !newLight.type.equals(type)) {
                type = newLight.type;
                dataChanged = true;
            }
            if (newLight.enableInScene != null && !newLight.enableInScene.equals(enableInScene)) {
                enableInScene = newLight.enableInScene;
                dataChanged = true;
            }
            if (newLight.expiryTime != null && !newLight.expiryTime.equals(expiryTime)) {
                expiryTime = newLight.expiryTime;
                dataChanged = true;
            }
            // A merge with no context only updates the fields, which lets data be copied without
            // redrawing rows.
            if (dataChanged && context != null) {
                doUpdate(context);
            }
            return dataChanged;
        }
    }

    /**
     * Tells the rows showing this light or group (extra roomId) to redraw.
     */
    public void doUpdate(Context context) {
        Log.d(LOG_TAG, "data has been updated for light " + id + " " + name);
        Intent intent = new Intent("com.renrilin.advantage.lightDataUpdate");
        // The light's id goes under the roomId extra, which is the key the rows listen for.
        intent.putExtra("roomId", id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public OnOffState getLightState() {
        return state;
    }

    /**
     * Sets a missing type from the data: a "g" id is a group, a relay (or a light without a value)
     * is 3, any other light is dimmable.
     */
    public void workOutType() {
        // A type already set, from the data or an earlier call, is never recalculated.
        if (type != null) {
            return;
        }
        // The group test comes first, so "g1" is 1 even with relay true. A relay, or a light with
        // a null value, is 3; "l1" with value 50 and no relay is 2.
        if (id != null && id.startsWith("g")) {
            type = 1;
        } else if ((relay != null && relay) || value == null) {
            type = 3;
        } else {
            type = 2;
        }
    }

    /**
     * Takes what a scene sends for a light: id, state and value.
     */
    public void updateLightDataForScene(Light light) {
        // Unlike update, nulls are copied too, so a light with no state clears this one's state.
        id = light.id;
        state = light.state;
        value = light.value;
    }

    /**
     * An alarm also carries the type, which the controller needs to switch dimmable lights to
     * full.
     */
    public void updateLightDataForAlarm(Light light) {
        updateLightDataForScene(light);
        // The type is copied even when it is null.
        type = light.type;
    }
}
