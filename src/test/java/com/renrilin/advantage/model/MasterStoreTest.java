package com.renrilin.advantage.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.renrilin.advantage.AppTestBase;
import com.renrilin.advantage.data.AirSystem;
import com.renrilin.advantage.data.AirconData;
import com.renrilin.advantage.data.Program;
import com.renrilin.advantage.data.ZoneData;
import com.renrilin.advantage.lights.DemoSystemLoader;
import com.renrilin.advantage.mode.AcMode;
import com.renrilin.advantage.mode.ToggleState;
import com.renrilin.advantage.standin.StandInController;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The shared model: system documents parsed into MasterStore, merges of later updates with the
 * broadcasts they send, and the requests that the user's changes become.
 */
public class MasterStoreTest extends AppTestBase {
    /**
     * Turns the JSON update strings into AirSystem, the type applyMasterData takes, and parses the
     * controller's document for the same call.
     */
    private static final Gson gson = new Gson();
    private static final String AC1_UID = "001ec0d38259";

    /**
     * Filled by the receiver that recordBroadcasts registers. JUnit makes a new test object for
     * each test, so every test starts with this list empty.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Fetches the shared instance while holding MasterStore's class monitor, so the call does not
     * overlap other code that locks on that class.
     */
    private static MasterStore store() {
        synchronized (MasterStore.class) {
            return MasterStore.getInstance();
        }
    }

