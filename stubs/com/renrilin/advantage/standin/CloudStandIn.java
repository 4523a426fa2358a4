// Stand-in for the cloud behind remote access (FirebaseComms) and Google Home pairing, services that
// can't be had here. A small HTTP server on 127.0.0.1 that keeps each system's data by rid as its wall
// screen publishes it, hands it to the devices that the wall screen has seen on its LAN (the uids in
// its system.deviceIds), queues their commands for the wall screen, and keeps the Google Home
// accounts paired to each system. bridge() plays the wall screen's side of the link for a controller
// on this machine (the stand-in controller): it publishes the controller's data and passes on the
// commands left for it.
package com.renrilin.advantage.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class CloudStandIn {
    /** A wall screen that has published nothing for this long counts as offline. */
    static final long OFFLINE_AFTER_MS = 10000;

    private static class CloudSystem {
        String data;
        long time;
        final List<String> commands = new ArrayList<>();
        final Set<String> accounts = ConcurrentHashMap.newKeySet();
        final List<String> events = new ArrayList<>();
    }

    private final HttpServer server;
    private final Map<String, CloudSystem> systems = new ConcurrentHashMap<>();
    /** PINs that Google Home handed out and that no system has taken yet: pin to account. */
    private final Map<String, String> pendingPins = new ConcurrentHashMap<>();
    private volatile boolean running = true;

    public CloudStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/systems/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        running = false;
        server.stop(0);
    }

    /** What Google Home does when a user links an account: a PIN to enter on the wall screen. */
    public String requestPin(String account) {
        String pin = String.format("%04d", new Random().nextInt(10000));
        pendingPins.put(pin, account);
        return pin;
    }

    public int pairedAccounts(String rid) {
        return system(rid).accounts.size();
    }

    /** Plays the wall screen's side for the controller at controllerUrl, every 200 ms until stop(). */
    public Thread bridge(final String controllerUrl) {
        Thread thread = new Thread(() -> {
            while (running) {
                try {
                    String data = get(controllerUrl + "/getSystemData");
                    String rid = new JsonParser().parse(data).getAsJsonObject()
                            .getAsJsonObject("system").get("rid").getAsString();
                    publish(rid, data);
                    for (String command : takeCommands(rid)) {
                        int q = command.indexOf('?');
                        URI target = new URI(controllerUrl + "/" + (q < 0 ? command : command.substring(0, q)));
                        get(new URI(target.getScheme(), null, target.getHost(), target.getPort(), target.getPath(),
                                q < 0 ? null : command.substring(q + 1), null).toASCIIString());
                    }
                } catch (Exception e) {
                    // controller not reachable: nothing is published, so the system goes offline
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "cloud bridge");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private CloudSystem system(String rid) {
        return systems.computeIfAbsent(rid, k -> new CloudSystem());
    }

    private void publish(String rid, String data) {
        CloudSystem s = system(rid);
        synchronized (s) {
            s.data = data;
            s.time = System.currentTimeMillis();
        }
    }

    private List<String> takeCommands(String rid) {
        CloudSystem s = system(rid);
        synchronized (s) {
            List<String> taken = new ArrayList<>(s.commands);
            s.commands.clear();
            return taken;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getRawPath().split("/");
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        int status = 200;
        String reply = "{}";
        if (parts.length < 4) {
            status = 404;
        } else {
            String rid = URLDecoder.decode(parts[2], "UTF-8");
            CloudSystem s = system(rid);
            synchronized (s) {
                switch (parts[3]) {
                    case "data":
                        if (exchange.getRequestMethod().equals("POST")) {
                            s.data = body;
                            s.time = System.currentTimeMillis();
                        } else {
                            status = access(s, query.get("uid"));
                            reply = s.data;
                        }
                        break;
                    case "command":
                        status = access(s, query.get("uid"));
                        if (status == 200) {
                            String params = query.get("params");
                            s.commands.add(query.get("cmd") + (params == null || params.isEmpty() ? "" : "?" + params));
                        }
                        break;
                    case "commands":
                        reply = String.join("\n", s.commands);
                        s.commands.clear();
                        break;
                    case "events":
                        s.events.add(body);
                        break;
                    case "googleHome":
                        String action = parts.length > 4 ? parts[4] : "";
                        if (action.equals("pair")) {
                            String account = pendingPins.remove(String.valueOf(query.get("pin")));
                            if (account == null) {
                                status = 404;
                            } else {
                                s.accounts.add(account);
                                reply = account;
                            }
                        } else if (action.equals("count")) {
                            reply = String.valueOf(s.accounts.size());
                        } else if (action.equals("unpairAll")) {
                            s.accounts.clear();
                        } else {
                            status = 404;
                        }
                        break;
                    default:
                        status = 404;
                }
            }
        }
        byte[] bytes = (status == 200 ? reply : "").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * 404: no wall screen publishes this system (or it went offline); 403: the wall screen never saw
     * this uid on its LAN; 409: its aaService is older than v2, which remote access needs.
     */
    private static int access(CloudSystem s, String uid) {
        if (s.data == null || System.currentTimeMillis() - s.time > OFFLINE_AFTER_MS) {
            return 404;
        }
        JsonObject system = new JsonParser().parse(s.data).getAsJsonObject().getAsJsonObject("system");
        JsonElement rev = system.get("aaServiceRev");
        if (rev != null && !rev.isJsonNull() && rev.getAsString().startsWith("1.")) {
            return 409;
        }
        JsonElement ids = system.get("deviceIds");
        if (uid == null || ids == null || !ids.isJsonArray() || !contains(ids.getAsJsonArray(), uid)) {
            return 403;
        }
        return 200;
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement e : array) {
            if (value.equals(e.getAsString())) {
                return true;
            }
        }
        return false;
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(2000);
        try (InputStream in = connection.getInputStream()) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
