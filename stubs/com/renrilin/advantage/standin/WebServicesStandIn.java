// Stand-in for two web services outside this machine: the geocoding service behind the sunset
// postcode lookup (SetLocationFragment, setting geocodingServer) and the server of the version
// manifest (AppVersionChecker, setting versionServer). A small HTTP server on 127.0.0.1: it answers
// a geocoding request for a place it was given (postcode and country) with its formatted address
// and coordinates, ZERO_RESULTS for any other, and serves the manifest document it was given at
// every path under /versions.
package com.renrilin.advantage.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers geocoding requests from the places stored by addPlace and serves the document set by
 * setManifest at every path under /versions, on a loopback HTTP server that the constructor
 * starts; reply records each answered path for served().
 */
public class WebServicesStandIn {
    private final HttpServer server;
    /** "postcode,country" to the first result of a geocoding answer. */
    private final Map<String, JsonObject> places = new ConcurrentHashMap<>();
    private final List<String> served = new CopyOnWriteArrayList<>();
    private volatile String manifest = "{\"apps\":{}}";

    public WebServicesStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/geocode/json", this::geocode);
        server.createContext("/versions/", exchange -> reply(exchange, manifest));
        server.start();
    }

    /** The base address for the setting geocodingServer. */
    public String geocodingUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/geocode";
    }

    /** The base address for the setting versionServer. */
    public String versionUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/versions";
    }

    public void stop() {
        server.stop(0);
    }

    public void addPlace(String postCode, String country, String formattedAddress, double lat, double lng) {
        JsonObject location = new JsonObject();
        location.addProperty("lat", lat);
        location.addProperty("lng", lng);
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        JsonObject result = new JsonObject();
        result.addProperty("formatted_address", formattedAddress);
        result.add("geometry", geometry);
        places.put(postCode + "," + country, result);
    }

    public void setManifest(String document) {
        manifest = document;
    }

    /** The paths of the requests answered so far. */
    public List<String> served() {
        return served;
    }

    /** address=postcode,country: the place's result with status OK, else ZERO_RESULTS. */
    private void geocode(HttpExchange exchange) throws IOException {
        String address = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("address=")) {
                address = URLDecoder.decode(pair.substring(8), "UTF-8");
            }
        }
        JsonObject answer = new JsonObject();
        JsonArray results = new JsonArray();
        // Only an exact "postcode,country" string matches, and every other query parameter is
        // ignored, so the status is only ever OK or ZERO_RESULTS.
        JsonObject place = address == null ? null : places.get(address);
        if (place != null) {
            results.add(place);
        }
        answer.addProperty("status", place != null ? "OK" : "ZERO_RESULTS");
        answer.add("results", results);
        reply(exchange, answer.toString());
    }

    private void reply(HttpExchange exchange, String body) throws IOException {
        served.add(exchange.getRequestURI().getPath());
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
