/*
 * Robolectric tests that drive the wall screen's lights pages by clicking real views, then check
 * what the wall's stored system holds afterwards. Each test first calls startOnTheWall, which
 * waits until the stored system has its sixteen lights and the screens show them. Steps that save
 * on the controller side are checked by polling wallSystem(). Steps that only change the screen
 * are checked by polling screen() or MasterStore. The MasterStore singleton and the
 * SettingsRepository data are shared with the app under test, so each read here takes the same
 * class lock. Tests must follow the order of the screens: list, editor, location page, and back
 * again.
 */
package com.renrilin.advantage.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renrilin.advantage.data.AirSystem;
import com.renrilin.advantage.data.LightScene;
import com.renrilin.advantage.lighting.SettingsRepository;
import com.renrilin.advantage.mode.OnOffState;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;
import com.renrilin.advantage.standin.ServiceAppStandIn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

/**
 * The lights jobs that only the wall screen offers: making and editing scenes, the sunset location and
 * dragging lights. There the app's requests go to the wall's own controller side.
 */
public class LightsWallJobsTest extends LightsTestBase {

    private ServiceAppStandIn serviceApp;

    /**
     * Runs before each test, so every test gets its own serviceApp before the app starts.
     */
    @Before
    public void wallScreen() throws Exception {
        serviceApp = onTheWall(0);
    }

    /**
     * Precondition for every test: the app reaches guiState 3, is past FragmentLoading, and the
     * wall's stored system holds 16 lights, all within 15000.
     */
    private void startOnTheWall() {
        startApp();
        assertTrue("the wall has the system", runUntil(() -> MasterStore.guiState.get() == 3
                && !screen().equals("FragmentLoading") && wallSystem().myLights.numberLights() == 16, 15000));
        // the minute tick hands the wall's lights on to its screens
        context().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Passes only once MasterStore's own copy also counts 16 lights, so the screens have the
        // same lights the stored system has.
        assertTrue("the wall shows its lights", runUntil(() -> shownLights() == 16, 5000));
    }

    /**
     * Counts MasterStore's lights under the MasterStore class lock, so the count never comes from
     * a store that is halfway through an update.
     */
    private static int shownLights() {
        synchronized (MasterStore.class) {
            return MasterStore.getInstance().masterData.myLights.numberLights();
        }
    }

    /**
     * Loads the wall's AirSystem through SettingsRepository under its class lock. Every "saved on
     * the controller" check reads through here.
     */
    private static AirSystem wallSystem() {
        synchronized (SettingsRepository.class) {
            return SettingsRepository.load(context());
        }
    }

    /** What the scene editor edits. */
    private static String edited() {
        // Gives "id name", for example "s10001 Scene 1". The id comes first and has no space, so
        // makeScene can take the id from split(" ")[0] whatever the name is.
        synchronized (MasterStore.class) {
            LightScene scene = MasterStore.getInstance().lightStores.lightStore.editSceneData;
            return scene.id + " " + scene.name;
        }
    }

