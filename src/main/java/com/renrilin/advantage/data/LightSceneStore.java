/*
 * Holds the scenes received from the controller, with built-in scenes kept by id and custom scenes
 * kept in display order, and drives the scene list through one listener. updateScene rebuilds the
 * custom list from a lights part that has groups, reusing existing LightScene objects by id.
 * Updates can be held back with setBlockSceneUpdates, which keeps only the latest one. While
 * paused, listener calls are replaced by one full refresh on resume. A change in the number of
 * custom scenes is also announced with a local broadcast.
 */
package com.renrilin.advantage.data;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The scenes as the phone shows them: the built-in scenes s0 to s4 by id (getMasterScene) and the
 * custom ("real") scenes in display order. The scene list shows the custom scenes and, while
 * there are fewer than eight, one empty slot for a new scene (getSceneAtPosition gives null
 * there). Stored scenes are copies, so the editor's scene can be added without being shared.
 * Callers hold the MasterStore class lock.
 */
public class LightSceneStore {
    /**
     * Custom scene ids run from s10001 to s10008.
     */
    private static final int MAX_NO_OF_REAL_SCENES = 8;

    public interface SceneChangeListener {
        void onSceneRemoved(String sceneId, int groupPos, int scenePos);

        void onSceneAdded(String sceneId, int groupPos, int scenePos);

        void onSceneUpdated(String sceneId, int groupPos);
    }

    private final HashMap<String, LightScene> masterScenes = new HashMap<>();
    private final ArrayList<LightScene> scenes = new ArrayList<>();
    private SceneChangeListener sceneChangeListener;
    private boolean blockSceneUpdates;
    private AirSystem pendingUpdate;
    private boolean scenesPaused = true;
    private boolean changedWhilePaused;
    private int countShownWhenPaused;

    /**
     * Takes the received scenes: scenes the system no longer holds are dropped, the others merged.
     */
    public void updateScene(Context context, AirSystem airSystem) {
        // Without a lights part there is nothing to merge.
        if (airSystem == null || airSystem.myLights == null) {
            return;
        }
        // Each blocked system overwrites the previous one, so unblocking applies only the newest.
        if (blockSceneUpdates) {
            pendingUpdate = airSystem;
            return;
        }
        pendingUpdate = null;
        MyLights myLights = airSystem.myLights;
        // Only a lights part with groups holds the full set of scenes.
        if (myLights.groups.isEmpty()) {
            return;
        }
        // Snapshots taken before the rebuild: the custom count for the broadcast, the row count
        // (including the empty slot) for the removal notice, and the shown ids to detect a visible
        // change.
        int oldRealCount = scenes.size();
        int oldCount = numberOfScenes();
        List<String> oldIds = ids();

        // Existing custom scenes are indexed by id so that their objects are reused below.
        HashMap<String, LightScene> custom = new HashMap<>();
        for (LightScene scene : scenes) {
            custom.put(scene.id, scene);
        }
        ArrayList<String> order = new ArrayList<>();
        // A listed id is skipped when it is absent from the scenes map, is built-in, or is a
        // repeat.
        for (String id : myLights.scenesOrder) {
            if (myLights.scenes.containsKey(id) && !MyLights.isBuiltInScene(id) && !order.contains(id)) {
                order.add(id);
            }
        }
        // Built-in scenes the system no longer holds are dropped; the others are updated in place
        // or created.
        masterScenes.keySet().retainAll(myLights.scenes.keySet());
        ArrayList<String> unlisted = new ArrayList<>();
        for (Map.Entry<String, LightScene> entry : myLights.scenes.entrySet()) {
            String id = entry.getKey();
            if (MyLights.isBuiltInScene(id)) {
                LightScene scene = masterScenes.get(id);
                if (scene == null) {
                    scene = new LightScene();
                    masterScenes.put(id, scene);
                }
                scene.update(context, entry.getValue(), null);
            } else if (!order.contains(id)) {
                unlisted.add(id);
            }
        }
        // Custom scenes missing from scenesOrder follow the listed ones, sorted as id strings, so
        // their place is the same from update to update.
        Collections.sort(unlisted);
        order.addAll(unlisted);

        // The list is replaced wholesale, so custom scenes absent from order disappear.
        scenes.clear();
        for (String id : order) {
            LightScene scene = custom.get(id);
            if (scene == null) {
                scene = new LightScene();
            }
            scene.update(context, myLights.scenes.get(id), null);
            scenes.add(scene);
        }
        // Only a change in which ids are shown, or in their order, triggers a full refresh; new
        // content under the same ids calls no listener.
        if (!oldIds.equals(ids())) {
            listChanged(oldCount);
        }
        // The broadcast goes out only when the number of custom scenes changed.
        if (oldRealCount != scenes.size()) {
            broadcastNumberOfScenes(context);
        }
    }

    /**
     * A custom scene by id.
     */
    public LightScene getScene(String id) {
        // Searches only the custom scenes, never the built-in map.
        if (id == null) return null;
        for (LightScene scene : scenes) {
            if (id.equals(scene.id)) return scene;
        }
        return null;
    }

    /**
     * A built-in scene as the system holds it, or null.
     */
    public LightScene getMasterScene(String id) {
        return masterScenes.get(id);
    }

    public LightScene getSceneAtPosition(int position) {
        // Positions past the custom scenes, including the empty slot, give null.
        if (position < 0 || position >= scenes.size()) return null;
        return scenes.get(position);
    }

