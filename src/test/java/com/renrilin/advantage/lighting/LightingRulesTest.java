/*
 * Checks the wall's light rules by driving the LightController singleton with bus frames and JSON
 * requests and reading back the saved system and the frames it sends. Incoming frames go in
 * through handleCanMessage and requests through the setLight family of methods. Results are kept
 * in the system that SettingsRepository loads. Outgoing frames are read from the context's
 * broadcast intents. Each test starts from an empty system because the repository's cached static
 * system and its file are cleared first.
 */
package com.renrilin.advantage.lighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import com.renrilin.advantage.data.AirSystem;
import com.renrilin.advantage.data.Light;
import com.renrilin.advantage.mode.OnOffState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The wall's light rules, through the first commit's LightController. */
@RunWith(RobolectricTestRunner.class)
public class LightingRulesTest {
    private final LightController controller = LightController.getInstance();
    private Application context;

    @Before
    public void emptySystem() {
        context = RuntimeEnvironment.getApplication();
        // Clearing the static cache as well as the file makes load() rebuild the system instead of
        // returning the last test's copy.
        ReflectionHelpers.setStaticField(SettingsRepository.class, "airSystem", null);
        context.deleteFile(SettingsRepository.FILE_NAME);
    }

    private AirSystem system() {
        return SettingsRepository.load(context);
    }