    private void recordBroadcasts() {
        IntentFilter filter = new IntentFilter();
        // Only these four actions, with the package prefix, reach the list; intents with any other
        // action are not recorded.
        for (String action : new String[] {"systemDataUpdate", "zoneDataUpdate", "scheduleDataUpdate", "numberOfAirconsUpdate"}) {
            filter.addAction("com.renrilin.advantage." + action);
        }
        // Register this before the update under test, since a broadcast sent earlier is not
        // recorded.
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The given extra of each broadcast with this action, in the order they were sent. */
    private List<Object> extras(String action, String extra) {
        List<Object> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.renrilin.advantage." + action)) {
                // Bundle.get gives null for a missing key, so a broadcast without the extra still
                // takes a place in the list. For example, the system broadcast has no airconKey
                // and shows as null ahead of "ac1".
                values.add(intent.getExtras() == null ? null : intent.getExtras().get(extra));
            }
        }
        return values;
    }

    /** The requests with this command that the stand-in controller got after the first skip ones. */
    private static List<String> sent(String command, int skip) {
        List<String> json = new ArrayList<>();
        // skip is a size read before the calls under test, so only later requests count; for
        // example, with skip 5 the scan starts at index 5. A skip larger than the list makes
        // subList throw.
        List<StandInController.Request> requests = StandInController.requests();
        for (StandInController.Request request : requests.subList(skip, requests.size())) {
            if (request.command.equals(command)) {
                // The request's body is its json parameter, which the tests compare as exact
                // strings.
                json.add(request.params.get("json"));
            }
        }
        return json;
    }

    @Test
    public void demoDocumentsFillTheStore() {
        MasterStore store = store();
        // Flags false, false give the one-aircon demo with MyZone on zone 3.
        DemoSystemLoader.loadDemoSystem(context(), false, false);
        AirconData aircon = store.masterData.aircons.get("ac1");
        assertEquals(8, aircon.zones.size());
        assertEquals("Theatre", aircon.zones.get(ZoneData.getZoneKey(3)).name);
        // MyZone 3: the target is zone 3's set point
        assertEquals(Float.valueOf(20f), aircon.getTargetTemperature());
        assertEquals(16, store.masterData.myLights.lights.size());
        assertEquals(Arrays.asList("g0", "g4ea84", "g8cd93", "g8faf1"), store.masterData.myLights.groupsOrder);
        assertEquals("Sunset", store.masterData.myLights.scenes.get("s4").name);
        assertTrue(store.masterData.snapshots.isEmpty());

        // With the first flag set the demo has four aircons, and the keys keep their order ac1 to
        // ac4.
        DemoSystemLoader.loadDemoSystem(context(), true, false);
        assertEquals(Arrays.asList("ac1", "ac2", "ac3", "ac4"), new ArrayList<>(store.masterData.aircons.keySet()));
        assertEquals(6, store.masterData.aircons.get("ac3").zones.size());
        assertEquals(8, store.masterData.aircons.get("ac4").zones.size());

        DemoSystemLoader.loadDemoSystem(context(), false, true);
        // Back to one aircon, the keys are only ac1, so a load replaces the aircon map rather than
        // merging into it.
        assertEquals(Arrays.asList("ac1"), new ArrayList<>(store.masterData.aircons.keySet()));
        // no MyZone: the unit's set point
        assertEquals(Float.valueOf(24f), store.masterData.aircons.get("ac1").getTargetTemperature());

        // this document has no lights part: the lights stay
        DemoSystemLoader.loadDemoZoneSystem(context(), true);
        assertEquals("zone10e", store.getSystemType());
        assertEquals(Integer.valueOf(50), store.masterData.aircons.get("ac1").info.unitType);
        assertEquals(16, store.masterData.myLights.lights.size());
    }

    @Test
    public void partialUpdateMergesAndSendsItsBroadcasts() {
        MasterStore store = store();
        DemoSystemLoader.loadDemoSystem(context(), false, false);
        recordBroadcasts();
        // The update names only ac1's state, zone z02's value, the aircon count and plan p2. Every
        // other field keeps its demo value, as the asserts below check: the mode stays heat, z02
        // keeps the name Kitchen, the system name and all 16 lights stay.
        store.applyMasterData(context(), gson.fromJson("{\"system\":{\"noOfAircons\":2},\"aircons\":{\"ac1\":"
                + "{\"info\":{\"uid\":\"" + AC1_UID + "\",\"state\":\"off\"},\"zones\":{\"z02\":{\"value\":55}}}},"
                + "\"snapshots\":{\"p2\":{\"snapshotId\":\"p2\",\"name\":\"Night\"}}}", AirSystem.class), false);
        // Runs the main looper's queued work so the local broadcasts reach the receiver.
        shadowOf(Looper.getMainLooper()).idle();

        AirconData aircon = store.masterData.aircons.get("ac1");
        assertEquals(ToggleState.off, aircon.info.state);
        assertEquals(AcMode.heat, aircon.info.mode);
        assertEquals(Integer.valueOf(55), aircon.zones.get("z02").value);
        assertEquals("Kitchen", aircon.zones.get("z02").name);
        assertEquals("DemoSystem", store.masterData.system.name);
        assertEquals(16, store.masterData.myLights.lights.size());
        // snapshotIds lists only the plans named in the latest update, here p2.
        assertEquals(Arrays.asList("p2"), store.snapshotIds);

        // the system, then aircon ac1
        assertEquals(Arrays.asList(null, "ac1"), extras("systemDataUpdate", "airconKey"));
        // The zone key z02 comes out as the integer zone number 2.
        assertEquals(Arrays.asList(2), extras("zoneDataUpdate", "zoneNumber"));
        assertEquals(Arrays.asList("ac1"), extras("zoneDataUpdate", "airconKey"));
        assertEquals(Arrays.asList("p2"), extras("scheduleDataUpdate", "snapshotId"));
        assertEquals(Arrays.asList(2), extras("numberOfAirconsUpdate", "noOfAircons"));

        // nothing new, so nothing is sent; the plan missing from it leaves the list of plans only
        broadcasts.clear();
        store.applyMasterData(context(), gson.fromJson("{\"aircons\":{\"ac1\":{\"info\":{\"uid\":\""
                + AC1_UID + "\",\"state\":\"off\"}}}}", AirSystem.class), false);
        shadowOf(Looper.getMainLooper()).idle();
        // On failure the message shows the intents that were sent.
        assertTrue(broadcasts.toString(), broadcasts.isEmpty());
        // The empty plan list clears snapshotIds, while the stored plan p2 remains in the
        // snapshots map.
        assertTrue(store.snapshotIds.isEmpty());
        assertNotNull(store.masterData.snapshots.get("p2"));
    }

    @Test
    public void userChangesGoOutTogether() {
        startAndAdopt();
        MasterStore store = store();
        // Counted after startAndAdopt, so the requests it caused are left out of every sent(...)
        // below.
        int before = StandInController.requests().size();
        // Read before any edit, this document still shows the old state; it is applied later to
        // check that pending edits win.
        AirSystem reading = gson.fromJson(StandInController.document(), AirSystem.class);

        store.setCurrentAirconKey("ac1");
        store.setAirconPower(context(), "ac1", false);
        // A null aircon key acts on the current aircon ac1, as the setAircon body below shows.
        store.setAirconMode(context(), null, AcMode.cool);
        store.setZoneValue(context(), null, 2, 55);
        // Arguments in the order the sent JSON shows them: name, enabled, id, activeDays 62, start
        // 1080, stop 1320, runNow false.
        store.updateSnapshot(context(), new Program("Evening", true, "p10", 62, 1080, 1320, false, null));
        store.updateSnapshot(context(), new Program("Night", false, "p2", 127, 1320, 420, false, null));
        store.setSystemName(context(), "Beach House");
        store.sendSystem(context());
        // The ids follow their numbers rather than string order: "p10" sorts before "p2" as a
        // string but comes last here. p1 was already in the store.
        assertEquals(Arrays.asList("p1", "p2", "p10"), store.snapshotIds);

        // while changes wait, a reading from the controller does not undo them
        store.applyMasterData(context(), reading, false);
        // The old reading said the unit was on, yet the pending power-off is kept.
        assertEquals(ToggleState.off, store.masterData.aircons.get("ac1").info.state);

        // The sends happen later, so the test waits, up to the given limit, for the single
        // setMySystem request.
        assertTrue(runUntil(() -> sent("setMySystem", before).size() == 1, 10000));
        // Power, mode and zone edits to ac1 are merged into one setAircon request. The zone is
        // keyed z02 and also carries its number.
        assertEquals(Arrays.asList("{\"ac1\":{\"info\":{\"state\":\"off\",\"mode\":\"cool\"},"
                + "\"zones\":{\"z02\":{\"number\":2,\"value\":55}}}}"), sent("setAircon", before));
        // setSystemName and sendSystem give one request, which carries the other system fields
        // along with the new name.
        assertEquals(Arrays.asList("{\"name\":\"Beach House\",\"showMeasuredTemp\":false,\"logoPIN\":\"\","
                + "\"dealerPhoneNumber\":\"\"}"), sent("setMySystem", before));
        List<String> plans = sent("setAirconSnapShot", before);
        // Each plan goes in a request of its own, and the order is not checked, hence contains.
        assertEquals(2, plans.size());
        assertTrue(plans.toString(), plans.contains("{\"snapshotId\":\"p10\",\"name\":\"Evening\",\"enabled\":true,"
                + "\"activeDays\":62,\"startTime\":1080,\"stopTime\":1320,\"runNow\":false,\"aircons\":{}}"));

        // each send empties what was pending: the next one holds only the next change
        int after = StandInController.requests().size();
        store.setAirconPower(context(), null, true);
        assertTrue(runUntil(() -> !sent("setAircon", after).isEmpty(), 10000));
        // Only the new state is sent; the mode and zone already went out earlier.
        assertEquals(Arrays.asList("{\"ac1\":{\"info\":{\"state\":\"on\"}}}"), sent("setAircon", after));
    }
}
