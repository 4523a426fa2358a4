/*
 * Keeps the lights and groups received from the controller and derives from them the grid rows,
 * the group on/off states and the editor collections. updateLight merges each received lights part
 * into the lights map, the ordered group list and the per-group member lists, then rebuilds
 * expandedLights, the flat row list the grid reads by position. Local edits (adding, deleting and
 * expanding groups, dragging lights) change the same structures and go through the same rebuild.
 * Grid changes are sent as a whole-list replacement whenever the shown ids differ. Messages go to
 * the controller through LightController and Messages, and group changes are announced with local
 * broadcasts.
 */
package com.renrilin.advantage.data;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renrilin.advantage.AppPrefs;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.lights.LightController;
import com.renrilin.advantage.mode.OnOffState;
import com.renrilin.advantage.model.MasterStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The lights as the phone shows them. Groups are Light rows of type 1 and lights rows of type 2
 * (dimmable) or 3 (relay); getLight finds both. The grid lists each group followed by its lights
 * while the group is expanded. The scene and alarm editors work on their own copies
 * (lightsAndGroupsForScene, lightsAndGroupsForAlarm), in which enableInScene marks the included
 * lights.
 * <p>
 * Updates from the master are held back while updates are blocked or a light is being dragged,
 * and applied when that ends. Grid changes reach the single LightChangeListener only while the
 * grid is not paused; changes made while paused are shown by a full refresh when it resumes.
 * Callers hold the MasterStore class lock.
 */
public class LightStore {
    private static final String TAG = "LightStore";

    public interface LightChangeListener {
        void onLightsRemoved(String changeMessage, int fromPosition, int removeCount);

        void onLightsAdded(String changeMessage, int toPosition, int addCount);

        void onLightMoved(String changeMessage, int fromPosition, int toPosition);

        void onLightUpdated(int position);

        void requestScrollToPosition(int position);
    }

    public interface AlarmNameListener {
        void onAlarmNameUpdated(String newName);
    }

    /**
     * The scene and alarm open in their editors; their lights maps decide which lights the editor
     * collections mark as included.
     */
    public LightScene editSceneData = new LightScene();
    public Alarm editAlarmData = new Alarm();
    /**
     * When set, the matching init method drops the edited lights map, so no light starts included.
     */
    public boolean newScene;
    public boolean newAlarm;
    /**
     * Favourite scene ids in the stored order, filled by initFavouritesScenes.
     */
    public final ArrayList<String> favScenes = new ArrayList<>();
    public final ArrayList<Light> lightsAndGroupsForScene = new ArrayList<>();
    public final ArrayList<Light> lightsAndGroupsForAlarm = new ArrayList<>();

    /**
     * Lights by id; group rows are kept in groups and are never added here.
     */
    private final HashMap<String, Light> lights = new HashMap<>();
    private final ArrayList<Light> groups = new ArrayList<>();
    /**
     * Member light ids of each group in display order; updateLight and addGroup give every group
     * in groups an entry, and the loops over groups read it without a null check.
     */
    private final HashMap<String, ArrayList<String>> groupLights = new HashMap<>();
    /**
     * A group not listed here is expanded, so new groups start expanded.
     */
    private final HashSet<String> collapsedGroups = new HashSet<>();
    /**
     * The grid rows: each group row, followed by its lights when expanded; rebuilt from scratch
     * except while a light is dragged.
     */
    private final ArrayList<Light> expandedLights = new ArrayList<>();

    private LightChangeListener lightChangeListener;
    private AlarmNameListener alarmNameListener;
    private boolean blockLightUpdates;
    /**
     * pendingUpdate is the latest held-back system; pendingFullSet is the latest held-back one
     * that had groups, kept apart so that a later partial part cannot hide it.
     */
    private AirSystem pendingUpdate;
    private AirSystem pendingFullSet;
    private boolean lightsPaused = true;
    private boolean changedWhilePaused;
    private int countShownWhenPaused;
    /**
     * Id of the light being dragged, or "" when none; while non-empty, updates from the master are
     * held back.
     */
    private String lightBeingMoved = "";
    /**
     * Set by updatePosition and consumed when the drag ends, to send the new place to the
     * controller.
     */
    private String movedLightId;

    // region updates from the master