    /**
     * Goes through one scene's whole life: a refused save, a light that changes while picked, a
     * save with a day, an unsaved new scene, run now, and delete.
     */
    @Test
    public void sceneIsMadeSavedRunAndDeleted() {
        startOnTheWall();
        open("FragmentLightsScenes");
        // the empty slot makes a new scene with the first free id and name
        row(R.id.recycler_view_lights_scenes, 0).findViewById(R.id.full_light_scene_button).performClick();
        assertTrue(runUntil(() -> screen().equals("FragmentLightsSceneSetTime"), 5000));
        // On an empty list, slot 0 gives the first free id s10001 and the name Scene 1.
        assertEquals("s10001 Scene 1", edited());

        // a scene without lights is refused
        activity.findViewById(R.id.btnContinue).performClick();
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("Scene error", ((TextView) error.findViewById(R.id.Message)).getText().toString());
        error.findViewById(R.id.buttonOK).performClick();
        assertTrue(wallSystem().myLights.scenes.isEmpty());

        RecyclerView lights = activity.findViewById(R.id.recycler_view_in_scence_edit_lights_group);
        // Index of the last light row. Binding it once makes later scrolls reuse rows.
        int last = lights.getAdapter().getItemCount() - 1;
        // every row has been shown once, so that scrolling reuses rows from here on
        row(R.id.recycler_view_in_scence_edit_lights_group, last);
        View light = row(R.id.recycler_view_in_scence_edit_lights_group, 1);
        // Reads the light's id from the row's holder, because ids are not shown as text.
        String lightId = ((LightRowHolder) lights.getChildViewHolder(light)).lightId;
        light.findViewById(R.id.light_checkbox_image).performClick();
        // the light updates that the tap held back come through, also when its row scrolls away
        row(R.id.recycler_view_in_scence_edit_lights_group, last);
        // Switches that light on from serviceApp after its row has scrolled away. The wait passes
        // only when MasterStore's light store shows it on.
        serviceApp.pressSwitch(context(), lightId, true, 55);
        assertTrue(runUntil(() -> {
            synchronized (MasterStore.class) {
                return MasterStore.getInstance().lightStores.lightStore.getLight(lightId).state == OnOffState.on;
            }
        }, 10000));
        // Monday is the only day chosen, so the saved scene below must have activeDays 2.
        activity.findViewById(R.id.btnMonday).performClick();
        activity.findViewById(R.id.btnContinue).performClick();
        assertTrue("saved on the controller", runUntil(() -> wallSystem().myLights.getScene("s10001") != null, 5000));
        LightScene saved = wallSystem().myLights.getScene("s10001");
        // One light was ticked, so the first key of the saved lights is the only one: it must be
        // lightId.
        assertEquals("Scene 1 " + lightId + " 2", saved.name + " " + saved.lights.keySet().iterator().next() + " " + saved.activeDays);
        assertTrue(runUntil(() -> screen().equals("FragmentLightsScenes"), 5000));
        assertEquals("Scene 1", text(row(R.id.recycler_view_lights_scenes, 0), R.id.light_scene_button));

        // Row 0 now holds Scene 1, so row 1 is the empty slot. The next free id is s10002 with the
        // name Scene 2. Back leaves the editor without saving it.
        row(R.id.recycler_view_lights_scenes, 1).findViewById(R.id.full_light_scene_button).performClick();
        assertTrue(runUntil(() -> edited().equals("s10002 Scene 2"), 5000));
        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(runUntil(() -> screen().equals("FragmentLightsScenes"), 5000));

        row(R.id.recycler_view_lights_scenes, 0).findViewById(R.id.button_edit_scene).performClick();
        assertTrue(runUntil(() -> screen().equals("FragmentLightsSceneSetTime") && edited().equals("s10001 Scene 1"), 5000));
        activity.findViewById(R.id.btnRunNow).performClick();
        // Run now shows "Running scene" in the header and stays in the editor, so Delete can be
        // pressed next.
        assertEquals("Running scene", headerMessage());
        activity.findViewById(R.id.btnDelete).performClick();
        // The first Delete only opens a dialog. The dialog's own btnDelete confirms the deletion.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        assertTrue("deleted on the controller", runUntil(() -> wallSystem().myLights.scenes.isEmpty(), 5000));
        assertTrue(runUntil(() -> screen().equals("FragmentLightsScenes"), 5000));
    }

    /** Makes a scene in the empty slot of the scenes list with this name and the light of that row. */
    private String makeScene(int slot, String name, int lightRow) {
        row(R.id.recycler_view_lights_scenes, slot).findViewById(R.id.full_light_scene_button).performClick();
        assertTrue(runUntil(() -> screen().equals("FragmentLightsSceneSetTime"), 5000));
        ((EditText) activity.findViewById(R.id.ProgramNameEditView)).setText(name);
        View light = row(R.id.recycler_view_in_scence_edit_lights_group, lightRow);
        String lightId = ((LightRowHolder) ((RecyclerView) activity.findViewById(
                R.id.recycler_view_in_scence_edit_lights_group)).getChildViewHolder(light)).lightId;
        light.findViewById(R.id.light_checkbox_image).performClick();
        // The id is taken before Continue, while the editor still holds the new scene.
        String id = edited().split(" ")[0];
        activity.findViewById(R.id.btnContinue).performClick();
        assertTrue("saved on the controller", runUntil(() -> wallSystem().myLights.getScene(id) != null, 5000));
        assertTrue(runUntil(() -> screen().equals("FragmentLightsScenes"), 5000));
        return lightId;
    }

