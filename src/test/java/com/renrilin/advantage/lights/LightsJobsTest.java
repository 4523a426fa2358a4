/*
 * Robolectric tests of the lights screens on a phone: the grid of groups and light tiles, the
 * summary with favourites and alarms, the alarm editor, scenes, group rename, add and delete, the
 * wizard that follows a wall-switch press, help, and the demo build. Each test starts the app
 * against StandInController, opens a screen with open, fetches adapter rows with row and taps
 * their views. It then checks the JSON the app sent, through sent, or the controller's document,
 * using runUntil where the change arrives asynchronously. Controller-side events are produced by
 * rewriting the document, which the app picks up in its later reads.
 */
package com.renrilin.advantage.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renrilin.advantage.AppPrefs;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.mode.OnOffState;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;
import com.renrilin.advantage.standin.StandInController;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.TreeMap;
import java.util.TreeSet;

/** The lights screens' jobs on a phone, from the app's start on the stand-in controller. */
public class LightsJobsTest extends LightsTestBase {

    private static String controllerLight(String id, String field) {
        JsonObject light = StandInController.document().getAsJsonObject("myLights")
                .getAsJsonObject("lights").getAsJsonObject(id);
        // Returns null instead of throwing when the light lacks the field. getAsString turns a
        // number into text, so a value of 70 reads "70".
        return light.has(field) ? light.get(field).getAsString() : null;
    }

    @Test
    public void lightsGridSwitchesDimsAndGroups() {
        startAndAdopt();
        open("FragmentLights");
        // Living (g0) first, then its lights: Lounge is off at 60
        View lounge = row(R.id.recycler_view_lights_group, 1);
        assertEquals("Lounge", text(lounge, R.id.light_name));
        lounge.findViewById(R.id.light_power).performClick();
        // Turning on an off light sends state on together with its stored value of 60.
        assertEquals("{\"id\":\"b700001\",\"state\":\"on\",\"value\":60}", sent("setLight").toString());
        assertTrue(runUntil(() -> "on".equals(controllerLight("b700001", "state")), 5000));
        // the light updates that the tap held back come through, also when its tile scrolls away
        RecyclerView grid = activity.findViewById(R.id.recycler_view_lights_group);
        // Scrolls to the last row so that the Lounge tile can leave the screen.
        row(R.id.recycler_view_lights_group, grid.getAdapter().getItemCount() - 1);
        JsonObject document = StandInController.document();
        document.getAsJsonObject("myLights").getAsJsonObject("lights").getAsJsonObject("b700006").addProperty("state", "on");
        StandInController.setDocument(document);
        // The 15000 ms limit leaves room for the 4 s hold set by the earlier tap.
        assertTrue(runUntil(() -> {
            synchronized (MasterStore.class) {
                return MasterStore.getInstance().lightStores.lightStore.getLight("b700006").state == OnOffState.on;
            }
        }, 15000));

        // The row is fetched again, since the earlier view may have been reused while scrolling.
        lounge = row(R.id.recycler_view_lights_group, 1);
        // One press of plus takes 60 to 70.
        lounge.findViewById(R.id.light_plus).performClick();
        assertTrue(runUntil(() -> "70".equals(controllerLight("b700001", "value")), 5000));
        assertEquals(70, ((ViewLightInEditSceneBackground) lounge.findViewById(R.id.light_name_background)).getStoredValue());

        View living = row(R.id.recycler_view_lights_group, 0);
        living.findViewById(R.id.light_group_all_off).performClick();
        // All off sends a single setLightGroup for g0 and not one request per light.
        JsonObject group = sent("setLightGroup");
        assertEquals("g0 off", group.get("id").getAsString() + " " + group.get("state").getAsString());
        assertTrue(runUntil(() -> "off".equals(controllerLight("b700002", "state")), 5000));

        // the star pins the group; the name collapses its seven lights
        living.findViewById(R.id.light_group_star).performClick();
        assertTrue(AppPrefs.getInstance().isGroupPinned(activity, "g0"));
        int shown = grid.getAdapter().getItemCount();
        living.findViewById(R.id.light_group_name).performClick();
        // Collapsing removes exactly the group's seven light rows from the adapter.
        assertEquals(shown - 7, grid.getAdapter().getItemCount());
    }