    /**
     * Merges the lights part of a received system. A part with groups holds the full set of groups
     * and lights; a part without groups only merges the lights it names.
     */
    public void updateLight(Context context, AirSystem airSystem) {
        if (airSystem == null || airSystem.myLights == null) {
            return;
        }
        // A part with groups is remembered as the held full set as well as the latest update.
        if (blockLightUpdates || !lightBeingMoved.isEmpty()) {
            if (!airSystem.myLights.groups.isEmpty()) pendingFullSet = airSystem;
            pendingUpdate = airSystem;
            return;
        }
        // A held full set is applied first by a nested call, so that a partial part arriving after
        // it merges on top of the full group structure instead of losing it; the nested call finds
        // pendingFullSet already cleared, so it does not recurse again.
        if (pendingFullSet != null && pendingFullSet != airSystem) {
            AirSystem fullSet = pendingFullSet;
            pendingFullSet = null;
            updateLight(context, fullSet);
        }
        pendingFullSet = null;
        pendingUpdate = null;
        MyLights myLights = airSystem.myLights;
        // Row ids and count from before the merge, used by gridChanged to decide on a refresh.
        int oldCount = expandedLights.size();
        List<String> oldIds = ids(expandedLights);
        ArrayList<String> changedGroups = new ArrayList<>();

        // Only a part with groups is the full set; any other part just merges.
        boolean fullSet = !myLights.groups.isEmpty();
        // Only a full set removes lights that are absent from the received map.
        if (fullSet) {
            lights.keySet().retainAll(myLights.lights.keySet());
        }
        for (Map.Entry<String, Light> entry : myLights.lights.entrySet()) {
            Light received = entry.getValue();
            Light light = lights.get(entry.getKey());
            if (light == null) {
                light = new Light();
                light.id = entry.getKey();
                lights.put(light.id, light);
            }
            // A relay has no value, and a light with a value is no relay.
            boolean changed = false;
            // For example, a light holding value 50 that arrives with relay true loses its value,
            // and one holding a relay flag that arrives with a value loses the flag; changed
            // forces doUpdate even when update reports nothing new.
            if (Boolean.TRUE.equals(received.relay) && light.value != null) {
                light.value = null;
                changed = true;
            } else if (received.value != null && light.relay != null) {
                light.relay = null;
                changed = true;
            }
            // The type uses light.value from before update runs, so an entry with neither relay
            // nor value, for a light that held value 40, gives type 2 rather than 3.
            light.type = (Boolean.TRUE.equals(received.relay)
                    || (received.value == null && light.value == null)) ? 3 : 2;
            if (light.update(null, received, null) || changed) {
                if (context != null) light.doUpdate(context);
            }
        }

        if (fullSet) {
            ArrayList<String> order = new ArrayList<>();
            // Group order follows groupsOrder, keeping ids that are present and not repeated;
            // groups that are not listed follow, sorted by id.
            for (String id : myLights.groupsOrder) {
                if (myLights.groups.containsKey(id) && !order.contains(id)) order.add(id);
            }
            ArrayList<String> unlisted = new ArrayList<>(myLights.groups.keySet());
            unlisted.removeAll(order);
            Collections.sort(unlisted);
            order.addAll(unlisted);

            ArrayList<Light> newGroups = new ArrayList<>();
            for (String id : order) {
                LightGroup received = myLights.groups.get(id);
                Light group = getGroup(id);
                // A new group starts off, and its real state comes from updateGroupState below;
                // new, renamed and re-membered groups are collected for the broadcast.
                if (group == null) {
                    group = new Light(id, received.name, OnOffState.off);
                    group.type = 1;
                    changedGroups.add(id);
                } else if (received.name != null && !received.name.equals(group.name)) {
                    group.name = received.name;
                    changedGroups.add(id);
                    if (context != null) group.doUpdate(context);
                }
                newGroups.add(group);
                ArrayList<String> members = new ArrayList<>();
                // Members keep the received order but drop unknown lights and repeats.
                if (received.lightsOrder != null) {
                    for (String lightId : received.lightsOrder) {
                        if (lights.containsKey(lightId) && !members.contains(lightId)) {
                            members.add(lightId);
                        }
                    }
                }
                if (!members.equals(groupLights.get(id))) {
                    groupLights.put(id, members);
                    if (!changedGroups.contains(id)) changedGroups.add(id);
                }
            }
            // Groups missing from the new order lose their member lists and count as changed.
            for (Light group : groups) {
                if (!order.contains(group.id)) {
                    groupLights.remove(group.id);
                    changedGroups.add(group.id);
                }
            }
            // A pure reorder changes no group, so the first group is recorded to make the
            // broadcast go out; order is non-empty here because a full set has at least one group.
            if (!ids(groups).equals(order) && changedGroups.isEmpty()) {
                changedGroups.add(order.get(0));
            }
            groups.clear();
            groups.addAll(newGroups);
        }
        // lights that left the system leave their groups too
        for (Map.Entry<String, ArrayList<String>> entry : groupLights.entrySet()) {
            if (entry.getValue().retainAll(lights.keySet()) && !changedGroups.contains(entry.getKey())) {
                changedGroups.add(entry.getKey());
            }
        }

        // Every group state is recomputed from its members, with doUpdate only on a change.
        for (Light group : groups) {
            updateGroupState(context, group);
        }
        rebuildExpandedLights();
        gridChanged(oldIds, oldCount);
        if (!changedGroups.isEmpty()) {
            // Only the first changed group id is broadcast, even when several changed.
            broadcastGroupUpdate(context, changedGroups.get(0));
        }

        // The controller renames an alarm after its light; the alarm being edited follows.
        Alarm alarm = myLights.alarms.get(editAlarmData.id);
        if (alarm != null && alarm.name != null && !alarm.name.isEmpty()
                && !alarm.name.equals(editAlarmData.name)) {
            editAlarmData.name = alarm.name;
            if (alarmNameListener != null) alarmNameListener.onAlarmNameUpdated(alarm.name);
        }
    }