    /** Opens the first scene's editor, gives it this name and turns Tuesday over, presses the button and returns the scene as the controller then holds it. */
    private LightScene editFirstScene(String name, int button) {
        row(R.id.recycler_view_lights_scenes, 0).findViewById(R.id.button_edit_scene).performClick();
        assertTrue(runUntil(() -> screen().equals("FragmentLightsSceneSetTime") && edited().equals("s10001 Reading"), 5000));
        ((EditText) activity.findViewById(R.id.ProgramNameEditView)).setText(name);
        activity.findViewById(R.id.btnTuesday).performClick();
        int days = wallSystem().myLights.getScene("s10001").activeDays;
        activity.findViewById(button).performClick();
        // Waits until the scene is gone or its days have changed. The result is not checked, so
        // the caller also gets null when nothing changed within 5000.
        runUntil(() -> wallSystem().myLights.getScene("s10001") == null
                || wallSystem().myLights.getScene("s10001").activeDays != days, 5000);
        return wallSystem().myLights.getScene("s10001");
    }

    /**
     * With two scenes saved, editing the first must keep only its own light and not take on the
     * second scene's light.
     */
    @Test
    public void aSceneOpensWithItsOwnLightsAndKeepsThemOnContinue() {
        startOnTheWall();
        open("FragmentLightsScenes");
        String reading = makeScene(0, "Reading", 1);
        makeScene(1, "Night", 2);
        assertEquals("[" + reading + "]", editFirstScene("Reading", R.id.btnContinue).lights.keySet().toString());
    }

    /**
     * Clearing the name and pressing Continue or Run now must keep "Reading". A null scene reads
     * as "deleted", so the assert shows why it failed.
     */
    @Test
    public void aClearedNameKeepsTheSceneAndItsName() {
        startOnTheWall();
        open("FragmentLightsScenes");
        makeScene(0, "Reading", 1);
        LightScene scene = editFirstScene("", R.id.btnContinue);
        assertEquals("Reading", scene == null ? "deleted" : scene.name);
        scene = editFirstScene("", R.id.btnRunNow);
        assertEquals("Reading", scene == null ? "deleted" : scene.name);
    }