    @Test
    public void summaryShowsFavouritesRunsAFavouriteSceneAndOpensAnAlarm() {
        // Pinned before the start, so Garage's group comes first on the summary.
        AppPrefs.getInstance().toggleGroupPinned(context(), "g4ea84");
        startAndAdopt();
        open("FragmentLightsSummary");
        assertEquals("Garage", text(row(R.id.my_recycler_view, 0), R.id.light_group_name));

        // the favourite scenes start as MyWelcome and MyGoodbye
        activity.findViewById(R.id.light_scene_1).findViewById(R.id.light_scene_button).performClick();
        assertEquals("{\"id\":\"s1\",\"name\":\"MyWelcome\"}", sent("runLightScene").toString());
        assertTrue(headerMessage().startsWith("Running scene - MyWelcome"));

        View alarm = row(R.id.recycler_view_lights_alarms, 0);
        assertEquals("MyTime Wake", text(alarm, R.id.alarm_name));
        assertEquals("DISABLED", text(alarm, R.id.alarm_status));
        // an alarm added on the controller shows in the row that held the empty slot
        JsonObject document = StandInController.document();
        JsonObject lights = document.getAsJsonObject("myLights");
        // A deep copy of t10001, so the original alarm stays as it was.
        JsonObject evening = lights.getAsJsonObject("alarms").getAsJsonObject("t10001").deepCopy();
        evening.addProperty("id", "t10002");
        evening.addProperty("name", "MyTime Evening");
        lights.getAsJsonObject("alarms").add("t10002", evening);
        // The new id is added to both alarms and alarmsOrder.
        lights.getAsJsonArray("alarmsOrder").add("t10002");
        StandInController.setDocument(document);
        assertTrue(runUntil(() -> text(row(R.id.recycler_view_lights_alarms, 1), R.id.alarm_name).equals("MyTime Evening"), 10000));
        assertEquals(View.VISIBLE, row(R.id.recycler_view_lights_alarms, 1).getVisibility());
        // alarm still holds row 0's view, so this opens the Wake alarm and not the new one.
        alarm.findViewById(R.id.light_scene_button).performClick();
        assertTrue(runUntil(() -> screen().equals("FragmentLightsAlarmSetTime"), 5000));
        synchronized (MasterStore.class) {
            assertEquals("t10001", MasterStore.getInstance().lightStores.lightStore.editAlarmData.id);
        }
    }

    @Test
    public void alarmEditorSavesTheAlarmsLightsAndTime() {
        startAndAdopt();
        open("FragmentLightsSummary");
        row(R.id.recycler_view_lights_alarms, 0).findViewById(R.id.light_scene_button).performClick();
        assertTrue(runUntil(() -> screen().equals("FragmentLightsAlarmSetTime"), 5000));
        // Wake switches Master on at 6:30; Lounge joins it and the alarm is enabled
        View lounge = row(R.id.recycler_view_in_scence_edit_lights_group, 1);
        assertEquals("Lounge", text(lounge, R.id.light_name));
        lounge.findViewById(R.id.light_checkbox_image).performClick();
        activity.findViewById(R.id.btnEnable).performClick();
        activity.findViewById(R.id.btnContinue).performClick();

        JsonObject alarm = sent("setLightAlarm");
        assertEquals("t10001", alarm.get("id").getAsString());
        // Sorted through a TreeSet, so the check does not depend on the JSON key order.
        assertEquals("[1d01002, b700001]", new TreeSet<>(alarm.getAsJsonObject("lights").keySet()).toString());
        // 390 minutes after midnight is 6 × 60 + 30, that is 6:30, which matches the 06:30 AM
        // shown below.
        assertEquals(390, alarm.get("startTime").getAsInt());
        assertTrue(alarm.get("timerEnabled").getAsBoolean());
        assertTrue(runUntil(() -> screen().equals("FragmentLightsSummary"), 5000));
        assertEquals("06:30 AM", text(row(R.id.recycler_view_lights_alarms, 0), R.id.alarm_status));
    }