    // endregion

    // region lookups

    /**
     * A light or a group row.
     */
    public Light getLight(String id) {
        // Lights are checked first; a group is then found by a linear search of groups.
        if (id == null) return null;
        Light light = lights.get(id);
        return light != null ? light : getGroup(id);
    }

    /**
     * The ids of the lights, group by group.
     */
    public ArrayList<String> getLightList() {
        // Lights that are in no group are left out of this list.
        ArrayList<String> list = new ArrayList<>();
        for (Light group : groups) {
            list.addAll(groupLights.get(group.id));
        }
        return list;
    }

    public int numberOfGroups() {
        return groups.size();
    }

    public Light getGroupByNumber(int number) {
        if (number < 0 || number >= groups.size()) return null;
        return groups.get(number);
    }

    /**
     * Returns null when the light is in no group.
     */
    public String getGroupIdOfLight(String lightId) {
        for (Map.Entry<String, ArrayList<String>> entry : groupLights.entrySet()) {
            if (entry.getValue().contains(lightId)) return entry.getKey();
        }
        return null;
    }

    private Light getGroup(String id) {
        for (Light group : groups) {
            if (group.id.equals(id)) return group;
        }
        return null;
    }

    // endregion

    // region groups

    /**
     * Appends a new group row, with no lights and expanded.
     */
    public void addGroup(Light group) {
        // Refused when the id already names a light or a group; the controller is not told of the
        // new group here.
        if (group == null || group.id == null || getLight(group.id) != null) return;
        group.type = 1;
        if (group.state == null) group.state = OnOffState.off;
        List<String> oldIds = ids(expandedLights);
        int oldCount = expandedLights.size();
        groups.add(group);
        // The empty member list keeps the loops over groups from reading null.
        groupLights.put(group.id, new ArrayList<String>());
        collapsedGroups.remove(group.id);
        rebuildExpandedLights();
        gridChanged(oldIds, oldCount);
    }

    /**
     * Moves the light to the end of the group, as the controller does for position 100.
     */
    public void addLightToGroup(String lightId, String groupId) {
        ArrayList<String> target = groupLights.get(groupId);
        if (target == null || !lights.containsKey(lightId)) return;
        List<String> oldIds = ids(expandedLights);
        int oldCount = expandedLights.size();
        // Removing the light from every list first takes it out of its old group before appending.
        for (ArrayList<String> members : groupLights.values()) {
            members.remove(lightId);
        }
        target.add(lightId);
        // Both the old and the new group may change state; with a null context no doUpdate runs.
        for (Light group : groups) {
            updateGroupState(null, group);
        }
        rebuildExpandedLights();
        gridChanged(oldIds, oldCount);
    }

