/*
 * Drives the aircon screens end to end through AppTestBase. Some tests first edit
 * StandInController's JSON document. Each then starts the app and adopts the controller, shows a
 * fragment by name, and acts on its views. It polls with runUntil until the document holds the
 * change, then checks what the screen shows. The helpers read and write the document's
 * aircons/<key>/info and zones/<zone> objects, and select sets MasterStore's current aircon under
 * its class lock. Results reach the document only some time after a click, so every check on the
 * document waits with a timeout.
 */
package com.renrilin.advantage.aircon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renrilin.advantage.AppTestBase;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;
import com.renrilin.advantage.standin.StandInController;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The aircon screens' jobs from the app's start on the stand-in controller: what the user does on
 * a screen reaches the controller, and the screen shows the result.
 */
public class AirconJobsTest extends AppTestBase {

    /**
     * Gson's getAsJsonObject yields null for a missing member, so a wrong aircon key shows up as a
     * NullPointerException in the caller.
     */
    private static JsonObject aircon(String key) {
        return StandInController.document().getAsJsonObject("aircons").getAsJsonObject(key);
    }

    private static String info(String key, String field) {
        JsonElement value = aircon(key).getAsJsonObject("info").get(field);
        // Null when the field is absent, otherwise the value as a string in the form the document
        // holds it. That is why temperatures compare as "22.0" but the countdown as "30".
        return value == null ? null : value.getAsString();
    }

    private static String zone(String key, String zone, String field) {
        JsonElement value = aircon(key).getAsJsonObject("zones").getAsJsonObject(zone).get(field);
        return value == null ? null : value.getAsString();
    }

    /**
     * Writes the edited document back with setDocument instead of relying on the object document()
     * returned. Tests call this before the app starts so its first read already carries the value.
     */
    private static void editController(String key, String field, int value) {
        JsonObject document = StandInController.document();
        document.getAsJsonObject("aircons").getAsJsonObject(key).getAsJsonObject("info").addProperty(field, value);
        StandInController.setDocument(document);
    }

    private static void editZone(String key, String zone, String field, int value) {
        JsonObject document = StandInController.document();
        document.getAsJsonObject("aircons").getAsJsonObject(key).getAsJsonObject("zones").getAsJsonObject(zone).addProperty(field, value);
        StandInController.setDocument(document);
    }

    private static void select(String key) {
        // Holds the MasterStore class lock, the same lock these tests take wherever they read or
        // write the store.
        synchronized (MasterStore.class) {
            MasterStore.getInstance().setCurrentAirconKey(key);
        }
    }