    /**
     * The rows of the scene list: the custom scenes plus the empty slot.
     */
    public int numberOfScenes() {
        // Three custom scenes give 4 rows; eight give 8, because the slot is gone.
        return scenes.size() < MAX_NO_OF_REAL_SCENES ? scenes.size() + 1 : scenes.size();
    }

    public int numberOfRealScenes() {
        return scenes.size();
    }

    /**
     * Stores a copy of the scene at the position (a built-in scene by its id).
     */
    public boolean addScene(Context context, LightScene scene, int position) {
        if (scene == null || scene.id == null) {
            return false;
        }
        // A built-in scene replaces any held under its id and never touches the list, the listener
        // or the broadcast.
        LightScene copy = new LightScene();
        copy.update(null, scene, null);
        if (MyLights.isBuiltInScene(scene.id)) {
            masterScenes.put(copy.id, copy);
            return true;
        }
        // Refuses a duplicate id and a ninth custom scene by returning false.
        if (getScene(scene.id) != null || scenes.size() >= MAX_NO_OF_REAL_SCENES) {
            return false;
        }
        // A negative position inserts at the front; one past the end appends.
        position = Math.max(0, Math.min(position, scenes.size()));
        int oldCount = numberOfScenes();
        scenes.add(position, copy);
        if (notifyList()) {
            sceneChangeListener.onSceneAdded(copy.id, position, 1);
            // With 7 scenes the list shows 8 rows with the slot at 7; after the insert the slot
            // has shifted to 8 and is removed there, leaving 8 rows.
            if (numberOfScenes() == oldCount) {
                // the empty slot made way for the scene
                sceneChangeListener.onSceneRemoved(null, oldCount, 1);
            }
        }
        broadcastNumberOfScenes(context);
        return true;
    }

    public void deleteScene(Context context, String id) {
        // A built-in id leaves only the map, with no listener call or broadcast.
        if (masterScenes.remove(id) != null) {
            return;
        }
        LightScene scene = getScene(id);
        if (scene == null) {
            return;
        }
        int position = scenes.indexOf(scene);
        int oldCount = numberOfScenes();
        scenes.remove(position);
        if (notifyList()) {
            sceneChangeListener.onSceneRemoved(id, position, 1);
            // Going from 8 scenes (8 rows, no slot) to 7 gives 8 rows again, so the slot is
            // announced at index 7, after the last scene.
            if (numberOfScenes() == oldCount) {
                // the empty slot comes back at the end
                sceneChangeListener.onSceneAdded(null, scenes.size(), 1);
            }
        }
        broadcastNumberOfScenes(context);
    }

    /**
     * Compares names exactly across custom and built-in scenes; a null name never counts as a
     * duplicate.
     */
    public boolean checkDuplicateName(String name) {
        if (name == null) return false;
        for (LightScene scene : scenes) {
            if (name.equals(scene.name)) return true;
        }
        for (LightScene scene : masterScenes.values()) {
            if (name.equals(scene.name)) return true;
        }
        return false;
    }

    /**
     * While blocked, updates from the master wait; unblocking with a context applies the latest.
     */
    public void setBlockSceneUpdates(Context context, boolean block) {
        // Unblocking with a null context keeps the pending system until a later unblock or the
        // next update.
        blockSceneUpdates = block;
        if (!block && context != null && pendingUpdate != null) {
            updateScene(context, pendingUpdate);
        }
    }

    /**
     * While paused the scene list is not told of changes; resuming redraws it if any were made.
     */
    public void setScenesPaused(Context context, boolean paused) {
        // Only the running-to-paused edge records the shown row count, so a second pause does not
        // overwrite it.
        if (paused && !scenesPaused) {
            countShownWhenPaused = numberOfScenes();
            changedWhilePaused = false;
        }
        scenesPaused = paused;
        if (!paused && changedWhilePaused) {
            changedWhilePaused = false;
            if (sceneChangeListener != null) {
                // Removes the count that was shown when pausing rather than the current one, so
                // the adapter drops exactly the rows it holds.
                sceneChangeListener.onSceneRemoved(null, 0, countShownWhenPaused);
                sceneChangeListener.onSceneAdded(null, 0, numberOfScenes());
            }
        }
    }

    public void setOnSceneChangeListener(SceneChangeListener listener) {
        sceneChangeListener = listener;
    }

    public void clear() {
        // If there were no custom scenes, the list showed one slot row before and still shows one,
        // so no notice is needed.
        int oldCount = numberOfScenes();
        boolean hadScenes = !scenes.isEmpty();
        masterScenes.clear();
        scenes.clear();
        pendingUpdate = null;
        if (hadScenes) {
            listChanged(oldCount);
        }
    }

    /**
     * Every notifying path passes through here, so a change made while paused is remembered even
     * when no listener is set.
     */
    private boolean notifyList() {
        if (scenesPaused) {
            changedWhilePaused = true;
            return false;
        }
        return sceneChangeListener != null;
    }

    private void listChanged(int oldCount) {
        if (notifyList()) {
            sceneChangeListener.onSceneRemoved(null, 0, oldCount);
            sceneChangeListener.onSceneAdded(null, 0, numberOfScenes());
        }
    }

    private List<String> ids() {
        ArrayList<String> ids = new ArrayList<>();
        for (LightScene scene : scenes) {
            ids.add(scene.id);
        }
        return ids;
    }

    /**
     * A null context skips the broadcast; the intent carries no extras.
     */
    private static void broadcastNumberOfScenes(Context context) {
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("com.renrilin.advantage.numberOfLightSceneUpdate"));
        }
    }
}