    /**
     * Removes the group; its lights go to the end of g0, as on the controller. g0 is never
     * deleted.
     */
    public void deleteGroup(Context context, String groupId) {
        Light group = getGroup(groupId);
        if (group == null || "g0".equals(groupId)) return;
        List<String> oldIds = ids(expandedLights);
        int oldCount = expandedLights.size();
        // Members are appended to the end of g0 in their old order; without g0 they end up in no
        // group, and so are absent from the grid and from getLightList.
        ArrayList<String> members = groupLights.remove(groupId);
        ArrayList<String> ungrouped = groupLights.get("g0");
        if (ungrouped != null && members != null) {
            ungrouped.addAll(members);
            updateGroupState(context, getGroup("g0"));
        }
        groups.remove(group);
        collapsedGroups.remove(groupId);
        rebuildExpandedLights();
        gridChanged(oldIds, oldCount);
        // The broadcast names the deleted group.
        broadcastGroupUpdate(context, groupId);
    }

    /**
     * Code 3 turns every light of the group on and 4 turns them off; the controller is sent the
     * group with the new state.
     */
    public void setGroupState(Context context, String groupId, int code) {
        Light group = getGroup(groupId);
        if (group == null || (code != 3 && code != 4)) return;
        OnOffState state = code == 3 ? OnOffState.on : OnOffState.off;
        // Lights are switched locally and the group state recomputed before the message is sent;
        // no grid listener call is made.
        for (String lightId : groupLights.get(groupId)) {
            Light light = lights.get(lightId);
            if (light != null && light.state != state) {
                light.state = state;
                if (context != null) light.doUpdate(context);
            }
        }
        updateGroupState(context, group);
        // The message carries only the group id and the new state.
        LightGroup message = new LightGroup(groupId);
        message.state = state;
        LightController.getInstance().sendLightGroup(context, message);
    }

    /**
     * Brings the state of the light's group in line with its lights.
     */
    public void checkGroupState(Context context, MasterStore masterStore, String lightId) {
        // A light in no group gives a null id, for which getGroup finds nothing.
        Light group = getGroup(getGroupIdOfLight(lightId));
        if (group != null) {
            updateGroupState(context, group);
        }
    }

    /**
     * A group is on when any of its lights is on.
     */
    private void updateGroupState(Context context, Light group) {
        if (group == null) return;
        OnOffState state = OnOffState.off;
        // Member ids missing from lights are ignored, and a group with no lights stays off.
        for (String lightId : groupLights.get(group.id)) {
            Light light = lights.get(lightId);
            if (light != null && light.state == OnOffState.on) {
                state = OnOffState.on;
                break;
            }
        }
        // doUpdate runs only on an actual change and only with a context.
        if (state != group.state) {
            group.state = state;
            if (context != null) group.doUpdate(context);
        }
    }

    // endregion

    // region the grid

    public int numberOfExpandedLightsToShow() {
        return expandedLights.size();
    }

    public Light getExpandedLightByPosition(int position) {
        if (position < 0 || position >= expandedLights.size()) return null;
        return expandedLights.get(position);
    }

    public int getExpandedLightPosition(String id) {
        for (int i = 0; i < expandedLights.size(); i++) {
            if (expandedLights.get(i).id.equals(id)) return i;
        }
        return -1;
    }

    public boolean isGroupExpanded(String groupId) {
        return groupId != null && !collapsedGroups.contains(groupId);
    }

    /**
     * Shows or hides the group's lights below its row. Returns 1 when the group is now expanded.
     */
    public int toggleExpandedGroup(String groupId) {
        // position is the group's row, and its lights occupy the count rows after it.
        int position = getExpandedLightPosition(groupId);
        ArrayList<String> members = groupLights.get(groupId);
        if (position < 0 || members == null) return 0;
        int count = members.size();
        // Collapsing a group at row 3 with 2 lights reports rows 4 and 5 as removed; the result is
        // 0 whether or not the listener was told.
        if (isGroupExpanded(groupId)) {
            collapsedGroups.add(groupId);
            rebuildExpandedLights();
            if (!notifyGrid()) return 0;
            lightChangeListener.onLightsRemoved(groupId, position + 1, count);
            return 0;
        }
        collapsedGroups.remove(groupId);
        rebuildExpandedLights();
        // Expanding an empty group sends nothing; otherwise the grid is asked to scroll to the
        // last light of the group, row position + count.
        if (notifyGrid() && count > 0) {
            lightChangeListener.onLightsAdded(groupId, position + 1, count);
            lightChangeListener.requestScrollToPosition(position + count);
        }
        return 1;
    }

