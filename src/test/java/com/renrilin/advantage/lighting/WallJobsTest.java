/*
 * Runs the full wall app on a service device and checks its jobs end to end: start-up, lights from
 * the light modules, scenes, timed scenes and plans, expiry, backup and the local client link. The
 * service-app object holds the module state the wall's frames change. The controller document it
 * serves holds the system and plans. Most checks poll with runUntil, because work crosses the
 * app's threads, broadcasts and minute ticks. Reads of MasterStore and SettingsRepository take the
 * class locks the app uses.
 */
package com.renrilin.advantage.lighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.renrilin.advantage.AppTestBase;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.data.AirSystem;
import com.renrilin.advantage.data.Light;
import com.renrilin.advantage.mode.OnOffState;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.standin.ServiceAppStandIn;
import com.renrilin.advantage.standin.StandInController;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Function;

/** The wall screen's jobs, on a service device with the stand-in service app and light modules. */
public class WallJobsTest extends AppTestBase {
    private ServiceAppStandIn serviceApp;

    @Before
    public void serviceDevice() throws Exception {
        // onTheWall(0) sets up the service device and returns the service-app object that holds
        // the modules the wall talks to.
        serviceApp = onTheWall(0);
    }

    private void startOnTheWall() {
        startApp();
        // Waits until the GUI state reaches 3, the loading fragment is gone and the system has a
        // name, or fails after 15 seconds.
        assertTrue("the wall shows the system", runUntil(() -> MasterStore.guiState.get() == 3
                && !screen().equals("FragmentLoading") && master(m -> m.masterData.system.name) != null, 15000));
    }

    private static <T> T master(Function<MasterStore, T> read) {
        synchronized (MasterStore.class) {
            // MasterStore is read under its class lock so a read does not overlap an apply on
            // another thread.
            return read.apply(MasterStore.getInstance());
        }
    }

    private static Light shownLight(String id) {
        return master(m -> m.masterData.myLights.getLightData(id));
    }

    private static AirSystem wallSystem() {
        synchronized (SettingsRepository.class) {
            // Loads the wall's saved system, which may differ from what MasterStore shows until a
            // minute tick copies it across.
            return SettingsRepository.load(context());
        }
    }

    private static void minuteTick() {
        // ACTION_TIME_TICK is the system's once-a-minute broadcast, so sending it runs the wall's
        // minute jobs at once.
        context().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
    }

