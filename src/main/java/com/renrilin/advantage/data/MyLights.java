/*
 * Holds one system's lights state as maps by id plus separate order lists, and keeps the two
 * consistent as scenes, alarms and lights are added, removed or merged from received JSON. The
 * main path is update. It uses the incoming groups to decide whether the part is a full set,
 * prunes and merges the entries, then replaces the order lists only for a full set. Light,
 * LightScene and Alarm each merge through their own update method. Group states are recomputed
 * from the lights only by updateGroupStates.
 */
package com.renrilin.advantage.data;

import com.renrilin.advantage.mode.OnOffState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The lights part of a system (AirSystem.myLights): lights, groups, scenes and alarms by id, their
 * display orders, the light settings and the lights the controller has removed. Every part is
 * non-null, also after parsing JSON that lacks it.
 */
public class MyLights {
    @com.google.gson.annotations.SerializedName("lights")
    public HashMap<String, Light> lights = new HashMap<>();
    @com.google.gson.annotations.SerializedName("groups")
    public HashMap<String, LightGroup> groups = new HashMap<>();
    @com.google.gson.annotations.SerializedName("groupsOrder")
    public ArrayList<String> groupsOrder = new ArrayList<>();
    @com.google.gson.annotations.SerializedName("scenes")
    public HashMap<String, LightScene> scenes = new HashMap<>();
    @com.google.gson.annotations.SerializedName("scenesOrder")
    public ArrayList<String> scenesOrder = new ArrayList<>();
    @com.google.gson.annotations.SerializedName("alarms")
    public HashMap<String, Alarm> alarms = new HashMap<>();
    @com.google.gson.annotations.SerializedName("alarmsOrder")
    public ArrayList<String> alarmsOrder = new ArrayList<>();
    @com.google.gson.annotations.SerializedName("system")
    public AppSettings system = new AppSettings();
    @com.google.gson.annotations.SerializedName("backupLights")
    public ArrayList<SceneIds.BackupLight> backupLights = new ArrayList<>();

    /**
     * Built-in scenes have the short ids s0 to s4 and are not listed in scenesOrder.
     */
    static boolean isBuiltInScene(String id) {
        // The test is by length alone: any id of up to three characters counts as built in, so
        // "s4" (2) and "s10" (3) both do and "abcd" (4) does not, while null never does.
        return id != null && id.length() <= 3;
    }

    public LightScene getScene(String id) {
        return scenes.get(id);
    }

    /**
     * Stores the scene under its id; a new custom scene is appended to scenesOrder.
     */
    public boolean addScene(LightScene scene) {
        if (scene == null || scene.id == null) {
            return false;
        }
        scenes.put(scene.id, scene);
        // Re-adding an existing id overwrites the map entry, and the contains check keeps it from
        // being listed twice in scenesOrder.
        if (!isBuiltInScene(scene.id) && !scenesOrder.contains(scene.id)) {
            scenesOrder.add(scene.id);
        }
        return true;
    }

    /**
     * Removes the scene only; the caller takes it out of scenesOrder.
     */
    public boolean removeScene(String id) {
        return scenes.remove(id) != null;
    }

    public Alarm getAlarm(String id) {
        return alarms.get(id);
    }

    public boolean addAlarm(Alarm alarm) {
        if (alarm == null || alarm.id == null) {
            return false;
        }
        alarms.put(alarm.id, alarm);
        // Unlike scenes, every alarm id is appended to alarmsOrder, with no built-in exception.
        if (!alarmsOrder.contains(alarm.id)) {
            alarmsOrder.add(alarm.id);
        }
        return true;
    }

    /**
     * Removes the alarm only; the caller takes it out of alarmsOrder.
     */
    public boolean removeAlarm(String id) {
        return alarms.remove(id) != null;
    }

    public LightGroup getDataGroup(String id) {
        if (id == null) {
            return null;
        }
        return groups.get(id);
    }

    public Light getLightData(String id) {
        if (id == null) {
            return null;
        }
        return lights.get(id);
    }

    /**
     * The id of the group that lists the light, or null.
     */
    public String getGroupId(String lightId) {
        // Groups are scanned in HashMap order, so if two groups list the same light, which id
        // comes back is not fixed.
        for (LightGroup group : groups.values()) {
            if (group.lightsOrder.contains(lightId)) {
                return group.id;
            }
        }
        return null;
    }

    /**
     * The light's index in its group, or -1 when no group lists it.
     */
    public int getLightPosition(String lightId) {
        // For an unlisted light getGroupId gives null, and getDataGroup turns that into null
        // without a map lookup, giving -1.
        LightGroup group = getDataGroup(getGroupId(lightId));
        if (group == null) {
            return -1;
        }
        return group.lightsOrder.indexOf(lightId);
    }

    /**
     * Removes the light and takes it out of its group.
     */
    public boolean removeLight(String id) {
        // The result is true if the light was in the map or in any group. The flag sits on the
        // right of the || so that every group's remove still runs after a true result.
        boolean removed = lights.remove(id) != null;
        for (LightGroup group : groups.values()) {
            removed = group.lightsOrder.remove(id) || removed;
        }
        return removed;
    }

