// Stand-in for the wall controller (the touch screen and its controller board that the phone app
// talks to over HTTP on the LAN). That device can't be had here, so this small HTTP server keeps one
// system document, loaded at start from stubs/standin-system.json, answers getSystemData from it and
// applies each set/run command to it, so that what the app sends shows in what it reads back. It
// listens on 127.0.0.1 only, on the port ApiRequest names. Activation codes are the controller's
// licence check: setActivation is always refused and the activation status stays as it is.
package com.renrilin.advantage.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.renrilin.advantage.data.Acknowledgement;
import com.renrilin.advantage.data.ApiRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Command line: {@code StandInController [port [state-file]]}. In tests: {@link #start()} /
 * {@link #stop()}, {@link #document()} / {@link #setDocument(JsonObject)} for the system document,
 * {@link #requests()} / {@link #lastRequest(String)} for what the app sent.
 */
public final class StandInController {
    public static final String STATE_FILE = "stubs/standin-system.json";
    private static final int MAX_NAME_LENGTH = 12;   // light, group, scene and alarm names
    private static final int MAX_GROUPS = 10;
    private static final int MAX_REQUESTS = 500;
    // the built-in scenes: undo, welcome, goodbye, eco and sunset
    private static final String UNDO = "s0", WELCOME = "s1", GOODBYE = "s2", ECO = "s3", SUNSET = "s4";
    private static final Gson gson = new Gson();

    /** One request as it arrived: the command and its decoded parameters. */
    public static final class Request {
        public final String command;
        public final Map<String, String> params;

        Request(String command, Map<String, String> params) {
            this.command = command;
            this.params = params;
        }

        @Override
        public String toString() {
            return command + " " + params;
        }
    }

    private static ServerSocket server;
    private static Thread acceptThread;
    private static boolean verbose;
    private static JsonObject document;
    private static final LinkedList<Request> requests = new LinkedList<>();

    private StandInController() {
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : ApiRequest.PORT);
        verbose = true;
        start(port, args.length > 1 ? args[1] : STATE_FILE);
        System.out.println("Stand-in wall controller on http://127.0.0.1:" + port + "/getSystemData");
        acceptThread.join();
    }

    /** (Re)starts on ApiRequest.PORT with the document from STATE_FILE and an empty request log. */
    public static void start() throws IOException {
        start(Integer.parseInt(ApiRequest.PORT), STATE_FILE);
    }

    public static synchronized void start(int port, String stateFile) throws IOException {
        stop();
        document = gson.fromJson(new String(Files.readAllBytes(Paths.get(stateFile)), StandardCharsets.UTF_8),
                JsonObject.class);
        requests.clear();
        final ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        server = socket;
        acceptThread = new Thread(() -> acceptLoop(socket), "standin-controller");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
            server = null;
        }
    }

    /** A copy of the current system document. */
    public static synchronized JsonObject document() {
        return document.deepCopy();
    }

    /** Replaces the system document, e.g. with an edited copy from {@link #document()}. */
    public static synchronized void setDocument(JsonObject newDocument) {
        document = newDocument.deepCopy();
    }

    /** The requests received since start (the latest last, at most MAX_REQUESTS). */
    public static synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The latest request with this command, or null. */
    public static synchronized Request lastRequest(String command) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).command.equals(command)) {
                return requests.get(i);
            }
        }
        return null;
    }

    private static void acceptLoop(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                Thread thread = new Thread(() -> serve(client), "standin-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed by stop(), or a failed accept: the loop condition decides
            }
        }
    }

    /**
     * The app sends JSON raw in the request line (it encodes only spaces), which URI parsers
     * refuse, so the request line is read here as it is.
     */
    private static void serve(Socket client) {
        try (Socket socket = client) {
            socket.setSoTimeout(5000);
            InputStream in = socket.getInputStream();
            String requestLine = readLine(in);
            for (String header = requestLine; header != null && !header.isEmpty(); ) {
                header = readLine(in);
            }
            if (requestLine == null || requestLine.indexOf(' ') < 0) {
                return;
            }
            String target = requestLine.substring(requestLine.indexOf(' ') + 1);
            int version = target.lastIndexOf(" HTTP/");
            byte[] body = handle(version < 0 ? target : target.substring(0, version)).getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                    + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return b < 0 && line.size() == 0 ? null : new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Answers one request: the document for getSystemData, else an acknowledgement. */
    static synchronized String handle(String target) {
        int query = target.indexOf('?');
        String command = decode(query < 0 ? target : target.substring(0, query));
        command = command.startsWith("/") ? command.substring(1) : command;
        Map<String, String> params = parseQuery(query < 0 ? "" : target.substring(query + 1));
        requests.add(new Request(command, params));
        if (requests.size() > MAX_REQUESTS) {
            requests.removeFirst();
        }
        if (verbose) {
            System.out.println(command + " " + params);
        }
        if (command.equals("getSystemData")) {
            // a device that polls here with its uid may reach this system remotely: the cloud
            // checks system.deviceIds
            String uid = params.get("uid");
            if (uid != null && !uid.isEmpty() && !array(obj(document, "system"), "deviceIds").contains(new JsonPrimitive(uid))) {
                array(obj(document, "system"), "deviceIds").add(uid);
            }
            return document.toString();
        }
        String reason;
        try {
            reason = apply(command, params);
        } catch (RuntimeException e) {
            reason = "bad request: " + e;
        }
        return gson.toJson(new Acknowledgement(command, reason == null ? "" : reason, reason == null));
    }

    /** json= takes the rest of the query, as raw JSON may hold '&'. */
    static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        int start = 0;
        while (start < query.length()) {
            int amp = query.indexOf('&', start);
            int eq = query.indexOf('=', start);
            int end = amp < 0 ? query.length() : amp;
            if (eq < 0 || eq > end) {
                params.put(decode(query.substring(start, end)), "");
            } else {
                String key = decode(query.substring(start, eq));
                end = key.equals("json") ? query.length() : end;
                params.put(key, decode(query.substring(eq + 1, end)));
            }
            start = end + 1;
        }
        return params;
    }

    /** Percent-decodes leniently: a '%' not followed by two hex digits stays, and '+' stays. */
    static String decode(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < bytes.length; i++) {
            int high = i + 2 < bytes.length ? Character.digit(bytes[i + 1], 16) : -1;
            int low = high >= 0 ? Character.digit(bytes[i + 2], 16) : -1;
            if (bytes[i] == '%' && low >= 0) {
                out.write(high * 16 + low);
                i += 2;
            } else {
                out.write(bytes[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Applies one set/run command; returns null when done, else the reason for refusing it. */
    private static String apply(String command, Map<String, String> params) {
        switch (command) {
            case "setAircon":
                for (Map.Entry<String, JsonElement> entry : json(params).entrySet()) {
                    JsonObject update = entry.getValue().getAsJsonObject();
                    JsonObject aircon = findAircon(entry.getKey(), update);
                    String error = aircon == null ? "unknown aircon " + entry.getKey() : mergeAircon(aircon, update);
                    if (error != null) {
                        return error;
                    }
                }
                return null;
            case "setAirconSnapShot":
                return setSnapshot(json(params));
            case "setMySystem":
                merge(obj(document, "system"), json(params));
                return null;
            case "setZoneSensor":
                return setZoneSensor(json(params));
            case "setAllZoneSensorData":
                return null;
            case "setActivation":
                return "refused: activation codes are the licence check of the controller, and this stand-in"
                        + " unlocks nothing; the activation status stays as it is";
            case "setLight":
                return setLight(json(params));
            case "setLightGroup":
                return setLightGroup(json(params));
            case "setLightScene":
                return setLightScene(json(params));
            case "runLightScene":
                return runLightScene(json(params));
            case "setLightAlarm":
                return setLightAlarm(json(params));
            case "setLightNewGroupName":
                return newGroup(params.get("id"), params.get("name"));
            case "setLightToGroup":
                return lightToGroup(params.get("id"), params.get("groupId"), params.get("position"));
            default:
                return "unknown command " + command;
        }
    }

    // ---- aircons, plans, system ----

    /** By aircons-map key, else by info.uid. */
    private static JsonObject findAircon(String key, JsonObject update) {
        JsonObject aircons = obj(document, "aircons");
        if (key != null && aircons.get(key) instanceof JsonObject) {
            return aircons.getAsJsonObject(key);
        }
        String uid = update.has("info") ? str(update.getAsJsonObject("info"), "uid") : null;
        for (Map.Entry<String, JsonElement> entry : aircons.entrySet()) {
            if (uid != null && uid.equals(str(obj(entry.getValue().getAsJsonObject(), "info"), "uid"))) {
                return entry.getValue().getAsJsonObject();
            }
        }
        return null;
    }

    /** Merges info and the aircon's existing zones. */
    private static String mergeAircon(JsonObject aircon, JsonObject update) {
        if (update.has("info")) {
            merge(obj(aircon, "info"), update.getAsJsonObject("info"));
        }
        JsonObject zones = update.get("zones") instanceof JsonObject ? update.getAsJsonObject("zones") : new JsonObject();
        for (Map.Entry<String, JsonElement> zone : zones.entrySet()) {
            JsonObject target = obj(aircon, "zones").getAsJsonObject(zone.getKey());
            if (target == null) {
                return "unknown zone " + zone.getKey();
            }
            merge(target, zone.getValue().getAsJsonObject());
            // the zone's motion follows a new motionConfig: config 2 gives motion 20, others their value
            if (zone.getValue().getAsJsonObject().has("motionConfig")) {
                int config = target.get("motionConfig").getAsInt();
                target.addProperty("motion", config == 2 ? 20 : config);
            }
        }
        return null;
    }

    /** Adds a plan, merges an edit into a stored one, or deletes it; runNow applies its aircons. */
    private static String setSnapshot(JsonObject plan) {
        String id = str(plan, "snapshotId");
        if (id == null) {
            return "no snapshotId";
        }
        JsonObject snapshots = obj(document, "snapshots");
        if (bool(plan, "delete")) {
            if (snapshots.remove(id) == null) {
                return "unknown plan " + id;
            }
        } else {
            boolean runNow = bool(plan, "runNow");
            plan.remove("runNow");
            plan.remove("delete");
            // an edited plan comes without its aircon settings: they stay as stored
            JsonObject stored = snapshots.getAsJsonObject(id);
            if (stored == null) {
                snapshots.add(id, plan);
                stored = plan;
            } else {
                merge(stored, plan);
            }
            for (Map.Entry<String, JsonElement> entry : obj(stored, "aircons").entrySet()) {
                JsonObject aircon = obj(document, "aircons").getAsJsonObject(entry.getKey());
                if (runNow && aircon != null) {
                    mergeAircon(aircon, entry.getValue().getAsJsonObject());
                }
            }
        }
        obj(document, "system").addProperty("noOfSnapshots", snapshots.size());
        return null;
    }

    /** "000000" unpairs; a sensor pairs with one zone of its aircon only. */
    private static String setZoneSensor(JsonObject update) {
        JsonObject aircon = findAircon(null, update);
        if (aircon == null) {
            return "unknown aircon";
        }
        JsonObject zones = obj(aircon, "zones");
        for (Map.Entry<String, JsonElement> entry : obj(update, "zones").entrySet()) {
            JsonObject zone = zones.getAsJsonObject(entry.getKey());
            JsonObject sent = entry.getValue().getAsJsonObject();
            String sensor = str(sent, "sensorUid");
            if (zone == null || sensor == null) {
                return "unknown zone or no sensorUid: " + entry.getKey();
            }
            if (!sensor.equals("000000")) {
                for (Map.Entry<String, JsonElement> other : zones.entrySet()) {
                    if (sensor.equals(str(other.getValue().getAsJsonObject(), "sensorUid"))) {
                        other.getValue().getAsJsonObject().addProperty("sensorUid", "");
                    }
                }
                if (sent.has("sensorMajorRev")) {
                    zone.add("sensorMajorRev", sent.get("sensorMajorRev"));
                }
            }
            zone.addProperty("sensorUid", sensor.equals("000000") ? "" : sensor);
        }
        return null;
    }

    // ---- lights ----

    private static String setLight(JsonObject sent) {
        String id = str(sent, "id");
        JsonObject light = id == null ? null : lights().getAsJsonObject(id);
        if (light == null) {
            return "invalid light id " + id;
        }
        String name = str(sent, "name");
        if (name != null && name.length() > MAX_NAME_LENGTH) {
            return "name too long";
        } else if (name != null) {
            light.addProperty("name", name);
        }
        String state = str(sent, "state");
        if (state != null && !state.equals(str(light, "state"))) {
            // a user's change of state counts as a click on that light
            JsonObject settings = obj(myLights(), "system");
            long clicks = settings.has("numberClicks") ? settings.get("numberClicks").getAsLong() : 0;
            settings.addProperty("numberClicks", clicks + 1);
            settings.addProperty("lastUsedLightId", id);
        }
        setLightState(light, state, sent.get("value"));
        updateGroupStates();
        return null;
    }

    /** An empty name deletes the group (its lights go to g0); a state applies to its lights. */
    private static String setLightGroup(JsonObject sent) {
        String id = str(sent, "id");
        String name = str(sent, "name");
        if (id == null) {
            return "invalid group id";
        } else if (name != null && name.length() > MAX_NAME_LENGTH) {
            return "name too long";
        } else if (name != null && name.isEmpty()) {
            return removeGroup(id);
        } else if (name != null) {
            String error = makeGroup(id, name);
            if (error != null) {
                return error;
            }
        }
        String state = str(sent, "state");
        JsonObject group = groups().getAsJsonObject(id);
        if (state != null && group == null) {
            return "unknown group " + id;
        } else if (state != null) {
            for (JsonElement lightId : array(group, "lightsOrder")) {
                JsonObject light = lights().getAsJsonObject(lightId.getAsString());
                if (light != null) {
                    setLightState(light, state, null);
                }
            }
        }
        updateGroupStates();
        return null;
    }

    /**
     * An empty name deletes; no name saves the current lights into goodbye, welcome or sunset;
     * otherwise the scene is stored as sent, and run when runNow is set.
     */
    private static String setLightScene(JsonObject sent) {
        String id = str(sent, "id");
        String name = str(sent, "name");
        JsonObject scenes = obj(myLights(), "scenes");
        if (id == null || !id.startsWith("s")) {
            return "invalid scene id " + id;
        } else if (name == null) {
            if (!id.equals(GOODBYE) && !id.equals(WELCOME) && !id.equals(SUNSET)) {
                return "cannot save scene " + id + " from the lights";
            }
            saveSceneFromLights(id, id.equals(GOODBYE) ? "MyGoodbye" : id.equals(WELCOME) ? "MyWelcome" : "Sunset");
            return null;
        } else if (name.length() > MAX_NAME_LENGTH) {
            return "name too long";
        } else if (name.isEmpty()) {
            return remove("scenes", "scenesOrder", id);
        }
        boolean runNow = bool(sent, "runNow");
        sent.remove("runNow");
        scenes.add(id, sent);
        addToOrder("scenesOrder", id, id.length() > 3);   // built-in scenes s0..s4 are not listed
        if (runNow) {
            applyLights(obj(sent, "lights"));
        }
        return null;
    }

    /** Saves the lights into the undo scene first, then applies the scene's light states. */
    private static String runLightScene(JsonObject sent) {
        String id = str(sent, "id");
        JsonObject scene = id == null ? null : obj(myLights(), "scenes").getAsJsonObject(id);
        boolean builtIn = WELCOME.equals(id) || GOODBYE.equals(id) || ECO.equals(id) || SUNSET.equals(id);
        if (scene == null && !builtIn) {
            return "unknown scene " + id;
        }
        if (!UNDO.equals(id)) {
            saveSceneFromLights(UNDO, "undo");
        }
        if (scene != null) {
            applyLights(obj(scene, "lights"));
        } else if (!SUNSET.equals(id)) {
            // unsaved goodbye: all off; welcome: all on; eco: no light above 80
            for (Map.Entry<String, JsonElement> entry : lights().entrySet()) {
                JsonObject light = entry.getValue().getAsJsonObject();
                if (ECO.equals(id)) {
                    if (light.has("value") && light.get("value").getAsInt() > 80) {
                        light.addProperty("value", 80);
                    }
                } else {
                    light.addProperty("state", WELCOME.equals(id) ? "on" : "off");
                }
            }
            updateGroupStates();
        }
        return null;
    }

    /** An empty name deletes; an alarm switches its lights on (dimmers, type 2, at 100), every day. */
    private static String setLightAlarm(JsonObject sent) {
        String id = str(sent, "id");
        String name = str(sent, "name");
        JsonObject alarms = obj(myLights(), "alarms");
        if (id == null || !id.startsWith("t")) {
            return "invalid alarm id " + id;
        } else if (name == null || name.length() > MAX_NAME_LENGTH) {
            return name == null ? "problem with name" : "name too long";
        } else if (name.isEmpty()) {
            return remove("alarms", "alarmsOrder", id);
        }
        boolean runNow = bool(sent, "runNow");
        sent.remove("runNow");
        sent.addProperty("activeDays", 127);
        for (Map.Entry<String, JsonElement> entry : obj(sent, "lights").entrySet()) {
            JsonObject light = entry.getValue().getAsJsonObject();
            light.addProperty("state", "on");
            if (light.has("type") && light.get("type").getAsInt() == 2) {
                light.addProperty("value", 100);
            }
        }
        alarms.add(id, sent);
        addToOrder("alarmsOrder", id, true);
        if (runNow) {
            applyLights(obj(sent, "lights"));
        }
        return null;
    }

    private static String newGroup(String id, String name) {
        boolean validId = id != null && (id.equals("g0")
                || id.startsWith("g") && id.replaceAll("[^0-9a-f]", "").length() == 5);
        if (!validId) {
            return "invalid group id " + id;
        } else if (name == null || name.isEmpty() || name.length() > MAX_NAME_LENGTH) {
            return name == null || name.isEmpty() ? "problem with name" : "name too long";
        }
        return makeGroup(id, name);
    }

    /** Moves the light to a group at a position (1 = first); an unknown group means g0. */
    private static String lightToGroup(String id, String groupId, String position) {
        int index;
        try {
            index = Integer.parseInt(position) - 1;
        } catch (NumberFormatException e) {
            return "invalid light position " + position;
        }
        if (id == null || lights().getAsJsonObject(id) == null) {
            return "invalid light id " + id;
        } else if (groupId == null || index < 0 || index > 99) {
            return "invalid group id or position";
        }
        if (groups().getAsJsonObject(groupId) == null) {
            groupId = "g0";
            if (groups().size() == 0) {
                makeGroup(groupId, "Living");
            } else if (groups().getAsJsonObject(groupId) == null) {
                return "no group " + groupId;
            }
        }
        for (Map.Entry<String, JsonElement> group : groups().entrySet()) {
            array(group.getValue().getAsJsonObject(), "lightsOrder").remove(new JsonPrimitive(id));
        }
        JsonObject group = groups().getAsJsonObject(groupId);
        List<JsonElement> order = new ArrayList<>();
        array(group, "lightsOrder").forEach(order::add);
        order.add(Math.min(index, order.size()), new JsonPrimitive(id));
        JsonArray newOrder = new JsonArray();
        order.forEach(newOrder::add);
        group.add("lightsOrder", newOrder);
        updateGroupStates();
        return null;
    }

    /** Creates a group, or renames an existing one; at most MAX_GROUPS. */
    private static String makeGroup(String id, String name) {
        JsonObject group = groups().getAsJsonObject(id);
        if (group == null && groups().size() >= MAX_GROUPS) {
            return "too many light groups";
        } else if (group == null) {
            group = new JsonObject();
            group.addProperty("id", id);
            group.addProperty("state", "off");
            group.add("lightsOrder", new JsonArray());
            groups().add(id, group);
            array(myLights(), "groupsOrder").add(id);
        }
        group.addProperty("name", name);
        return null;
    }

    /** g0, the ungrouped group, stays; the other's lights move to its end. */
    private static String removeGroup(String id) {
        JsonObject group = groups().getAsJsonObject(id);
        if (group == null) {
            return "unknown group " + id;
        } else if (id.equals("g0")) {
            return null;
        }
        groups().remove(id);
        array(myLights(), "groupsOrder").remove(new JsonPrimitive(id));
        if (groups().getAsJsonObject("g0") == null) {
            makeGroup("g0", "Living");
        }
        array(groups().getAsJsonObject("g0"), "lightsOrder").addAll(array(group, "lightsOrder"));
        updateGroupStates();
        return null;
    }

    private static void saveSceneFromLights(String id, String defaultName) {
        JsonObject scene = obj(obj(myLights(), "scenes"), id);
        scene.addProperty("id", id);
        if (!scene.has("name")) {
            scene.addProperty("name", defaultName);
        }
        JsonObject saved = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : lights().entrySet()) {
            JsonObject light = entry.getValue().getAsJsonObject();
            JsonObject copy = new JsonObject();
            copy.addProperty("id", entry.getKey());
            copy.add("state", light.get("state"));
            if (light.has("value")) {
                copy.add("value", light.get("value"));
            }
            saved.add(entry.getKey(), copy);
        }
        scene.add("lights", saved);
    }

    private static void applyLights(JsonObject sceneLights) {
        for (Map.Entry<String, JsonElement> entry : sceneLights.entrySet()) {
            JsonObject sent = entry.getValue().getAsJsonObject();
            JsonObject light = lights().getAsJsonObject(entry.getKey());
            if (light != null) {
                setLightState(light, str(sent, "state"), sent.get("value"));
            }
        }
        updateGroupStates();
    }

    /** A relay (a light with no value) keeps no value. */
    private static void setLightState(JsonObject light, String state, JsonElement value) {
        if (state != null) {
            light.addProperty("state", state);
        }
        if (value != null && !value.isJsonNull() && light.has("value")) {
            light.add("value", value);
        }
    }

    /** A group is on when any of its lights is on. */
    private static void updateGroupStates() {
        for (Map.Entry<String, JsonElement> entry : groups().entrySet()) {
            String state = "off";
            for (JsonElement id : array(entry.getValue().getAsJsonObject(), "lightsOrder")) {
                JsonObject light = lights().getAsJsonObject(id.getAsString());
                if (light != null && "on".equals(str(light, "state"))) {
                    state = "on";
                }
            }
            entry.getValue().getAsJsonObject().addProperty("state", state);
        }
    }

    private static String remove(String mapName, String orderName, String id) {
        array(myLights(), orderName).remove(new JsonPrimitive(id));
        return obj(myLights(), mapName).remove(id) == null ? "unknown " + mapName + " id " + id : null;
    }

    private static void addToOrder(String orderName, String id, boolean listed) {
        JsonArray order = array(myLights(), orderName);
        if (listed && !order.contains(new JsonPrimitive(id))) {
            order.add(id);
        }
    }

    // ---- JSON helpers ----

    private static JsonObject myLights() {
        return obj(document, "myLights");
    }

    private static JsonObject lights() {
        return obj(myLights(), "lights");
    }

    private static JsonObject groups() {
        return obj(myLights(), "groups");
    }

    private static JsonObject json(Map<String, String> params) {
        JsonObject json = gson.fromJson(params.get("json"), JsonObject.class);
        if (json == null) {
            throw new IllegalArgumentException("no json");
        }
        return json;
    }

    /** Non-null values of source go into target; objects merge, anything else replaces. */
    private static void merge(JsonObject target, JsonObject source) {
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonObject() && target.get(entry.getKey()) instanceof JsonObject) {
                merge(target.getAsJsonObject(entry.getKey()), value.getAsJsonObject());
            } else if (!value.isJsonNull()) {
                target.add(entry.getKey(), value.deepCopy());
            }
        }
    }

    /** The child object, created empty when missing. */
    private static JsonObject obj(JsonObject parent, String key) {
        if (!(parent.get(key) instanceof JsonObject)) {
            parent.add(key, new JsonObject());
        }
        return parent.getAsJsonObject(key);
    }

    private static JsonArray array(JsonObject parent, String key) {
        if (!(parent.get(key) instanceof JsonArray)) {
            parent.add(key, new JsonArray());
        }
        return parent.getAsJsonArray(key);
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean bool(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }
}