    /**
     * A light dragged to a grid position joins the group whose row is above it, at that place.
     * The controller is told when the drag ends (lightBeingMoved with "").
     */
    public void updatePosition(Context context, String lightId, int toPosition) {
        int fromPosition = getExpandedLightPosition(lightId);
        Light light = lights.get(lightId);
        // Row 0 is the first group row, so a light cannot be dropped there, and a position past
        // the last row is ignored.
        if (light == null || fromPosition < 0 || toPosition <= 0
                || toPosition >= expandedLights.size()) {
            return;
        }
        // The rows are edited in place during the drag, so the grid keeps the dragged order
        // without a rebuild.
        expandedLights.remove(fromPosition);
        expandedLights.add(toPosition, light);
        // Rows [g0, a, b, g1, c]: dragging a to 4 gives [g0, b, g1, c, a], the walk up stops at 2
        // (g1), and a goes to index 4 - 2 - 1 = 1 of g1's members, after c.
        int header = toPosition - 1;
        while (header > 0 && expandedLights.get(header).type != 1) header--;
        String groupId = expandedLights.get(header).id;
        ArrayList<String> target = groupLights.get(groupId);
        if (target == null) return;
        for (ArrayList<String> members : groupLights.values()) {
            members.remove(lightId);
        }
        // The min keeps the insert index within the member list.
        target.add(Math.min(toPosition - header - 1, target.size()), lightId);
        movedLightId = lightId;
        for (Light group : groups) {
            updateGroupState(context, group);
        }
    }

    /**
     * Records the light being dragged; "" ends the drag. Then a moved light is sent to the
     * controller and held-back updates are applied.
     */
    public void lightBeingMoved(Context context, boolean moving, String lightId) {
        // A null id counts as "", which ends the drag.
        lightBeingMoved = lightId == null ? "" : lightId;
        if (!lightBeingMoved.isEmpty()) return;
        if (movedLightId != null) {
            String groupId = getGroupIdOfLight(movedLightId);
            if (groupId != null) {
                // The controller position is 1-based, so the first member is sent as 1.
                int position = groupLights.get(groupId).indexOf(movedLightId) + 1;
                Messages.sendMessage(context, "setLightToGroup",
                        "id=" + movedLightId + "&groupId=" + groupId + "&position=" + position);
                broadcastGroupUpdate(context, groupId);
            }
            movedLightId = null;
            // shownIds is the dragged order the grid already shows, so a refresh is sent only when
            // the rebuilt rows differ from it.
            List<String> shownIds = ids(expandedLights);
            rebuildExpandedLights();
            gridChanged(shownIds, shownIds.size());
        }
        // Held-back updates are applied only when updates are not also blocked.
        if (!blockLightUpdates && pendingUpdate != null && context != null) {
            updateLight(context, pendingUpdate);
        }
    }

    private void rebuildExpandedLights() {
        expandedLights.clear();
        for (Light group : groups) {
            expandedLights.add(group);
            if (isGroupExpanded(group.id)) {
                // A collapsed group keeps its own row and hides only its lights.
                for (String lightId : groupLights.get(group.id)) {
                    expandedLights.add(lights.get(lightId));
                }
            }
        }
    }

    private boolean notifyGrid() {
        if (lightsPaused) {
            changedWhilePaused = true;
            return false;
        }
        return lightChangeListener != null;
    }

    /**
     * Tells the grid to redraw when the rows it shows changed.
     */
    private void gridChanged(List<String> oldIds, int oldCount) {
        // Unchanged ids mean no listener call, even when the content of the rows changed.
        if (oldIds.equals(ids(expandedLights)) || !notifyGrid()) return;
        lightChangeListener.onLightsRemoved("lights", 0, oldCount);
        lightChangeListener.onLightsAdded("lights", 0, expandedLights.size());
    }