    /** The frames sent on the bus since the last call. */
    private List<String> framesSent() {
        List<String> frames = new ArrayList<>();
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if (SettingsStore.ACTION_TO_CB.equals(intent.getAction())) {
                String message = intent.getStringExtra(SettingsStore.ACTION_TO_CB);
                // Each broadcast carries one or more frames after the "rawCan?" prefix, separated
                // by spaces, so all of them are collected in order.
                Collections.addAll(frames, message.substring("rawCan?".length()).split(" "));
            }
        }
        // Clearing the broadcasts makes each call return only frames sent since the last one.
        shadowOf(context).clearBroadcastIntents();
        return frames;
    }

    /** A current (JZ4) module's setup frame: rooms, relay rooms. */
    private void setup(String uid, int rooms, int relays) {
        // Each count is written as two hex digits, and rooms is written twice. For example, rooms
        // 0x05 and relays 0x04 with uid abcde give "0102abcde0201000505040000".
        controller.handleCanMessage(context, String.format("0102%s020100%02x%02x%02x0000", uid, rooms, rooms, relays), true);
    }

    @Test
    public void lightCommandsCarryRoomLevelAndOnBit() {
        setup("abcde", 0x05, 0x04);
        // A setup frame is answered with exactly one frame to the module.
        assertEquals(Collections.singletonList("0201abcde0300000000000000"), framesSent());

        controller.setLight(context, "{\"id\":\"abcde01\",\"state\":\"on\",\"value\":42}", true);
        controller.setLight(context, "{\"id\":\"abcde03\",\"state\":\"on\"}", true);
        controller.setLight(context, "{\"id\":\"abcde01\",\"state\":\"off\"}", true);
        // The level travels with an on bit of 0x80. Level 42 is 0x2a, so on sends aa and off sends
        // 2a. The relay in room 3 has no level and is sent as e4, which is 100 with the on bit.
        assertEquals(List.of("0201abcde0101aa0000000000", "0201abcde0103e40000000000", "0201abcde01012a0000000000"),
                framesSent());
        assertEquals(OnOffState.on, system().myLights.getLightData("abcde03").state);
        // Each of the three setLight calls counts as one click.
        assertEquals(Long.valueOf(3), system().myLights.system.numberClicks);
    }

    @Test
    public void setupFramesCreateConvertAndRemoveLights() {
        setup("abcde", 0x05, 0x04);
        // 0x05 names rooms 1 and 3 and 0x04 makes room 3 a relay, so room 1 is a dimmer at the
        // default level of 80 and room 2 does not exist.
        Light dimmer = system().myLights.getLightData("abcde01");
        assertEquals(Integer.valueOf(80), dimmer.value);
        assertNull(system().myLights.getLightData("abcde03").value);
        assertNull(system().myLights.getLightData("abcde02"));
        // The name is set before the module reports room 3 gone, so it is still available when the
        // room returns.
        controller.setLight(context, "{\"id\":\"abcde03\",\"name\":\"Porch\"}", true);

        setup("abcde", 0x03, 0x01);
        // The new setup makes room 1 a relay, so its level is dropped, adds room 2 and removes
        // room 3.
        assertNull(system().myLights.getLightData("abcde01").value);
        assertEquals("Light 3", system().myLights.getLightData("abcde02").name);
        assertNull(system().myLights.getLightData("abcde03"));

        // an old-generation module (setup type 00) brings room 3 back, as a dimmer, with its name
        controller.handleCanMessage(context, "0102abcde000004040100", true);
        assertEquals("Porch", system().myLights.getLightData("abcde03").name);
        assertEquals(Integer.valueOf(80), system().myLights.getLightData("abcde03").value);
        assertNull(system().myLights.getLightData("abcde01"));
        // Removed lights are kept in backupLights, which is where room 3's name comes back from.
        assertEquals(2, system().myLights.backupLights.size());
    }

    @Test
    public void stateFramesSetLevelAndState() {
        setup("abcde", 0x01, 0x00);
        // Discards the setup reply so that only the echo below is checked.
        framesSent();

        controller.handleCanMessage(context, "0102abcde0101aa0700000000", true);
        Light light = system().myLights.getLightData("abcde01");
        assertEquals(OnOffState.on, light.state);
        assertEquals(Integer.valueOf(43), light.value);
        assertEquals("abcde01", system().myLights.system.lastUsedLightId);

        // a level of 0 is sent back as the minimum of 5
        controller.handleCanMessage(context, "0102abcde0101800000000000", true);
        assertEquals(Integer.valueOf(5), light.value);
        // The clamped level is sent back to the module with the on bit set, giving 85.
        assertEquals(List.of("0201abcde0101850000000000"), framesSent());

        // a wrong device type, a short frame and room 7 change nothing
        controller.handleCanMessage(context, "0101abcde01012a0000000000", true);
        controller.handleCanMessage(context, "0102abcde01012a", true);
        controller.handleCanMessage(context, "0102abcde01072a0000000000", true);
        assertEquals(OnOffState.on, light.state);
        // None of the three frames creates a light or changes the state.
        assertNull(system().myLights.getLightData("abcde07"));
    }

    @Test
    public void badIdsAndNamesAreRejected() {
        setup("abcde", 0x01, 0x00);
        // Room 9 was never set up, so the id is rejected.
        assertThrows(LightException.class, () -> controller.setLight(context, "{\"id\":\"abcde09\",\"state\":\"on\"}", true));
        // A 13-character name is rejected.
        assertThrows(LightException.class, () -> controller.setLight(context, "{\"id\":\"abcde01\",\"name\":\"thirteen char\"}", true));
        // The id is upper case and rejected.
        assertThrows(LightException.class, () -> controller.setLightToGroup(context,
                new java.util.HashMap<>(java.util.Map.of("id", "ABCDE01", "groupId", "g0", "position", "1"))));
        assertThrows(LightException.class, () -> controller.setLightScene(context, "{\"id\":\"x12345\",\"name\":\"Evening\"}"));
        assertThrows(LightException.class, () -> controller.setLightScene(context, "{\"id\":\"s1234\",\"name\":\"Evening\"}"));
        assertThrows(LightException.class, () -> controller.setLightScene(context, "{\"id\":\"s12345\",\"name\":\"thirteen char\"}"));
        assertThrows(LightException.class, () -> controller.setLightScene(context, "{\"id\":\"s3\"}"));
        assertThrows(LightException.class, () -> controller.setLightAlarm(context, "{\"id\":\"s12345\",\"name\":\"Wake\"}"));
        assertThrows(LightException.class, () -> controller.setLightGroup(context, "{\"id\":\"g12345\",\"name\":\"\"}"));
        // The accepted group returns 1, and the name-only call for the same id returns 2.
        assertEquals(1, controller.setLightGroup(context, "{\"id\":\"g12345\",\"name\":\"Kitchen\"}"));
        assertEquals(2, controller.setLightGroupName(context, new java.util.HashMap<>(java.util.Map.of("id", "g12345"))));
    }

    @Test
    public void lightsThatStopAnsweringExpire() {
        setup("abcde", 0x01, 0x00);
        setup("fffff", 0x01, 0x00);
        // A null expiry time is kept to show that lights loaded without one still expire.
        system().myLights.getLightData("fffff01").expiryTime = null;   // as read from a file without it

        controller.refreshAndGetStatus(context);
        assertEquals(2, system().myLights.numberLights());
        // Robolectric's SystemClock.sleep moves the simulated clock forward without blocking.
        SystemClock.sleep(TimeUnit.SECONDS.toMillis(60));
        // Only abcde answers again, which renews its light's expiry.
        setup("abcde", 0x01, 0x00);
        SystemClock.sleep(TimeUnit.SECONDS.toMillis(20));

        // The status sent on a refresh is the returned string of frames.
        assertEquals("0201000000000360000000000 0201000000236000000000000", controller.refreshAndGetStatus(context));
        assertTrue(system().myLights.getLightData("abcde01") != null);
        // The silent module's light has expired and gone to backupLights, while the refreshed one,
        // last heard 20 seconds ago, is kept.
        assertNull(system().myLights.getLightData("fffff01"));
        assertEquals("fffff01", system().myLights.backupLights.get(0).id);
        SystemClock.sleep(TimeUnit.SECONDS.toMillis(70));
        controller.refreshAndGetStatus(context);
        // After 90 seconds without an answer the remaining light expires too.
        assertEquals(0, system().myLights.numberLights());
    }
}
