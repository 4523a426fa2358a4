// Stand-in for the on-wall service app and the light modules on its bus. On the wall touch screen
// the app talks to the controller board through broadcasts with that service app, which can't be
// had here. Registered in a Robolectric run (register(context)), this receiver answers
// GET_ALL_DATA with the stand-in controller's system (StandInController's document, without its
// lights: on the wall the app runs the lights itself) and its service info, applies the aircon
// commands it receives (MESSAGE_TO_CB) to that document and sends the system again, and plays the
// light modules of the document's lights: it answers their status request with one setup frame a
// module, keeps the states the light commands set, and sends a module's state frame when a switch
// is pressed by hand (pressSwitch).
package com.renrilin.advantage.standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class ServiceAppStandIn extends BroadcastReceiver {
    public static final String GET_ALL_DATA = "com.renrilin.advantage.GET_ALL_DATA";
    public static final String TO_CB = "com.renrilin.advantage.MESSAGE_TO_CB";
    public static final String FROM_CB = "com.renrilin.advantage.MESSAGE_FROM_CB";
    public static final String FROM_CB_SECURE = "com.renrilin.advantage.MESSAGE_FROM_CB_SECURE";
    public static final String REQUEST = "com.renrilin.advantage.GET_DATA_REQUEST";
    public static final String SERVICE_REV = "15.400";

    /** One light module: its rooms (bit i-1 = room i), relay rooms, and each room's last state byte. */
    public static final class Module {
        public int rooms;
        public int relays;
        public final int[] stateByte = new int[7];
        public final int[] tenths = new int[7];
    }

    private final Map<String, Module> modules = new TreeMap<>();
    private final List<String> framesReceived = new ArrayList<>();

    /** Registers a stand-in whose modules are those of the controller document's lights. */
    public static ServiceAppStandIn register(Context context) throws IOException {
        ServiceAppStandIn standIn = new ServiceAppStandIn();
        JsonObject document = new Gson().fromJson(new String(Files.readAllBytes(
                Paths.get(StandInController.STATE_FILE)), StandardCharsets.UTF_8), JsonObject.class);
        StandInController.setDocument(document);
        for (Map.Entry<String, JsonElement> entry : document.getAsJsonObject("myLights").getAsJsonObject("lights").entrySet()) {
            String id = entry.getKey();
            Module module = standIn.modules.computeIfAbsent(id.substring(0, 5), uid -> new Module());
            int room = Integer.parseInt(id.substring(5), 16);
            module.rooms |= 1 << (room - 1);
            if (!entry.getValue().getAsJsonObject().has("value")) {
                module.relays |= 1 << (room - 1);
            }
        }
        IntentFilter filter = new IntentFilter(GET_ALL_DATA);
        filter.addAction(TO_CB);
        context.getApplicationContext().registerReceiver(standIn, filter);
        return standIn;
    }

    public Map<String, Module> modules() {
        return modules;
    }

    /** The frames the app sent on the bus, in order. */
    public synchronized List<String> framesReceived() {
        return new ArrayList<>(framesReceived);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (GET_ALL_DATA.equals(intent.getAction())) {
            sendSystem(context);
            JsonObject info = new JsonObject();
            info.addProperty("aaServiceRev", SERVICE_REV);
            send(context, FROM_CB_SECURE, "aaServiceInfo", info.toString());
            return;
        }
        String message = intent.getStringExtra(TO_CB);
        if (message == null) {
            return;
        }
        int query = message.indexOf('?');
        String command = query < 0 ? message : message.substring(0, query);
        if (command.equals("rawCan")) {
            for (String frame : message.substring(query + 1).split(" ")) {
                handleFrame(context, frame);
            }
        } else if (!command.startsWith("setLight") && !command.startsWith("runLight")) {
            StandInController.handle(message);
            sendSystem(context);
        }
    }

    /** A switch pressed by hand on a module: the module reports the room's new state. */
    public void pressSwitch(Context context, String lightId, boolean on, int level) {
        Module module = modules.get(lightId.substring(0, 5));
        int room = Integer.parseInt(lightId.substring(5), 16);
        module.stateByte[room] = level | (on ? 0x80 : 0);
        module.tenths[room] = 0;
        send(context, FROM_CB_SECURE, "rawCan", String.format("0102%s01%02x%02x%02x00000000",
                lightId.substring(0, 5), room, module.stateByte[room], 0));
    }

    private synchronized void handleFrame(Context context, String frame) {
        framesReceived.add(frame);
        if (frame.length() < 17 || !frame.startsWith("0201")) {
            return;
        }
        String uid = frame.substring(4, 9);
        String type = frame.substring(9, 11);
        if (uid.equals("00000") && type.equals("02")) {
            // the status request of the current modules: one setup frame each
            StringBuilder replies = new StringBuilder();
            for (Map.Entry<String, Module> entry : modules.entrySet()) {
                Module module = entry.getValue();
                replies.append(String.format(" 0102%s02%02x%02x%02x%02x%02x0000", entry.getKey(), 1, 0,
                        module.rooms, module.rooms, module.relays));
            }
            send(context, FROM_CB_SECURE, "rawCan", replies.toString().trim());
        } else if (type.equals("01") && modules.containsKey(uid)) {
            int room = Integer.parseInt(frame.substring(11, 13), 16);
            modules.get(uid).stateByte[room] = Integer.parseInt(frame.substring(13, 15), 16);
            modules.get(uid).tenths[room] = Integer.parseInt(frame.substring(15, 17), 16);
        }
    }

    private void sendSystem(Context context) {
        JsonObject system = StandInController.document();
        system.remove("myLights");
        Intent intent = new Intent(FROM_CB);
        intent.putExtra(REQUEST, "getSystemData");
        intent.putExtra(FROM_CB, system.toString().getBytes(StandardCharsets.UTF_8));
        context.sendBroadcast(intent);
    }

    private static void send(Context context, String action, String command, String message) {
        Intent intent = new Intent(action);
        intent.putExtra(REQUEST, command);
        intent.putExtra(action, message);
        context.sendBroadcast(intent);
    }
}