    private static List<String> ids(List<Light> list) {
        ArrayList<String> ids = new ArrayList<>();
        for (Light light : list) {
            ids.add(light.id);
        }
        return ids;
    }

    // endregion

    // region scene and alarm editors

    public void initFavouritesScenes(Context context) {
        favScenes.clear();
        // The preference is one comma-separated string; blank entries and surrounding spaces are
        // dropped, so "s1, ,s2" gives [s1, s2].
        for (String id : AppPrefs.getScenesFavourites(context).split(",")) {
            if (!id.trim().isEmpty()) favScenes.add(id.trim());
        }
    }

    /**
     * Fills lightsAndGroupsForScene with copies of every group and light. A light is included
     * when the scene holds it, with the scene's state and value; a new scene holds none.
     */
    public void initLightsAndGroupsForScene() {
        if (newScene) editSceneData.lights = null;
        fillEditCollection(lightsAndGroupsForScene, editSceneData.lights);
    }

    public void initLightsAndGroupsForAlarm() {
        if (newAlarm) editAlarmData.lights = null;
        fillEditCollection(lightsAndGroupsForAlarm, editAlarmData.lights);
    }

    /**
     * The rows mirror the grid with every group expanded and are built from copies, so editor
     * changes stay out of the live lights.
     */
    private void fillEditCollection(ArrayList<Light> collection, HashMap<String, Light> included) {
        int oldCount = collection.size();
        collection.clear();
        for (Light group : groups) {
            Light groupCopy = new Light();
            groupCopy.update(null, group, null);
            // A group's flag starts false and turns true when any of its lights is included.
            groupCopy.enableInScene = false;
            collection.add(groupCopy);
            for (String lightId : groupLights.get(group.id)) {
                Light copy = new Light();
                copy.update(null, lights.get(lightId), null);
                Light inScene = included == null ? null : included.get(lightId);
                copy.enableInScene = inScene != null;
                if (inScene != null) {
                    groupCopy.enableInScene = true;
                    if (inScene.state != null) copy.state = inScene.state;
                    if (inScene.value != null) copy.value = inScene.value;
                }
                collection.add(copy);
            }
        }
        // This uses the same listener as the grid, with the message "edit", and calls it even
        // while the grid is paused.
        if (lightChangeListener != null) {
            if (oldCount > 0) lightChangeListener.onLightsRemoved("edit", 0, oldCount);
            lightChangeListener.onLightsAdded("edit", 0, collection.size());
        }
    }

    public Light getLightAtPositionForSceneEdit(int position) {
        if (position < 0 || position >= lightsAndGroupsForScene.size()) return null;
        return lightsAndGroupsForScene.get(position);
    }

    public Light getLightAtPositionForAlarmEdit(int position) {
        if (position < 0 || position >= lightsAndGroupsForAlarm.size()) return null;
        return lightsAndGroupsForAlarm.get(position);
    }

    public Light getLightForSceneEdit(String id) {
        return find(lightsAndGroupsForScene, id);
    }

    public Light getLightForAlarmEdit(String id) {
        return find(lightsAndGroupsForAlarm, id);
    }

    private static Light find(List<Light> collection, String id) {
        if (id == null) return null;
        for (Light light : collection) {
            if (id.equals(light.id)) return light;
        }
        return null;
    }

    public ArrayList<Light> getLightsInGroupFromEditSceneCollection(String groupId) {
        ArrayList<Light> result = new ArrayList<>();
        ArrayList<String> members = groupLights.get(groupId);
        if (members == null) return result;
        // Members follow the live group list and are looked up by id in the scene collection; ids
        // missing there are skipped.
        for (String lightId : members) {
            Light light = getLightForSceneEdit(lightId);
            if (light != null) result.add(light);
        }
        return result;
    }