    /** A tap on a scene name button, which reports taps from its own touch handling. */
    private static void tap(View button) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Down and up at one point, 100 ms apart.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void scenesRunAndAtMostFourAreFavourites() {
        startAndAdopt();
        open("FragmentLightsScenes");
        View movie = row(R.id.recycler_view_lights_scenes, 0);
        movie.findViewById(R.id.light_scene_button_for_phone).performClick();
        assertEquals("{\"id\":\"s10001\",\"name\":\"Movie\"}", sent("runLightScene").toString());
        assertTrue(headerMessage().startsWith("Running scene - Movie"));
        tap(activity.findViewById(R.id.light_summary_mygoodbye).findViewById(R.id.light_scene_button));
        // The check is on the request's json text, which must name s2.
        assertTrue(runUntil(() -> StandInController.lastRequest("runLightScene").params.get("json").contains("s2"), 5000));
        // a finger that moves a little while pressing still runs the scene
        View welcome = activity.findViewById(R.id.light_summary_mywelcome).findViewById(R.id.light_scene_button);
        welcome.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The finger moves 2 px across and 1 px down before it lifts.
        welcome.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 7, 6, 0));
        welcome.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 7, 6, 0));
        // The quotes around s1 keep the check from matching inside an id such as s10001.
        assertTrue(runUntil(() -> StandInController.lastRequest("runLightScene").params.get("json").contains("\"s1\""), 5000));

        // MyWelcome and MyGoodbye are favourites from the start; MyEco and MySunset make four
        ImageView eco = activity.findViewById(R.id.light_summary_myeco).findViewById(R.id.favourite_image);
        eco.performClick();
        activity.findViewById(R.id.light_summary_sunset).findViewById(R.id.favourite_image).performClick();
        // The ids are stored in order as one comma-separated string.
        assertEquals("s1,s2,s3,s4", AppPrefs.getScenesFavourites(activity));
        assertEquals(R.drawable.light_star_full, shadowOf(eco.getDrawable()).getCreatedFromResId());
        // A fifth favourite is refused and the stored list stays at four.
        movie.findViewById(R.id.favourite_image).performClick();
        assertEquals("s1,s2,s3,s4", AppPrefs.getScenesFavourites(activity));
        assertTrue(runUntil(() -> shows(activity.getWindow().getDecorView(),
                "Maximum number of favourite scenes reached"), 3000));
    }

    private static int controllerGroups() {
        return StandInController.document().getAsJsonObject("myLights").getAsJsonObject("groups").size();
    }

    @Test
    public void groupsAreRenamedAddedUpToTenAndDeletedButNeverG0() {
        startAndAdopt();
        open("FragmentLightsSetup");
        activity.findViewById(R.id.group_rename).performClick();
        assertTrue(runUntil(() -> screen().equals("FragmentLightsGroupsRename"), 5000));
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        assertEquals("four groups and the add row", 5, list.getAdapter().getItemCount());
        // Row 0 is g0, whose delete button stays invisible.
        assertEquals(View.INVISIBLE, row(R.id.my_recycler_view, 0).findViewById(R.id.light_delete_button).getVisibility());

        EditText garage = row(R.id.my_recycler_view, 1).findViewById(R.id.light_rename_edit);
        garage.setText("Carport");
        // The done action on the keyboard is what sends the rename.
        garage.onEditorAction(EditorInfo.IME_ACTION_DONE);
        JsonObject renamed = sent("setLightGroup");
        assertEquals("g4ea84 Carport", renamed.get("id").getAsString() + " " + renamed.get("name").getAsString());

        row(R.id.my_recycler_view, 4).findViewById(R.id.light_plus_image).performClick();
        JsonObject added = sent("setLightGroup");
        // The new id is g followed by five hex digits.
        assertTrue(added.get("id").getAsString().matches("g[0-9a-f]{5}"));
        assertEquals("Group 5", added.get("name").getAsString());
        // After each add, the add row moves down one, so positions 5 to 9 add groups 6 to 10.
        for (int position = 5; position < 10; position++) {
            row(R.id.my_recycler_view, position).findViewById(R.id.light_plus_image).performClick();
        }
        assertTrue(runUntil(() -> controllerGroups() == 10, 5000));
        assertEquals("ten groups and no add row", 10, list.getAdapter().getItemCount());

        row(R.id.my_recycler_view, 1).findViewById(R.id.light_delete_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteYes).performClick();
        // Deleting sends a setLightGroup with an empty name, after which the controller holds nine
        // groups.
        assertTrue(runUntil(() -> controllerGroups() == 9
                && StandInController.lastRequest("setLightGroup").params.get("json").contains("\"name\":\"\""), 5000));
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void wizardOpensTheSwitchedLightToRenameAndRegroupIt() {
        startAndAdopt();
        open("FragmentLightsSetup");
        activity.findViewById(R.id.lights_wizard).performClick();
        assertTrue(runUntil(() -> screen().equals("FragmentLightsWizard"), 5000));
        // the Garage light is switched at its wall switch
        switchAtTheWall(StandInController.document(), "b700006");
        assertTrue(runUntil(() -> screen().equals("FragmentLightsRenameLight"), 10000));

        EditText name = activity.findViewById(R.id.editScene);
        assertEquals("Garage", name.getText().toString());
        name.setText("Carport");
        activity.findViewById(R.id.group1).performClick();
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals("{\"id\":\"b700006\",\"name\":\"Carport\"}", sent("setLight").toString());
        assertTrue(runUntil(() -> StandInController.lastRequest("setLightToGroup") != null, 5000));
        // Copied into a TreeMap so the parameters print in key order.
        assertEquals("{groupId=g0, id=b700006, position=100}",
                new TreeMap<>(StandInController.lastRequest("setLightToGroup").params).toString());
        assertTrue(runUntil(() -> screen().equals("FragmentLightsWizard"), 5000));

        // the Patio light, in no group now, is renamed without choosing one
        JsonObject document = StandInController.document();
        // An empty lightsOrder for g8cd93 leaves the Patio light in no group.
        document.getAsJsonObject("myLights").getAsJsonObject("groups").getAsJsonObject("g8cd93").add("lightsOrder", new JsonArray());
        switchAtTheWall(document, "1e01004");
        assertTrue(runUntil(() -> screen().equals("FragmentLightsRenameLight"), 20000));
        ((EditText) activity.findViewById(R.id.editScene)).setText("Deck");
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals("{\"id\":\"1e01004\",\"name\":\"Deck\"}", sent("setLight").toString());
        assertTrue(runUntil(() -> screen().equals("FragmentLightsWizard"), 5000));
    }

    private static void switchAtTheWall(JsonObject document, String lightId) {
        JsonObject settings = document.getAsJsonObject("myLights").getAsJsonObject("system");
        // nanoTime gives a different numberClicks on each call, so every call reads as a new press
        // of lastUsedLightId.
        settings.addProperty("numberClicks", System.nanoTime());
        settings.addProperty("lastUsedLightId", lightId);
        StandInController.setDocument(document);
    }

    @Test
    public void setupAndHelpScreens() throws Exception {
        startAndAdopt();
        open("FragmentLightsScenes");
        open("FragmentLightsHelp");
        WebView help = activity.findViewById(R.id.help_webview);
        assertEquals("file:///android_asset/light_help_scenes.html", shadowOf(help).getLastLoadedUrl());
        // Opening the asset checks that the file the page loaded actually exists.
        activity.getAssets().open("light_help_scenes.html").close();

        open("FragmentLightsSetup");
        activity.findViewById(R.id.lights_wizard).performClick();
        assertTrue(runUntil(() -> screen().equals("FragmentLightsWizard"), 5000));
        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(runUntil(() -> screen().equals("FragmentLightsSetup"), 5000));
    }

    @Test
    public void demoBuildShowsTheDemoLightsWithoutAController() {
        // Setting the cached flag makes the app run as the demo build.
        ReflectionHelpers.setStaticField(HardwareDetector.class, "cachedDemoBuild", true);
        startApp();
        assertTrue(runUntil(() -> screen().equals("FragmentAircon"), 10000));
        open("FragmentLights");
        assertEquals("Living", text(row(R.id.recycler_view_lights_group, 0), R.id.light_group_name));
        assertEquals("Lounge", text(row(R.id.recycler_view_lights_group, 1), R.id.light_name));
        synchronized (MasterStore.class) {
            assertEquals(4, MasterStore.getInstance().lightStores.lightStore.numberOfGroups());
            assertEquals(16, MasterStore.getInstance().lightStores.lightStore.getLightList().size());
        }
        // With the demo lights, the controller must receive no request at all.
        assertTrue(StandInController.requests().isEmpty());
    }
}
