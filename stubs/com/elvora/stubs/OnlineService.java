package com.elvora.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the online service on this machine, at the address strings.xml names
 * (127.0.0.1:18080). Each method is a JSON POST to .../MethodName. CreateUser and AuthenticateUser
 * accept well-formed requests (non-empty ids, a hex user id) and issue a token; the model searches
 * require a token and search their own model table; reports are kept; GetSoftwareVersion answers
 * the version set here. Every request is kept as "Method {json}" for a run to read back.
 */
public class OnlineService implements AutoCloseable {

    public static final int PORT = 18080;

    /** The model table: device type letter, brand, model, codeset. */
    private static final String[][] MODELS = {
        {"T", "Samsung", "UN65F8000", "T0060"},
        {"T", "Samsung", "UN65H6203", "T0178"},
        {"T", "Sony", "KDL55W900", "T1651"},
        {"C", "Motorola", "DCX3510", "C1376"},
    };

    public final List<String> requests = new ArrayList<>();
    /** Reports kept: type, then the data as sent. */
    public final List<String[]> reports = new ArrayList<>();
    /** Set by a test to refuse every CreateUser. */
    public volatile boolean refuseUsers;
    public volatile int latestVersionCode = 1;
    public volatile String latestVersionName = "1.0";
    private final Set<String> tokens = new HashSet<>();
    private final HttpServer server;

    public OnlineService() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        Map<String, Object> reply;
        synchronized (this) {
            requests.add(method + " " + body);
            reply = answer(method, request);
        }
        byte[] out = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private Map<String, Object> answer(String method, JsonObject request) {
        Map<String, Object> reply = new HashMap<>();
        boolean signedIn = tokens.contains(text(request, "ueiRc"));
        switch (method) {
        case "CreateUser":
        case "AuthenticateUser": {
            boolean wellFormed = !text(request, "oemId").isEmpty()
                    && text(request, "userId").matches("[0-9A-F]+")
                    && (method.equals("AuthenticateUser") || !text(request, "productId").isEmpty());
            boolean accepted = wellFormed && !(refuseUsers && method.equals("CreateUser"));
            reply.put(method + "Result", accepted ? 0 : 1);
            if (accepted) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                reply.put("ueiRc", token);
            }
            return reply;
        }
        case "ModelSearchEx":
        case "ModelSearchWithMethod":
        case "ModelSearchByLoad":
            reply.put("ModelSearchExResult", signedIn ? 0 : 1);
            if (signedIn) {
                search(request, reply);
            }
            return reply;
        case "SubmitReport":
            if (signedIn) {
                reports.add(new String[] {text(request, "reportType"), text(request, "data")});
            }
            reply.put("SubmitReportResult", signedIn ? 0 : 1);
            return reply;
        case "GetSoftwareVersion":
            reply.put("versionCode", latestVersionCode);
            reply.put("versionName", latestVersionName);
            return reply;
        default:
            return null;
        }
    }

    /**
     * Models of the brand, of a type among the requested ones, whose name starts with enough of
     * the model text: the score is the share (0-100) of the text matched from the start.
     */
    private static void search(JsonObject request, Map<String, Object> reply) {
        String criteria = text(request, "model").toLowerCase();
        List<String> models = new ArrayList<>();
        List<String> codes = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (String[] row : MODELS) {
            String name = row[2].toLowerCase();
            int same = 0;
            while (same < criteria.length() && same < name.length() && criteria.charAt(same) == name.charAt(same)) {
                same++;
            }
            int score = criteria.isEmpty() ? 100 : 100 * same / criteria.length();
            if (text(request, "deviceTypes").contains(row[0]) && row[1].equalsIgnoreCase(text(request, "brand"))
                    && score >= request.get("fuzzyThreshold").getAsInt()) {
                models.add(row[2]);
                codes.add(row[3]);
                scores.add(score);
            }
        }
        int size = request.get("resultPageSize").getAsInt();
        int from = size > 0 ? Math.min(models.size(), request.get("resultPageIndex").getAsInt() * size) : 0;
        int to = size > 0 ? Math.min(models.size(), from + size) : models.size();
        reply.put("resultTotal", models.size());
        reply.put("resultCount", to - from);
        reply.put("models", models.subList(from, to));
        reply.put("codes", codes.subList(from, to));
        reply.put("fuzzyValues", scores.subList(from, to));
    }

    private static String text(JsonObject request, String key) {
        return request.has(key) && !request.get(key).isJsonNull() ? request.get(key).getAsString() : "";
    }

    /** The methods called, in order. */
    public synchronized List<String> methods() {
        List<String> names = new ArrayList<>();
        for (String request : requests) {
            names.add(request.substring(0, request.indexOf(' ')));
        }
        return names;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