    /**
     * A group counts as included while any of its lights is. In the alarm editor a new alarm
     * takes the name of the first light included, as the controller names alarms after lights.
     */
    public void checkAndUpdateGroupIncludedStateInEditSceneForALight(Light light) {
        ArrayList<Light> collection;
        // The passed copy's membership in a collection picks which editor is meant; a light in
        // neither collection is ignored.
        if (lightsAndGroupsForScene.contains(light)) {
            collection = lightsAndGroupsForScene;
        } else if (lightsAndGroupsForAlarm.contains(light)) {
            collection = lightsAndGroupsForAlarm;
        } else {
            return;
        }
        // A group row uses its own id; a light uses the id of its live group.
        String groupId = light.type != null && light.type == 1 ? light.id : getGroupIdOfLight(light.id);
        Light group = find(collection, groupId);
        ArrayList<String> members = groupLights.get(groupId);
        if (group != null && members != null) {
            boolean included = false;
            for (String lightId : members) {
                Light member = find(collection, lightId);
                if (member != null && Boolean.TRUE.equals(member.enableInScene)) {
                    included = true;
                    break;
                }
            }
            // Going through Boolean.valueOf makes a null flag differ from false, so a null flag is
            // always rewritten and reported.
            if (!Boolean.valueOf(included).equals(group.enableInScene)) {
                group.enableInScene = included;
                if (lightChangeListener != null) {
                    // The position is the group's index in the editor collection, not in the grid.
                    lightChangeListener.onLightUpdated(collection.indexOf(group));
                }
            }
        }
        // Only an included light row fills an empty alarm name; a name that is already set is
        // kept.
        if (collection == lightsAndGroupsForAlarm && Boolean.TRUE.equals(light.enableInScene)
                && (light.type == null || light.type != 1)
                && (editAlarmData.name == null || editAlarmData.name.isEmpty())) {
            editAlarmData.name = light.name;
            if (alarmNameListener != null) alarmNameListener.onAlarmNameUpdated(light.name);
        }
    }

    public void notifyLightInEditSceneUpdateListener(String lightId) {
        // indexOf gives -1 when the light is not in the scene collection, and then no call is
        // made.
        int position = lightsAndGroupsForScene.indexOf(getLightForSceneEdit(lightId));
        if (position >= 0 && lightChangeListener != null) {
            lightChangeListener.onLightUpdated(position);
        }
    }

    // endregion

    // region flow control

    /**
     * While blocked, updates from the master wait; unblocking with a context applies the latest.
     */
    public void setBlockLightUpdates(Context context, boolean block) {
        blockLightUpdates = block;
        // While a drag is in progress the update stays held, and lightBeingMoved applies it when
        // the drag ends.
        if (!block && context != null && pendingUpdate != null && lightBeingMoved.isEmpty()) {
            updateLight(context, pendingUpdate);
        }
    }

    public void setLightsPaused(boolean paused) {
        // Only the running-to-paused edge records the shown row count, so the refresh on resume
        // removes exactly what the grid held.
        if (paused && !lightsPaused) {
            countShownWhenPaused = expandedLights.size();
            changedWhilePaused = false;
        }
        lightsPaused = paused;
        if (!paused && changedWhilePaused) {
            changedWhilePaused = false;
            if (lightChangeListener != null) {
                lightChangeListener.onLightsRemoved("lights", 0, countShownWhenPaused);
                lightChangeListener.onLightsAdded("lights", 0, expandedLights.size());
            }
        }
    }

    public void setOnLightChangeListener(LightChangeListener listener) {
        lightChangeListener = listener;
    }

    public void setOnAlarmNameChangeListener(AlarmNameListener listener) {
        alarmNameListener = listener;
    }

    public void clear() {
        // Row ids are taken first so that the grid is told the list is now empty; listeners, the
        // pause and block flags and favScenes are kept.
        List<String> oldIds = ids(expandedLights);
        int oldCount = expandedLights.size();
        lights.clear();
        groups.clear();
        groupLights.clear();
        collapsedGroups.clear();
        expandedLights.clear();
        lightsAndGroupsForScene.clear();
        lightsAndGroupsForAlarm.clear();
        // Fresh editor objects replace the old ones, so anything still holding the old objects
        // keeps their content.
        editSceneData = new LightScene();
        editAlarmData = new Alarm();
        pendingUpdate = null;
        pendingFullSet = null;
        movedLightId = null;
        gridChanged(oldIds, oldCount);
    }

    private static void broadcastGroupUpdate(Context context, String groupId) {
        // A null context skips both the log and the broadcast; the intent carries the group id as
        // "groupId".
        if (context == null) return;
        Log.d(TAG, "group update " + groupId);
        Intent intent = new Intent("com.renrilin.advantage.lightGroupUpdate");
        intent.putExtra("groupId", groupId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // endregion
}