    private static List<String> actionsSent() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(context()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void startShowsTheSystemAndTheModulesLights() {
        startOnTheWall();
        assertEquals("Home", master(m -> m.masterData.system.name));
        assertTrue(actionsSent().containsAll(List.of("com.renrilin.advantage.HIDE_UI",
                "com.renrilin.advantage.BACKUP_MESSAGE", "com.renrilin.advantage.GET_ALL_DATA")));
        // All modules have answered when 16 lights are saved.
        assertTrue(runUntil(() -> wallSystem().myLights.numberLights() == 16, 5000));

        minuteTick();
        // Lights reach the shown system only after a tick. The relay 2001001 shows without a
        // level.
        assertTrue("the wall's lights show", runUntil(() -> shownLight("2001001") != null
                && shownLight("2001001").value == null && shownLight("b700006") != null, 5000));
    }

    @Test
    public void aSceneSavedAndRunOnTheWallSwitchesTheModules() {
        startOnTheWall();
        assertTrue(runUntil(() -> wallSystem().myLights.numberLights() == 16, 5000));

        Messages.sendMessage(activity, "setLightScene", "json={\"id\":\"s10001\",\"name\":\"Evening\",\"runNow\":true,"
                + "\"lights\":{\"b700001\":{\"id\":\"b700001\",\"state\":\"on\",\"value\":30},"
                + "\"2001002\":{\"id\":\"2001002\",\"state\":\"on\"}}}");
        ServiceAppStandIn.Module module = serviceApp.modules().get("b7000");
        // Module state bytes are indexed by room and hold the level with the 0x80 on bit, so 30 on
        // reads as 30 | 0x80 and the relay's full on as 100 | 0x80.
        assertTrue("module frames sent", runUntil(() -> module.stateByte[1] == (30 | 0x80)
                && serviceApp.modules().get("20010").stateByte[2] == (100 | 0x80), 5000));
        assertTrue("the scene and lights show", runUntil(() -> shownLight("b700001") != null
                && OnOffState.on.equals(shownLight("b700001").state) && Integer.valueOf(30).equals(shownLight("b700001").value)
                && master(m -> m.masterData.myLights.getScene("s10001")) != null, 5000));
    }

    @Test
    public void moduleFramesCreateUpdateAndExpireLights() {
        startOnTheWall();
        assertTrue(runUntil(() -> wallSystem().myLights.numberLights() == 16, 5000));
        minuteTick();
        assertTrue(runUntil(() -> shownLight("1e01002") != null, 5000));

        // A switch pressed on the module reaches the wall as a frame.
        serviceApp.pressSwitch(context(), "1e01002", true, 55);
        assertTrue("a switch pressed by hand shows and feeds the wizard", runUntil(() ->
                OnOffState.on.equals(shownLight("1e01002").state) && Integer.valueOf(55).equals(shownLight("1e01002").value)
                && "1e01002".equals(master(m -> m.masterData.myLights.system.lastUsedLightId)), 5000));

        // With the module gone nothing answers for its lights, so they expire.
        serviceApp.modules().remove("1e010");
        for (int i = 0; i < 2; i++) {
            // Each round moves the clock a minute, ticks, then lets the app run for 300 ms with a
            // condition that never holds.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
            minuteTick();
            runUntil(() -> false, 300);
        }
        assertTrue("the module's lights expire", runUntil(() -> wallSystem().myLights.getLightData("1e01002") == null
                && shownLight("1e01002") == null && shownLight("1d01001") != null, 5000));
    }

    @Test
    public void aSceneAndAPlanDueThisMinuteRun() throws InterruptedException {
        while (Calendar.getInstance().get(Calendar.SECOND) > 40) {
            Thread.sleep(500);   // so that start and tick fall in the minute they are due
        }
        Calendar now = Calendar.getInstance();
        // Minutes since midnight, so 13:05 gives 785, is the start time that makes the plan and
        // the scene due in the current minute.
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        JsonObject document = StandInController.document();
        JsonObject plan = document.getAsJsonObject("snapshots").getAsJsonObject("p1");
        plan.addProperty("enabled", true);
        plan.addProperty("activeDays", 127);
        plan.addProperty("startTime", minutes);
        // The plan must be in the document before the app starts so the wall reads it at start-up.
        StandInController.setDocument(document);
        startOnTheWall();
        assertTrue(runUntil(() -> wallSystem().myLights.numberLights() == 16, 5000));
        LightController.getInstance().setLightScene(context(), "{\"id\":\"s10002\",\"name\":\"Porch\",\"timerEnabled\":true,"
                + "\"activeDays\":127,\"startTime\":" + minutes + ",\"lights\":{\"1e01004\":{\"id\":\"1e01004\",\"state\":\"on\",\"value\":70}}}");
        // Room 4 of the module is off until the tick runs the scene.
        assertEquals(0, serviceApp.modules().get("1e010").stateByte[4]);

        minuteTick();
        assertTrue(runUntil(() -> serviceApp.modules().get("1e010").stateByte[4] == (70 | 0x80)
                && OnOffState.on.equals(wallSystem().myLights.getLightData("1e01004").state), 5000));
        // the plan's settings reach the controller through the service app
        assertTrue(runUntil(() -> "cool".equals(StandInController.document().getAsJsonObject("aircons")
                .getAsJsonObject("ac1").getAsJsonObject("info").get("mode").getAsString()), 5000));
    }

    @Test
    public void serviceInfoBackupNoPermissionChannelAndLocalClient() throws Exception {
        // A loopback listener on port 2025. With the 5-second timeout, accept throws if the wall's
        // local client never connects.
        try (ServerSocket localService = new ServerSocket(2025, 1, InetAddress.getByName("127.0.0.1"))) {
            localService.setSoTimeout(5000);
            startOnTheWall();
            try (Socket client = localService.accept()) {
                assertTrue(client.isConnected());
            }
        }
        // Both the backup file and the backupHasRun preference must exist, and the preference
        // keeps the backup from being taken again.
        assertTrue("backup taken once", runUntil(() -> new File(context().getFilesDir(), SystemBackup.FILE_NAME).exists()
                && PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("backupHasRun", false), 5000));

        Intent encoded = new Intent("com.renrilin.advantage.MESSAGE_TO_CB_NO_PERMISSION_BROADCAST");
        encoded.putExtra("com.renrilin.advantage.GET_DATA_REQUEST", "rawCan");
        // The frame goes Base64-encoded in the broadcast extra, with GET_DATA_REQUEST saying it is
        // a raw bus frame.
        encoded.putExtra("com.renrilin.advantage.MESSAGE_TO_CB_NO_PERMISSION_BROADCAST",
                Base64.encode("0102b70000106a80000000000".getBytes(), Base64.DEFAULT));
        context().sendBroadcast(encoded);
        // The decoded frame creates or updates light b700006 as on at level 40.
        assertTrue(runUntil(() -> wallSystem().myLights.getLightData("b700006") != null
                && OnOffState.on.equals(wallSystem().myLights.getLightData("b700006").state)
                && Integer.valueOf(40).equals(wallSystem().myLights.getLightData("b700006").value), 5000));

        minuteTick();
        // The service app's revision appears in MasterStore only after a minute tick.
        assertTrue("service info shows", runUntil(() ->
                ServiceAppStandIn.SERVICE_REV.equals(master(m -> m.getAaServiceRev())), 5000));
    }
}