    /** The device's geocoder, which knows one postcode. */
    @Implements(Geocoder.class)
    public static class ShadowPostcodeGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            Address sydney = new Address(Locale.US);
            sydney.setLatitude(-33.87);
            sydney.setLongitude(151.21);
            return locationName.equals("2000, Australia") ? List.of(sydney) : List.of();
        }
    }

    private void editMySunset() {
        // MySunset is the built-in scene behind the sunset summary. Its editor must hold s4.
        activity.findViewById(R.id.light_summary_sunset).findViewById(R.id.button_edit_scene).performClick();
        assertTrue(runUntil(() -> screen().equals("FragmentLightsSceneSetTime") && edited().equals("s4 MySunset"), 5000));
    }

    /** Save on the location screen with a sunset found: the wall stores it with the postcode. */
    private String saveFoundSunset(String postCode) {
        // The found layout must show a time such as "06:15 PM". After Save, the stored postcode
        // and sunset time must equal what was entered and shown.
        String sunset = text(activity.findViewById(R.id.sunset_location_found_layout), R.id.sunset_time_text);
        assertTrue(sunset, sunset.matches("\\d\\d:\\d\\d [AP]M"));
        activity.findViewById(R.id.btnSave).performClick();
        assertTrue(runUntil(() -> screen().equals("FragmentLightsSceneSetTime"), 5000));
        assertEquals(postCode + " " + sunset, wallSystem().system.postCode + " " + wallSystem().myLights.system.sunsetTime);
        return sunset;
    }

    /**
     * Built-in scenes hide the delete row, and MyWelcome's name cannot be edited.
     */
    @Test
    @Config(shadows = ShadowPostcodeGeocoder.class)
    public void builtInScenesAreNotDeletableAndMySunsetTakesItsTimeFromTheLocation() {
        startOnTheWall();
        open("FragmentLightsScenes");
        activity.findViewById(R.id.light_summary_mywelcome).findViewById(R.id.button_edit_scene).performClick();
        assertTrue(runUntil(() -> screen().equals("FragmentLightsSceneSetTime") && edited().equals("s1 MyWelcome"), 5000));
        assertEquals(View.GONE, activity.findViewById(R.id.delete_button_layout).getVisibility());
        assertFalse(activity.findViewById(R.id.ProgramNameEditView).isEnabled());
        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(runUntil(() -> screen().equals("FragmentLightsScenes"), 5000));

        editMySunset();
        assertEquals(View.GONE, activity.findViewById(R.id.delete_button_layout).getVisibility());
        activity.findViewById(R.id.btnSetLocation).performClick();
        assertTrue(runUntil(() -> screen().equals("FragmentLightsSetLocation"), 5000));
        ((EditText) activity.findViewById(R.id.editPostCode)).setText("2000");
        String sunset = saveFoundSunset("2000");
        // Back in the editor, the scene's sunset time text changes to the saved time.
        assertTrue(runUntil(() -> sunset.equals(text(activity.findViewById(R.id.layout_sunset_time), R.id.sunset_time_text)), 5000));
    }

    @Test
    @Config(shadows = ShadowPostcodeGeocoder.class)
    public void aPostcodeTheDeviceDoesNotKnowIsLookedUpOnTheGeocodingService() throws Exception {
        // Adds 4870 to the web service's places before the app starts. The geocoder in this test
        // does not know 4870, so the app can only find it there.
        startWebServices().addPlace("4870", "Australia", "Cairns QLD 4870, Australia", -16.92, 145.77);
        startOnTheWall();
        open("FragmentLightsScenes");
        editMySunset();
        activity.findViewById(R.id.btnSetLocation).performClick();
        assertTrue(runUntil(() -> screen().equals("FragmentLightsSetLocation"), 5000));
        EditText postCode = activity.findViewById(R.id.editPostCode);
        View save = activity.findViewById(R.id.btnSave);
        View notFound = activity.findViewById(R.id.sunset_location_not_found_layout);

        postCode.setText("4870");
        // A found place shows Save. 4871 is unknown to both, so it shows the not-found layout with
        // "location not found!" and makes Save INVISIBLE.
        assertTrue(runUntil(() -> save.getVisibility() == View.VISIBLE, 10000));
        postCode.setText("4871");
        assertTrue(runUntil(() -> notFound.getVisibility() == View.VISIBLE, 10000));
        assertEquals("location not found! " + View.INVISIBLE, text(notFound, R.id.location_not_found_text) + " " + save.getVisibility());

        // Entering 4870 again must find it again after a miss, and then save as normal.
        postCode.setText("4870");
        assertTrue(runUntil(() -> save.getVisibility() == View.VISIBLE, 10000));
        saveFoundSunset("4870");
    }

    @Test
    public void aLightDraggedInTheGridMovesOnTheController() {
        startOnTheWall();
        open("FragmentLights");
        RecyclerView grid = activity.findViewById(R.id.recycler_view_lights_group);
        // Binding row 3 makes sure the holders at positions 1 and 3 exist for the drag.
        row(R.id.recycler_view_lights_group, 3);
        RecyclerView.ViewHolder dragged = grid.findViewHolderForAdapterPosition(1);
        String lightId = ((LightViewHolder) dragged).lightId;
        // the touch helper's callback, as a long press and drag onto the third light calls it
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(grid.getItemDecorationAt(0), "mCallback");
        // onMove followed by clearView plays a drag of position 1 onto position 3 and its drop.
        callback.onMove(grid, dragged, grid.findViewHolderForAdapterPosition(3));
        callback.clearView(grid, dragged);
        // On the controller the light ends at index 2 of group g0's lightsOrder, while the grid
        // shows it at adapter position 3.
        assertTrue("moved on the controller", runUntil(() ->
                wallSystem().myLights.groups.get("g0").lightsOrder.indexOf(lightId) == 2, 5000));
        assertEquals(lightId, ((LightViewHolder) grid.findViewHolderForAdapterPosition(3)).lightId);
    }
}
