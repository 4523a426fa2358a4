/*
 * Checks the in-memory light stores that back the lights screens: the grid of groups and lights,
 * group on/off state, blocked updates, scene editing, scenes, alarms and favourites. Stores are
 * filled from a JSON system parsed with Gson into AirSystem, either directly through each store's
 * update method or through the MasterStore singleton. Changes are observed through a recording
 * listener and through LocalBroadcastManager receivers. Receivers get their broadcasts only after
 * the main looper is idled, so tests idle it before checking.
 */
package com.renrilin.advantage.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.renrilin.advantage.AppPrefs;
import com.renrilin.advantage.mode.OnOffState;
import com.renrilin.advantage.model.MasterStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules of the light stores that the lights screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class LightStoresTest {
    /** Two groups listed Bedrooms first; Living holds a dimmer and a relay. */
    private static final String SYSTEM = "{\"myLights\":{"
            + "\"groups\":{\"g0\":{\"id\":\"g0\",\"name\":\"Living\",\"state\":\"on\",\"lightsOrder\":[\"b700001\",\"2001001\"]},"
            + "\"g8faf1\":{\"id\":\"g8faf1\",\"name\":\"Bedrooms\",\"state\":\"on\",\"lightsOrder\":[\"1e01003\"]}},"
            + "\"groupsOrder\":[\"g8faf1\",\"g0\"],"
            + "\"lights\":{\"b700001\":{\"id\":\"b700001\",\"name\":\"Lounge\",\"state\":\"on\",\"value\":60},"
            + "\"2001001\":{\"id\":\"2001001\",\"name\":\"Dining\",\"relay\":true,\"state\":\"off\"},"
            + "\"1e01003\":{\"id\":\"1e01003\",\"name\":\"Corridor\",\"state\":\"on\",\"value\":10}},"
            + "\"scenes\":{\"s4\":{\"id\":\"s4\",\"name\":\"Sunset\",\"timerEnabled\":true},"
            + "\"s10001\":{\"id\":\"s10001\",\"name\":\"Dinner\"},\"s10002\":{\"id\":\"s10002\",\"name\":\"Movie\"}},"
            + "\"scenesOrder\":[\"s10002\",\"s10001\"],"
            + "\"alarms\":{\"t10001\":{\"id\":\"t10001\",\"name\":\"Lounge\"}},\"alarmsOrder\":[\"t10001\"]}}";

    /**
     * Robolectric's application context, shared by the stores, the broadcast manager and the
     * preferences used here.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static AirSystem system(String json) {
        return new Gson().fromJson(json, AirSystem.class);
    }

    /**
     * Walks the visible grid rows in order, so a collapsed group's lights are missing from the
     * list.
     */
    private static List<String> grid(LightStore store) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < store.numberOfExpandedLightsToShow(); i++) {
            ids.add(store.getExpandedLightByPosition(i).id);
        }
        return ids;
    }

    /**
     * Each broadcast adds its string extra to the returned list, which fills only when the main
     * looper runs. Receivers registered after a load never see that load's broadcast.
     */
    private List<String> received(String action, String extra) {
        final List<String> values = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                values.add(intent.getStringExtra(extra));
            }
        }, new IntentFilter(action));
        return values;
    }

    @Test
    public void receivedSystemGivesTheGridGroupsInOrderEachFollowedByItsLights() {
        LightStore store;
        // MasterStore is a process-wide singleton shared with other tests. The test works on it
        // under the class lock and first clears delayingUpdate and unblocks light updates, so
        // state left by another test cannot hold this apply back.
        synchronized (MasterStore.class) {
            MasterStore master = MasterStore.getInstance();
            MasterStore.delayingUpdate.set(false);
            master.lightStores.lightStore.setBlockLightUpdates(null, false);
            master.applyMasterData(context, system(SYSTEM), false);
            store = master.lightStores.lightStore;
        }

        // Groups follow groupsOrder, so Bedrooms comes first although it is listed second, and
        // each group is followed by its lights in lightsOrder.
        assertEquals(List.of("g8faf1", "1e01003", "g0", "b700001", "2001001"), grid(store));
        // Types follow the data: the group has type 1, a light with a value has type 2, and the
        // relay light has type 3.
        assertEquals(Integer.valueOf(1), store.getLight("g0").type);
        assertEquals(Integer.valueOf(2), store.getLight("b700001").type);
        assertEquals(Integer.valueOf(3), store.getLight("2001001").type);
        assertEquals("g0", store.getGroupIdOfLight("2001001"));
        assertEquals("g8faf1", store.getGroupByNumber(0).id);
        // getLightList gives only lights, in grid order with the groups left out.
        assertEquals(List.of("1e01003", "b700001", "2001001"), store.getLightList());
    }

    @Test
    public void collapsingAGroupHidesItsLightsAndTellsTheGrid() {
        LightStore store = new LightStore();
        store.updateLight(context, system(SYSTEM));
        final List<String> calls = new ArrayList<>();
        // The listener is attached and lights unpaused before calls are cleared, so only the
        // toggles below are recorded.
        store.setOnLightChangeListener(new RecordingListener(calls));
        store.setLightsPaused(false);
        calls.clear();

        // toggleExpandedGroup returns 0 when the group is now collapsed and 1 when it is expanded
        // again.
        assertEquals(0, store.toggleExpandedGroup("g8faf1"));
        assertFalse(store.isGroupExpanded("g8faf1"));
        assertEquals(List.of("g8faf1", "g0", "b700001", "2001001"), grid(store));
        // A hidden light has no grid position and reports -1.
        assertEquals(-1, store.getExpandedLightPosition("1e01003"));
        assertEquals(1, store.toggleExpandedGroup("g8faf1"));
        assertEquals(1, store.getExpandedLightPosition("1e01003"));
        // Collapsing and expanding each report one row at position 1, the row just below the
        // Bedrooms group at position 0.
        assertEquals(List.of("removed 1 1", "added 1 1"), calls);
    }

    @Test
    public void groupIsOnWhileAnyOfItsLightsIsOn() {
        LightStore store = new LightStore();
        store.updateLight(context, system(SYSTEM));
        List<String> redrawn = received("com.renrilin.advantage.lightDataUpdate", "roomId");

        // Living's relay light is already off, so switching off its dimmer leaves the group with
        // no light on.
        store.getLight("b700001").state = OnOffState.off;
        store.checkGroupState(context, null, "b700001");
        // The redraw broadcast is queued on the main looper and reaches the receiver only once the
        // looper is idled.
        ShadowLooper.idleMainLooper();

        assertEquals(OnOffState.off, store.getLight("g0").state);
        // Bedrooms still has its one light on, so its state is unchanged.
        assertEquals(OnOffState.on, store.getLight("g8faf1").state);
        assertTrue(redrawn.contains("g0"));
    }

    @Test
    public void blockedUpdatesWaitUntilUnblocked() {
        LightStore store = new LightStore();
        store.updateLight(context, system(SYSTEM));
        // With a null context while blocking, nothing is broadcast when updates are blocked.
        store.setBlockLightUpdates(null, true);
        store.updateLight(context, system(SYSTEM.replace("Lounge", "Den")));
        // The update sent while blocked is held back and the old name stays.
        assertEquals("Lounge", store.getLight("b700001").name);

        store.setBlockLightUpdates(context, false);
        // Unblocking with a context applies the held update at once.
        assertEquals("Den", store.getLight("b700001").name);
    }

    @Test
    public void sceneEditorIncludesTheLightsOfTheScene() {
        LightStore store = new LightStore();
        store.updateLight(context, system(SYSTEM));
        // The scene holds only Corridor, with a state and level different from the live light.
        store.editSceneData.lights = new java.util.HashMap<>();
        Light inScene = new Light("1e01003", null, OnOffState.off);
        inScene.value = 40;
        store.editSceneData.lights.put(inScene.id, inScene);

        store.initLightsAndGroupsForScene();

        // The editor list holds both groups and all three lights, 5 rows in all.
        assertEquals(5, store.lightsAndGroupsForScene.size());
        Light corridor = store.getLightForSceneEdit("1e01003");
        // The scene's light is enabled and takes the scene's off state and level 40, not the live
        // values.
        assertTrue(corridor.enableInScene);
        assertEquals(OnOffState.off, corridor.state);
        assertEquals(Integer.valueOf(40), corridor.value);
        // A group counts as in the scene when its lights are; Living has none in the scene.
        assertTrue(store.getLightForSceneEdit("g8faf1").enableInScene);
        assertFalse(store.getLightForSceneEdit("g0").enableInScene);
        // The live light keeps its state, so the editor works on its own entries and does not
        // touch the store's lights.
        assertEquals(OnOffState.on, store.getLight("1e01003").state);
    }

    @Test
    public void sceneStoreKeepsCustomScenesApartFromBuiltInOnes() {
        LightSceneStore scenes = new LightSceneStore();
        scenes.updateScene(context, system(SYSTEM));
        // Registered after the load, so only the add and delete below are counted.
        List<String> counts = received("com.renrilin.advantage.numberOfLightSceneUpdate", "x");

        assertEquals(2, scenes.numberOfRealScenes());
        // numberOfScenes is one more than the real scenes, and that extra position returns null.
        assertEquals(3, scenes.numberOfScenes());
        assertEquals("s10002", scenes.getSceneAtPosition(0).id);
        assertNull(scenes.getSceneAtPosition(2));
        // s4 is not in scenesOrder, so it is hidden from the custom list but can still be found
        // through getMasterScene.
        assertNull(scenes.getScene("s4"));
        assertNotNull(scenes.getMasterScene("s4"));
        assertTrue(scenes.checkDuplicateName("Dinner"));

        LightScene edited = new LightScene("s10003", "Party", null);
        // Adding at numberOfRealScenes appends after the existing two, at position 2.
        assertTrue(scenes.addScene(context, edited, scenes.numberOfRealScenes()));
        edited.name = "Changed";
        // Renaming the object after adding changes nothing in the store, so addScene keeps a copy.
        assertEquals("Party", scenes.getSceneAtPosition(2).name);
        scenes.deleteScene(context, "s10002");
        ShadowLooper.idleMainLooper();
        // Deleting the first scene moves the next one up to position 0.
        assertEquals("s10001", scenes.getSceneAtPosition(0).id);
        assertEquals(2, counts.size());
    }

    @Test
    public void alarmListCopiesAddedAlarmsAndDropsRemovedOnes() {
        AlarmList alarms = new AlarmList();
        alarms.updateAlarm(context, system(SYSTEM));
        Alarm edited = new Alarm("t10002", "Hall", null);
        assertTrue(alarms.addAlarm(context, edited, alarms.numberOfRealAlarms()));
        // The store kept a copy, so clearing the name on the added object leaves the stored name.
        edited.name = "";
        assertEquals("Hall", alarms.getAlarmAtPosition(1).name);
        assertNull(alarms.getAlarmAtPosition(2));

        // Removing the alarm's entry leaves an order list that names a missing alarm. The update
        // then drops both the original alarm and the one added locally, so local additions do not
        // survive an update.
        alarms.updateAlarm(context, system(SYSTEM.replace("\"t10001\":{\"id\":\"t10001\",\"name\":\"Lounge\"}", "")));
        assertEquals(0, alarms.numberOfRealAlarms());
    }

    @Test
    public void favouritesListPinnedGroupsThenUsedLights() {
        LightFavouriteStore favourites;
        synchronized (MasterStore.class) {
            // The favourites are read from the singleton's stores under the same class lock the
            // other MasterStore test uses.
            DataStores stores = MasterStore.getInstance().lightStores;
            stores.lightStore.setBlockLightUpdates(null, false);
            stores.lightStore.updateLight(context, system(SYSTEM));
            favourites = stores.lightFavourites;
        }
        AppPrefs.getInstance().toggleGroupPinned(context, "g0");
        AppPrefs.getInstance().incrementLightClick(context, "2001001");

        // Pausing and then resuming makes the favourites rebuild from the preferences changed
        // above.
        favourites.setFavouritesPaused(context, true);
        favourites.setFavouritesPaused(context, false);

        assertEquals(2, favourites.numberOfFavourites());
        assertEquals("g0", favourites.getLightFavourite(0).id);
        // The pinned group is listed first, with type 4; the clicked light follows with type 6.
        assertEquals(4, favourites.getFavouriteType(0));
        assertEquals("2001001", favourites.getLightFavourite(1).id);
        assertEquals(6, favourites.getFavouriteType(1));
    }

    private static class RecordingListener implements LightStore.LightChangeListener {
        private final List<String> calls;

        RecordingListener(List<String> calls) {
            this.calls = calls;
        }

        @Override
        public void onLightsRemoved(String changeMessage, int fromPosition, int removeCount) {
            calls.add("removed " + fromPosition + " " + removeCount);
        }

        @Override
        public void onLightsAdded(String changeMessage, int toPosition, int addCount) {
            calls.add("added " + toPosition + " " + addCount);
        }

        @Override
        public void onLightMoved(String changeMessage, int fromPosition, int toPosition) {
        }

        @Override
        public void onLightUpdated(int position) {
        }

        @Override
        public void requestScrollToPosition(int position) {
        }
    }
}
