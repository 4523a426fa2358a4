/*
 * Holds one light group in the form exchanged with the controller; the Gson names are fixed by the
 * SerializedName annotations. lightsOrder starts as an empty list, while state and value stay null
 * until they are set.
 */
package com.renrilin.advantage.data;

import com.renrilin.advantage.mode.OnOffState;

import java.util.ArrayList;

/**
 * A light group as the controller keeps it: its lights in display order. The state is on when any
 * of its lights is on (MyLights.updateGroupStates).
 */
public class LightGroup {
    @com.google.gson.annotations.SerializedName("id")
    public String id;
    @com.google.gson.annotations.SerializedName("name")
    public String name;
    @com.google.gson.annotations.SerializedName("state")
    public OnOffState state;
    @com.google.gson.annotations.SerializedName("value")
    public Integer value;
    @com.google.gson.annotations.SerializedName("lightsOrder")
    public ArrayList<String> lightsOrder = new ArrayList<>();

    public LightGroup() {
    }

    /**
     * LightStore uses this for an outgoing message that carries the id and a state set afterwards.
     */
    public LightGroup(String id) {
        this.id = id;
    }
}