    /**
     * Sends a down and, 50 ms later, an up straight to the view's onTouchEvent at view-local
     * coordinates. Parents and their interception are skipped, which suits custom views that act
     * on raw touches.
     */
    private static void touch(View view, float x, float y) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger's tap, which reaches the view through its parents. */
    private static void tap(View view) {
        // getLocationInWindow gives the view's top-left corner in window coordinates. The events
        // go to the root one pixel inside that corner, so hit-testing through the hierarchy must
        // land on this view.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, at[0] + 1, at[1] + 1, 0));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View dialogView(int id) {
        // Searches only the most recently shown dialog, so after a second dialog opens, lookups
        // see the new one.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /**
     * The overview screen with two aircons, ac1 and ac2.
     */
    @Test
    public void multipleAirconsScreenSwitchesAllAndOneAndOpensAnAircon() {
        startAndAdopt();
        View root = show("FragmentMultipleAircon");
        View first = root.findViewById(R.id.aircon_1);
        assertEquals("SuperDuper", text(first, R.id.txtAirconName));
        assertEquals("Upstairs", text(root.findViewById(R.id.aircon_2), R.id.txtAirconName));
        // heat mode shows the MyZone's target temperature; vent mode shows "fan"
        assertEquals("20\u00B0", text(first, R.id.txtTemperature));
        assertEquals("fan", text(root.findViewById(R.id.aircon_2), R.id.txtTemperatureSpecial));

        // "All off" must bring both aircons to off on the controller before the first card's
        // toggle is read as state 0.
        root.findViewById(R.id.aircon_info_all_off).performClick();
        assertTrue(runUntil(() -> "off".equals(info("ac1", "state")) && "off".equals(info("ac2", "state")), 10000));
        ViewPowerToggleButton power = first.findViewById(R.id.btnSingleAirconOn);
        assertEquals(0, power.getState());

        // Touching the first card's toggle switches only ac1 on; ac2 stays off.
        touch(power, 1, 1);
        assertTrue(runUntil(() -> "on".equals(info("ac1", "state")), 10000));
        assertEquals("off", info("ac2", "state"));
        // a finger's tap switches it off again
        tap(power);
        assertTrue(runUntil(() -> "off".equals(info("ac1", "state")), 10000));

        // The name button opens FragmentAircon and makes ac1 current, which is read under the same
        // lock select uses.
        first.findViewById(R.id.txtAirconNameButton).performClick();
        assertTrue(runUntil(() -> screen().equals("FragmentAircon"), 5000));
        synchronized (MasterStore.class) {
            assertEquals("ac1", MasterStore.getInstance().getCurrentAirconKey());
        }
    }

    @Test
    public void aZoneWarningLeadsToTheZoneThatExplainsIt() {
        // Set before the app starts, so the first data it reads carries a zone error on ac1.
        editZone("ac1", "z02", "error", 2);
        startAndAdopt();
        View root = show("FragmentMultipleAircon");
        View first = root.findViewById(R.id.aircon_1);
        assertEquals(View.VISIBLE, first.findViewById(R.id.airconWarningLayout).getVisibility());
        // The second card's warning is INVISIBLE rather than GONE, so it keeps its space on the
        // card.
        assertEquals(View.INVISIBLE, root.findViewById(R.id.aircon_2).findViewById(R.id.airconWarningLayout).getVisibility());

        first.findViewById(R.id.airconWarningTouchArea).performClick();
        // The condition waits for the view as well as the screen name before anything looks inside
        // it.
        assertTrue(runUntil(() -> screen().equals("FragmentZones") && view("FragmentZones") != null, 5000));
        View kitchen = view("FragmentZones").findViewById(R.id.zone_2);
        assertEquals(View.INVISIBLE, view("FragmentZones").findViewById(R.id.zone_1).findViewById(R.id.warninglayout).getVisibility());
        // Error 2 on the zone shows the low-battery title, and a description that starts with the
        // error's code.
        kitchen.findViewById(R.id.warninglayout).performClick();
        assertEquals(activity.getString(R.string.tsLowBatteryWarning), ((TextView) dialogView(R.id.Message)).getText().toString());
        assertEquals("Error AA85 - " + activity.getString(R.string.tsCheckBatteryWarning),
                ((TextView) dialogView(R.id.renameDescription)).getText().toString());
    }

    /**
     * Works on ac1, whose MyZone holds the target temperature shown.
     */
    @Test
    public void airconScreenSetsModeFanMyZoneTemperatureAndTimer() {
        startAndAdopt();
        select("ac1");
        View root = show("FragmentAircon");
        assertEquals("20", text(root, R.id.txtTemperature));

        root.findViewById(R.id.mode_cooling).performClick();
        // the knob's first position: low
        ViewFanSpeed fan = root.findViewById(R.id.view_fan_speed);
        // The knob is 32 dp, converted to pixels here, and the touch lands 1.75 knob widths from
        // the left at mid-height. For example, at density 1.0 the x value is 32 + 24 = 56 px.
        float knob = 32 * fan.getResources().getDisplayMetrics().density;
        touch(fan, knob + knob * 3 / 4, fan.getHeight() / 2f);
        // 22 degrees on the 16 to 32 scale; ac1's MyZone is zone 3, so its set point changes
        ViewThermometer thermometer = root.findViewById(R.id.thermometer);
        // Reading the scale as 32 at the top, a point 10/16 of the way down is 32 − 10 = 22
        // degrees.
        touch(thermometer, 1, thermometer.getHeight() * 10 / 16f);
        // The first timer step, 30 minutes, counts down to off because ac1 is on.
        root.findViewById(R.id.buttonMyStartTimer).performClick();

        assertTrue(runUntil(() -> "cool".equals(info("ac1", "mode")) && "low".equals(info("ac1", "fan"))
                && "22.0".equals(zone("ac1", "z03", "setTemp")) && "30".equals(info("ac1", "countDownToOff")), 10000));
        // The aircon's own setTemp keeps 24.0, because the new temperature went to the MyZone.
        assertEquals("24.0", info("ac1", "setTemp"));
        assertEquals("22", text(root, R.id.txtTemperature));
        assertEquals("Off in\n30 min", text(root, R.id.btnMyToggleTimer));

        // Timer Off clears the countdown on the controller and brings the start button back.
        root.findViewById(R.id.buttonMyTimerOff).performClick();
        assertTrue(runUntil(() -> "0".equals(info("ac1", "countDownToOff")), 10000));
        assertEquals(View.VISIBLE, root.findViewById(R.id.buttonMyStartTimer).getVisibility());
    }

    /**
     * The zones of ac1: a temperature zone (lounge), a percent zone (kitchen) and a closed zone
     * (master bed).
     */
    @Test
    public void zonesScreenOpensClosesStepsAndChoosesTheMyZone() {
        startAndAdopt();
        select("ac1");
        View root = show("FragmentZones");
        View lounge = root.findViewById(R.id.zone_1);
        View kitchen = root.findViewById(R.id.zone_2);
        View masterBed = root.findViewById(R.id.zone_4);
        assertEquals("25\u00B0", text(lounge, R.id.zoneTemp));
        // A closed zone shows "off" in place of a value.
        assertEquals("off", text(masterBed, R.id.zoneTemp));

        // Plus on the lounge moves its setTemp from 25 to 26. Minus on the kitchen moves it down
        // one 5 % step to 95. Tapping the closed zone's name opens it at 100 %. The MyZone button
        // makes zone 1 the MyZone.
        lounge.findViewById(R.id.zoneplus).performClick();
        kitchen.findViewById(R.id.zoneminus).performClick();
        masterBed.findViewById(R.id.zonename).performClick();
        lounge.findViewById(R.id.myzone).performClick();

        assertTrue(runUntil(() -> "26.0".equals(zone("ac1", "z01", "setTemp")) && "95".equals(zone("ac1", "z02", "value"))
                && "open".equals(zone("ac1", "z04", "state")) && "1".equals(info("ac1", "myZone")), 10000));
        assertEquals("26\u00B0", text(lounge, R.id.zoneTemp));
        assertEquals("95%", text(kitchen, R.id.zoneTemp));
        assertEquals("100%", text(masterBed, R.id.zoneTemp));

        // Tapping an open zone's name closes it, and its value turns back into "off".
        kitchen.findViewById(R.id.zonename).performClick();
        assertTrue(runUntil(() -> "close".equals(zone("ac1", "z02", "state")), 10000));
        assertEquals("off", text(kitchen, R.id.zoneTemp));
    }

    @Test
    public void zoneMotionIconSwitchesMotionOnAndOffOnTheController() {
        // Motion on zone 8 is set before the app starts, so its motion icon is there to press.
        editZone("ac1", "z08", "motion", 1);
        startAndAdopt();
        select("ac1");
        ImageView motion = show("FragmentZones").findViewById(R.id.zone_8).findViewById(R.id.motionsensor);
        // Two clicks in turn. The first must leave motionConfig 2 on the controller and the second
        // 1, so the toggle is checked both ways.
        for (int config : new int[] {2, 1}) {
            motion.performClick();
            // Config 2 must show the enabled icon, config 1 the disabled one.
            int icon = config == 2 ? R.drawable.motionenabled : R.drawable.motiondisabled;
            // once the app takes polls again, it shows the motion the controller reports
            assertTrue("motionConfig " + config, runUntil(() -> String.valueOf(config).equals(zone("ac1", "z08", "motionConfig"))
                    && !MasterStore.delayingUpdate.get() && zone("ac1", "z08", "motion").equals(String.valueOf(ZoneControl.getMotionConfig(8)))
                    && shadowOf(motion.getDrawable()).getCreatedFromResId() == icon, 20000));
        }
    }

    private static View planRow(RecyclerView list, int position) {
        // Returns null, then throws here, for a position not laid out. That is why the checks
        // after a list refresh first wait for a non-null holder.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void aPlanIsAddedOnlyWithDifferentStartAndStopTimes() {
        startAndAdopt();
        select("ac1");
        RecyclerView list = show("FragmentPrograms").findViewById(R.id.my_program_recycler_view);
        // One stored plan plus the "+" row that adds one.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Plan 1", text(planRow(list, 0), R.id.txtProgramName));
        assertEquals("+", text(planRow(list, 1), R.id.txtProgramName));

        // "+" and then Add in the dialog open the time screen with the next default name.
        planRow(list, 1).findViewById(R.id.txtProgramName).performClick();
        dialogView(R.id.btnAdd).performClick();
        assertTrue(runUntil(() -> screen().equals("FragmentProgramSetTime"), 5000));
        View times = view("FragmentProgramSetTime");
        assertEquals("Plan 2", text(times, R.id.ProgramNameEditView));
        TimePicker start = times.findViewById(R.id.tpStart);
        TimePicker stop = times.findViewById(R.id.tpStop);
        // Start and stop set to the same time must be refused with the times-match dialog.
        start.setCurrentHour(7);
        start.setCurrentMinute(2);
        stop.setCurrentHour(7);
        stop.setCurrentMinute(2);
        times.findViewById(R.id.btnContinue).performClick();
        assertEquals(activity.getString(R.string.timesMatchString), ((TextView) dialogView(R.id.renameDescription)).getText().toString());
        // The condition never holds, so this only lets 1.5 s pass; a snapshot request sent by
        // mistake would have reached the controller by then.
        runUntil(() -> false, 1500);
        assertNull(StandInController.lastRequest("setAirconSnapShot"));

        // After OK, a later stop hour, Monday and a typed name let Continue store the plan as
        // snapshot p2.
        dialogView(R.id.buttonOK).performClick();
        stop.setCurrentHour(9);
        times.findViewById(R.id.btnMonday).performClick();
        ((EditText) times.findViewById(R.id.ProgramNameEditView)).setText("Mornings");
        times.findViewById(R.id.btnContinue).performClick();
        assertTrue(runUntil(() -> StandInController.document().getAsJsonObject("snapshots").has("p2"), 10000));
        JsonObject plan = StandInController.document().getAsJsonObject("snapshots").getAsJsonObject("p2");
        assertEquals("Mornings", plan.get("name").getAsString());
        assertEquals(450, plan.get("startTime").getAsInt());
        assertEquals(570, plan.get("stopTime").getAsInt());
        assertEquals(2, plan.get("activeDays").getAsInt());

        // Saving returns to the plan list. The list is fetched again through view(), and its
        // second row must show the new name once laid out.
        assertTrue(runUntil(() -> screen().equals("FragmentPrograms"), 5000));
        RecyclerView shown = view("FragmentPrograms").findViewById(R.id.my_program_recycler_view);
        assertTrue(runUntil(() -> shown.findViewHolderForAdapterPosition(1) != null
                && text(planRow(shown, 1), R.id.txtProgramName).equals("Mornings"), 5000));
    }

    @Test
    public void aStoredPlanRunsNowAndIsDeleted() {
        startAndAdopt();
        select("ac1");
        RecyclerView list = show("FragmentPrograms").findViewById(R.id.my_program_recycler_view);
        planRow(list, 0).findViewById(R.id.txtProgramName).performClick();
        assertTrue(runUntil(() -> screen().equals("FragmentProgramSetTime"), 5000));
        View times = view("FragmentProgramSetTime");
        // The time screen of a stored plan offers Run Now.
        assertEquals(View.VISIBLE, times.findViewById(R.id.btnRunNow).getVisibility());

        // Plan 1 sets ac1 to cool at 22; Run Now stores the name as typed, as Continue does
        ((EditText) times.findViewById(R.id.ProgramNameEditView)).setText("Mornings");
        times.findViewById(R.id.btnRunNow).performClick();
        assertTrue(runUntil(() -> "cool".equals(info("ac1", "mode")), 10000));
        assertEquals("Mornings", StandInController.document().getAsJsonObject("snapshots").getAsJsonObject("p1").get("name").getAsString());
        // Delete asks again in a dialog. Confirming removes p1 from the controller and leaves only
        // the "+" row.
        times.findViewById(R.id.btnDelete).performClick();
        dialogView(R.id.btnDelete).performClick();
        assertTrue(runUntil(() -> !StandInController.document().getAsJsonObject("snapshots").has("p1"), 10000));
        assertTrue(runUntil(() -> screen().equals("FragmentPrograms"), 5000));
        RecyclerView shown = view("FragmentPrograms").findViewById(R.id.my_program_recycler_view);
        assertTrue(runUntil(() -> shown.findViewHolderForAdapterPosition(0) != null
                && text(planRow(shown, 0), R.id.txtProgramName).equals("+"), 5000));
    }

    @Test
    public void renameKeepsTwelveCharactersAndSavesOnLeaving() {
        startAndAdopt();
        select("ac2");
        View root = show("FragmentRenameAircon");
        EditText name = root.findViewById(R.id.edtAirconName);
        assertEquals("Upstairs", name.getText().toString());
        // 16 characters. The first twelve are "Living Room " and the stored name is "Living Room",
        // so the trailing space goes as well.
        name.setText("Living Room Unit");
        root.findViewById(R.id.btnBack).performClick();
        assertTrue(runUntil(() -> "Living Room".equals(info("ac2", "name")), 10000));
    }

    @Test
    public void setupScreenShowsTheStatusAndOpensZoneSetup() {
        // An error code on ac1 and a dealer number in the system object, both set before the app
        // starts.
        JsonObject document = StandInController.document();
        document.getAsJsonObject("aircons").getAsJsonObject("ac1").getAsJsonObject("info").addProperty("airconErrorCode", "E12");
        document.getAsJsonObject("system").addProperty("dealerPhoneNumber", "0412345678");
        StandInController.setDocument(document);
        startAndAdopt();
        select("ac1");
        View root = show("FragmentAirconsSetup");
        // The status text joins the error with the dealer number, the number grouped 4-3-3.
        assertEquals("Unit error E12.\n\nFor help call your dealer: 0412 345 678", text(root, R.id.txt_status_description));
        assertEquals(View.VISIBLE, root.findViewById(R.id.warningExclamation).getVisibility());

        root.findViewById(R.id.buttonZoneSetup).performClick();
        assertTrue(runUntil(() -> screen().equals("FragmentZoneSetup") && view("FragmentZoneSetup") != null, 5000));
        View zones = view("FragmentZoneSetup");
        assertEquals("Kitchen", text(zones.findViewById(R.id.zone_2), R.id.zoneButton));
        // The unused zone_9 slot is INVISIBLE.
        assertEquals(View.INVISIBLE, zones.findViewById(R.id.zone_9).getVisibility());

        zones.findViewById(R.id.zone_2).findViewById(R.id.zoneButton).performClick();
        assertTrue(runUntil(() -> screen().equals("FragmentZoneRenameAndSetupSensor"), 5000));
        View rename = view("FragmentZoneRenameAndSetupSensor");
        ((EditText) rename.findViewById(R.id.zoneNameEditView)).setText("Study");
        // Next stores the typed name for z02 on the controller and moves the editor on, so the
        // field then shows another zone's name.
        rename.findViewById(R.id.btnNext).performClick();
        assertEquals("Theatre", text(rename, R.id.zoneNameEditView));
        assertTrue(runUntil(() -> "Study".equals(zone("ac1", "z02", "name")), 10000));
    }

    /**
     * Sends the pairing message that a pressed zone sensor produces, through the local broadcast
     * manager. It then idles the main looper so receivers registered there run before the test
     * goes on.
     */
    private static void sensorPressed(String sensorUid) {
        Intent intent = new Intent("com.renrilin.advantage.zoneSensorPairingMessageReceived");
        intent.putExtra("airconUid", "001ec0d38259");
        intent.putExtra("sensorUid", sensorUid);
        intent.putExtra("sensorMajorRev", 2);
        LocalBroadcastManager.getInstance(context()).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wallScreenPairsRefusesAndForgetsZoneSensors() throws Exception {
        // The wall touch screen, with ac1's cbFWRevMajor raised to 9 before the app starts. The
        // test waits for guiState 3 and for the loading screen to be gone.
        onTheWall(0);
        editController("ac1", "cbFWRevMajor", 9);
        startApp();
        assertTrue("on the wall", runUntil(() -> MasterStore.guiState.get() == 3 && !screen().equals("FragmentLoading"), 15000));
        select("ac1");
        synchronized (MasterStore.class) {
            MasterStore.getInstance().pendingCount = 1;
        }
        View root = show("FragmentZoneRenameAndSetupSensor");
        View pair = root.findViewById(R.id.zoneSensorPairButton);

        pair.performClick();
        // The sensor offered while pairing is armed is stored as zone 1's sensorUid, and the
        // button turns into "forget sensor".
        sensorPressed("A1B2C3");
        assertTrue(runUntil(() -> "A1B2C3".equals(zone("ac1", "z01", "sensorUid")), 10000));
        assertEquals(activity.getString(R.string.zone_sensor_forget_sensor_string), ((TextView) pair).getText().toString());

        // the same sensor offered to zone 2 is refused with "no"
        root.findViewById(R.id.btnNext).performClick();
        // Only the requests sent after this point are inspected below.
        int sent = StandInController.requests().size();
        pair.performClick();
        sensorPressed("A1B2C3");
        dialogView(R.id.dialogNotifyButtonNo).performClick();
        // Gives any request time to arrive, as in the plan test; zone 1 must keep the sensor and
        // no setZoneSensor may follow.
        runUntil(() -> false, 1500);
        assertEquals("A1B2C3", zone("ac1", "z01", "sensorUid"));
        for (StandInController.Request request : StandInController.requests().subList(sent, StandInController.requests().size())) {
            assertTrue(request.toString(), !request.command.equals("setZoneSensor"));
        }

        // zone 1 forgets its sensor
        root = show("FragmentZoneSetup");
        root.findViewById(R.id.zone_1).findViewById(R.id.zoneButton).performClick();
        assertTrue(runUntil(() -> screen().equals("FragmentZoneRenameAndSetupSensor"), 5000));
        view("FragmentZoneRenameAndSetupSensor").findViewById(R.id.zoneSensorPairButton).performClick();
        // On a zone that already has a sensor the pair button asks first; Yes clears sensorUid to
        // an empty string.
        dialogView(R.id.dialogConfirmationButtonYes).performClick();
        assertTrue(runUntil(() -> "".equals(zone("ac1", "z01", "sensorUid")), 10000));
    }

    @Test
    public void helpShowsThePageOfTheScreenItCameFrom() throws Exception {
        startAndAdopt();
        select("ac1");
        show("FragmentZones");
        // The help fragment loads the page of the screen shown before it, here the zones page.
        WebView page = show("FragmentAirconHelp").findViewById(R.id.help_webview);
        assertEquals("file:///android_asset/aircon_help_zones.html", shadowOf(page).getLastLoadedUrl());
        String html = new String(readAll(context().getAssets().open("aircon_help_zones.html")), "UTF-8");
        assertTrue(html, html.contains("<h1>Zones</h1>"));
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        // try-with-resources closes the asset stream even when reading fails; readAllBytes reads
        // to the end.
        try (java.io.InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