    public int numberLights() {
        return lights.size();
    }

    public int numberGroups() {
        return groups.size();
    }

    public boolean updateLightName(String id, String name) {
        Light light = getLightData(id);
        // An unknown id, a null name or an unchanged name returns false, so true means the name
        // really changed.
        if (light == null || name == null || name.equals(light.name)) {
            return false;
        }
        light.name = name;
        return true;
    }

    /**
     * A group is on when any of its lights is on.
     */
    public void updateGroupStates() {
        for (LightGroup group : groups.values()) {
            // A group with no lights, or whose lights are all missing from the map, ends up off.
            OnOffState state = OnOffState.off;
            for (String lightId : group.lightsOrder) {
                Light light = lights.get(lightId);
                if (light != null && OnOffState.on.equals(light.state)) {
                    state = OnOffState.on;
                    break;
                }
            }
            group.state = state;
        }
    }

    /**
     * Merges a received lights part. A part with groups holds the full set of lights, groups,
     * scenes and alarms: entries missing from it are dropped. Any other part only merges what it
     * names. Entries are merged field by field (null leaves a value as it is). Returns true if
     * anything changed.
     */
    public boolean update(MyLights newData) {
        if (newData == null) {
            return false;
        }
        // An empty groups map marks a partial part. For example, a part carrying only one light
        // with a new state merges that light and leaves every other entry and all order lists
        // alone.
        boolean fullSet = !newData.groups.isEmpty();
        boolean changed = false;
        if (fullSet) {
            // retainAll on a key view removes the dropped entries from the map itself, and returns
            // true only if something was removed.
            changed = lights.keySet().retainAll(newData.lights.keySet());
            changed = groups.keySet().retainAll(newData.groups.keySet()) || changed;
            changed = scenes.keySet().retainAll(newData.scenes.keySet()) || changed;
            changed = alarms.keySet().retainAll(newData.alarms.keySet()) || changed;
        }
        for (Map.Entry<String, Light> entry : newData.lights.entrySet()) {
            Light light = lights.get(entry.getKey());
            if (light == null) {
                // A new entry is stored as the received object itself.
                lights.put(entry.getKey(), entry.getValue());
                changed = true;
            } else {
                // A relay has no value, so a light that became a relay drops it.
                if (Boolean.TRUE.equals(entry.getValue().relay) && light.value != null) {
                    light.value = null;
                    changed = true;
                }
                changed = light.update(null, entry.getValue(), null) || changed;
            }
        }
        for (Map.Entry<String, LightGroup> entry : newData.groups.entrySet()) {
            LightGroup newGroup = entry.getValue();
            LightGroup group = groups.get(entry.getKey());
            if (group == null) {
                groups.put(entry.getKey(), newGroup);
                changed = true;
                continue;
            }
            // Groups are merged here field by field. A null name, state or lightsOrder keeps the
            // current value, and a non-null lightsOrder is taken over as the received list object.
            if (newGroup.name != null && !newGroup.name.equals(group.name)) {
                group.name = newGroup.name;
                changed = true;
            }
            if (newGroup.state != null && newGroup.state != group.state) {
                group.state = newGroup.state;
                changed = true;
            }
            if (newGroup.lightsOrder != null && !newGroup.lightsOrder.equals(group.lightsOrder)) {
                group.lightsOrder = newGroup.lightsOrder;
                changed = true;
            }
        }
        for (Map.Entry<String, LightScene> entry : newData.scenes.entrySet()) {
            LightScene scene = scenes.get(entry.getKey());
            if (scene == null) {
                scenes.put(entry.getKey(), entry.getValue());
                changed = true;
            } else {
                changed = scene.update(null, entry.getValue(), null) || changed;
            }
        }
        for (Map.Entry<String, Alarm> entry : newData.alarms.entrySet()) {
            Alarm alarm = alarms.get(entry.getKey());
            if (alarm == null) {
                alarms.put(entry.getKey(), entry.getValue());
                changed = true;
            } else {
                changed = alarm.update(null, entry.getValue(), null) || changed;
            }
        }
        // The order lists are replaced only for a full set, after the entries are merged, so a
        // partial part never reorders anything; a null received list keeps the current order.
        if (fullSet) {
            changed = replaceOrder(groupsOrder, newData.groupsOrder) || changed;
            changed = replaceOrder(scenesOrder, newData.scenesOrder) || changed;
            changed = replaceOrder(alarmsOrder, newData.alarmsOrder) || changed;
        }
        // The settings are merged for both full and partial parts.
        if (newData.system != null) {
            changed = system.update(newData.system, null) || changed;
        }
        return changed;
    }

    private static boolean replaceOrder(ArrayList<String> order, ArrayList<String> newOrder) {
        // An equal list counts as no change. Otherwise the contents are copied into the existing
        // list object rather than assigning newOrder.
        if (newOrder == null || newOrder.equals(order)) {
            return false;
        }
        order.clear();
        order.addAll(newOrder);
        return true;
    }
}
