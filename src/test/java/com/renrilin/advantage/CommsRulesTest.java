package com.renrilin.advantage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.renrilin.advantage.data.AirSystem;
import com.renrilin.advantage.data.ApiRequest;
import com.renrilin.advantage.data.SystemInfo;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.standin.CloudStandIn;
import com.renrilin.advantage.standin.StandInController;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The rules the comms jobs rest on. */
public class CommsRulesTest extends AppTestBase {

    @SuppressWarnings("unchecked")
    private static List<ApiRequest> queue() throws Exception {
        // Returns the live static list, so clearing it empties the queue every sender shares.
        Field field = MessageSendThread.class.getDeclaredField("messageQueue");
        field.setAccessible(true);
        return (List<ApiRequest>) field.get(null);
    }

    private static ApiRequest request(String command, String params, String ip) {
        ApiRequest request = new ApiRequest(command, params);
        request.updateIpAddress(ip);
        return request;
    }

    /** Local broadcasts of these actions, as "action:errorCode" or "action:count". */
    private static List<String> listen(String... actions) {
        final List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the action without its package prefix, then errorCode if present, else
                // the paired-account count cast to int, else -1. A pairing success with neither
                // extra gives "googleHomePairingSuccess:-1", and a count of 1 gives
                // "googleHomeNoOfPairedAccountsUpdate:1".
                seen.add(intent.getAction().replace("com.renrilin.advantage.", "") + ":" + intent.getIntExtra("errorCode",
                        (int) intent.getLongExtra("com.renrilin.advantage.googleHomeNoOfPairedAccountsUpdate", -1)));
            }
        }, filter);
        // Broadcasts are delivered on the main looper, so the list fills only while runUntil idles
        // it.
        return seen;
    }

    @Test
    public void queueCollapsesRepeatsAndSupersededValues() throws Exception {
        List<ApiRequest> queue = queue();
        // Cleared first, because the static queue may still hold requests from an earlier test.
        queue.clear();
        MessageSendThread.enqueue(request("setZoneData", "zone=1&value=20", "127.0.0.1"));
        MessageSendThread.enqueue(request("setZoneData", "zone=1&value=20", "127.0.0.1"));
        MessageSendThread.enqueue(request("setZoneData", "zone=1&value=25", "127.0.0.1"));
        MessageSendThread.enqueue(request("setAircon", "json={\"ac1\":{\"info\":{\"state\":\"on\"}}}", "127.0.0.1"));
        MessageSendThread.enqueue(request("setAircon", "json={\"ac1\":{\"info\":{\"mode\":\"cool\"}}}", "127.0.0.1"));
        MessageSendThread.enqueue(request("setClock", "time=1", null));
        // Six requests collapse to three. The repeated value 20 merges, and value 25 replaces it
        // in the first slot. The two setAircon requests end as one entry, and the setClock with no
        // address is kept.
        assertEquals(3, queue.size());
        assertEquals("zone=1&value=25", queue.get(0).messageParameters);
        // a queued set command holds off polling of its get command for 5 s
        MessageSendThread.enqueue(request("setClock", "time=2", "127.0.0.1"));
        // A second setClock, this time with an address, is queued, and only its matching get
        // command is held back.
        assertFalse(MessageSendThread.canSend("getClock"));
        assertTrue(MessageSendThread.canSend("getSystemData"));
        // Cleared again so these requests never reach a sender in a later test.
        queue.clear();
    }

    @Test
    public void eachRequestIsTriedFiveTimesThenAConnectionIssueIsBroadcast() throws Exception {
        // answers "busy" (neither JSON nor an ack) except to the 3rd try of setOk
        final AtomicInteger busyTries = new AtomicInteger();
        final AtomicInteger okTries = new AtomicInteger();
        // Port 0 binds a free port, which is read back from getAddress for each request.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // okTries counts only /setOk, and only its third try gets "{}".
            boolean ok = exchange.getRequestURI().getPath().equals("/setOk") && okTries.incrementAndGet() == 3;
            if (exchange.getRequestURI().getPath().equals("/setBusy")) {
                busyTries.incrementAndGet();
            }
            byte[] reply = (ok ? "{}" : "busy").getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        List<String> issues = listen("com.renrilin.advantage.connectionIssue");
        MessageSendThread sender = new MessageSendThread(context());
        sender.start();
        try {
            // Gives the new sender thread time to start before requests are queued.
            Thread.sleep(300);
            for (String command : new String[] {"setOk", "setBusy"}) {
                ApiRequest request = request(command, null, "127.0.0.1");
                request.port = String.valueOf(server.getAddress().getPort());
                MessageSendThread.enqueue(request);
            }
            // Once the first connection issue arrives, setOk must have stopped after its third try
            // and setBusy must have used all five.
            assertTrue(runUntil(() -> !issues.isEmpty(), 10000));
            assertEquals(3, okTries.get());
            assertEquals(5, busyTries.get());
        } finally {
            // Stopped in finally, so the thread ends even when an assertion fails.
            sender.stopSending();
            server.stop(0);
        }
    }

    @Test
    public void storedSystemsKeepTenAndOneEntryPerRemoteId() {
        RemoteSystemStore store = RemoteSystemStore.getInstance(context());
        // Twelve systems are added and ten are kept. Both without a remote id stay, along with
        // eight of the ten that have one.
        for (int i = 0; i < 12; i++) {
            SystemInfo system = new SystemInfo();
            system.mid = "mid" + i;
            system.name = "S" + i;
            system.rid = i < 2 ? "" : "rid" + i;
            // data older than 13.x has no remote id to keep
            system.myAppRev = i < 2 ? "12.900" : "15.400";
            store.addRemoteSystem(context(), "10.0.0." + i, system);
        }
        assertEquals(10, store.getSystemCount());
        assertEquals(8, store.countSystemsWithRid());
        // rid5 under a new mid replaces the mid5 entry, so the count stays at 10.
        SystemInfo moved = new SystemInfo();
        moved.mid = "new-mid";
        moved.name = "Moved";
        moved.rid = "rid5";
        moved.myAppRev = "15.400";
        assertTrue(store.addRemoteSystem(context(), "10.0.0.50", moved));
        assertEquals(10, store.getSystemCount());
        assertEquals("Moved", store.copySystems().get("new-mid").name);
        assertFalse(store.copySystems().containsKey("mid5"));
    }

    @Test
    public void dataVersionIsCheckedOnlyByItsMajorNumber() {
        AppVersionChecker checker = AppVersionChecker.getInstance(context());
        // 15.400 and a bare 15 pass, 14.999 fails on major 14, and a non-numeric major "x" is
        // accepted.
        String[][] cases = {{"15.400", "true"}, {"14.999", "false"}, {"15", "true"}, {"x.1", "true"}};
        for (String[] c : cases) {
            AirSystem system = new AirSystem();
            system.system.myAppRev = c[0];
            assertEquals(c[0], Boolean.valueOf(c[1]), checker.isMyAppVersionSupported(context(), system));
        }
    }

    @Test
    public void systemOfAnotherTypeShowsTheIncompatibleScreen() {
        JsonObject document = StandInController.document();
        // The changed document is stored back before the app starts, so its first poll already
        // sees the other type.
        document.getAsJsonObject("system").addProperty("sysType", "e-zone");
        StandInController.setDocument(document);
        startApp();
        assertTrue(runUntil(() -> screen().equals("FragmentInCompatible"), 15000));
    }

    @Test
    public void cloudRefusalsMapToTheirCodes() throws Exception {
        startCloud();
        // Built directly rather than through startCloudLink, so cloudLink stays null and onDestroy
        // is called at the end.
        FirebaseComms comms = Robolectric.buildService(FirebaseComms.class).create().get();
        List<String> seen = listen("com.renrilin.advantage.remoteConnectionIssueUpdate");
        // a system the cloud does not know: its wall screen can't be reached
        FirebaseComms.remoteId.set("unknown-rid");
        comms.connectToRemoteId();
        assertTrue(runUntil(() -> seen.contains("remoteConnectionIssueUpdate:1"), 5000));
        // known, but this device never polled it on its LAN
        FirebaseComms.remoteId.set("standin-rid-0001");
        // No further call is made; FirebaseComms picks up the new id by itself and moves to code
        // 2.
        assertTrue(runUntil(() -> seen.contains("remoteConnectionIssueUpdate:2"), 5000));
        // seen on the LAN, but the wall's aaService is older than v2
        new URL("http://127.0.0.1:" + ApiRequest.PORT + "/getSystemData?uid=" + FirebaseComms.userId.get()).openConnection().getInputStream().close();
        JsonObject document = StandInController.document();
        document.getAsJsonObject("system").addProperty("aaServiceRev", "1.7");
        StandInController.setDocument(document);
        assertTrue(runUntil(() -> seen.contains("remoteConnectionIssueUpdate:3"), 5000));
        comms.onDestroy();
    }

    @Test
    public void googleHomeAccountsArePairedPerSystem() throws Exception {
        startCloud();
        FirebaseComms comms = Robolectric.buildService(FirebaseComms.class).create().get();
        FirebaseComms.remoteId.set("standin-rid-0001");
        List<String> seen = listen("com.renrilin.advantage.googleHomePairingSuccess",
                "com.renrilin.advantage.googleHomePairingFailed",
                "com.renrilin.advantage.googleHomeNoOfPairedAccountsUpdate");
        // The PIN sent always differs from the one the cloud issued ("0001" if it issued "0000",
        // otherwise "0000"), so this pairing must fail.
        comms.pairGoogleHome("0000".equals(cloud.requestPin("kitchen@home")) ? "0001" : "0000");
        assertTrue(runUntil(() -> seen.contains("googleHomePairingFailed:-1"), 5000));
        comms.pairGoogleHome(cloud.requestPin("kitchen@home"));
        assertTrue(runUntil(() -> seen.contains("googleHomeNoOfPairedAccountsUpdate:1"), 5000));
        assertTrue(seen.contains("googleHomePairingSuccess:-1"));
        // Pairing is kept per system, so another remote id still has none.
        assertEquals(0, cloud.pairedAccounts("another-rid"));
        comms.unpairAllGoogleHomeAccounts();
        // The count is asked for again after unpairing, and the 0 must come back as a broadcast.
        comms.countPairedAccounts();
        assertTrue(runUntil(() -> seen.contains("googleHomeNoOfPairedAccountsUpdate:0"), 5000));
        // The count is read under the MasterStore class lock.
        synchronized (MasterStore.class) {
            assertEquals(0L, MasterStore.getInstance().googleHomePairedCount.get());
        }
        comms.onDestroy();
    }

    @Test
    public void wallScreenPublishesItsSystemAndRunsTheCommandsLeftForIt() throws Exception {
        cloud = new CloudStandIn(0);
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString(FirebaseComms.SERVER_SETTING, cloud.url()).commit();
        // Marks this device as the wall screen without installing the service package.
        setStatic(HardwareDetector.class, "cachedAaServiceDevice", true);
        FirebaseComms comms = Robolectric.buildService(FirebaseComms.class).create().get();
        AirSystem system = new com.google.gson.Gson().fromJson(StandInController.document(), AirSystem.class);
        // phone-9 is the only listed device, and it is the uid the command below is sent as.
        system.system.deviceIds = new ArrayList<>(java.util.Collections.singletonList("phone-9"));
        comms.sendAirconUpdate(system, true);
        // The params value is "json={}" URL-encoded, matching the extra checked below.
        String command = cloud.url() + "/systems/standin-rid-0001/command?uid=phone-9&cmd=setAircon&params=json%3D%7B%7D";
        assertTrue(runUntil(() -> {
            try {
                // Retried until the cloud answers 200 once the system is published; an IOException
                // counts as not yet.
                return ((HttpURLConnection) new URL(command).openConnection()).getResponseCode() == 200;
            } catch (java.io.IOException e) {
                return false;
            }
        }, 5000));
        assertTrue(runUntil(() -> {
            for (Intent intent : shadowOf(context()).getBroadcastIntents()) {
                // The relayed command arrives as a broadcast whose MESSAGE_TO_CB extra is the
                // command, "?" and its params.
                if ("setAircon?json={}".equals(intent.getStringExtra("com.renrilin.advantage.MESSAGE_TO_CB"))) {
                    return true;
                }
            }
            return false;
        }, 5000));
        comms.onDestroy();
    }
}
