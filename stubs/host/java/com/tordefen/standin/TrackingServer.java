/*
 * Stand-in for the tracking servers that the app talks to, which these machines cannot reach:
 * the REST API (Params gV), the customer API (gY), the GPRS ingest (gT), the log upload, the
 * firmware files of an OTAP command, and the static map renderer (a plain placeholder image of
 * the size asked). It listens on 127.0.0.1, HTTP on one port and HTTPS on another; the runs
 * point the code's host names at it through a hosts file. Its users, contracts, customer
 * information, trips, commands and firmware come from a JSON data file (tracking-server.json
 * beside this file is a sample); it answers from that data and from what the app sent before.
 * It keeps the push token that the app registers for its contracts, and whenever a command is
 * queued for a device whose contract has a token (in its data, or by queueCommand), it sends
 * the "new_command" push, which reaches the app's receiver as GCM delivers it.
 */
package com.tordefen.standin;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tordefen.obdserverlibrary.communication.server.PasswordCipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackingServer {

    /** The key that the app's ServerCommHandler enciphers passwords with. */
    private static final byte[] PASSWORD_KEY = "<encryption-key>".getBytes();

    private final JSONObject data;
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    private final Set<String> delivered = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> commandTimes = new ConcurrentHashMap<>();
    /** The "d" field of each uplink message, in arrival order. */
    public final List<String> uplinks = new CopyOnWriteArrayList<>();
    /** Each uploaded log, query and body. */
    public final List<String> logUploads = new CopyOnWriteArrayList<>();
    /** The push token that the app registered, for each device of its contracts. */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    /** The special mode arguments sent for each device. */
    public final Map<String, String> specialModes = new ConcurrentHashMap<>();
    /** One line for each request: method, path and what came of it. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final HttpServer http;
    private final HttpsServer https;
    /** The map renderer reads raw request lines: the app's map URLs hold characters that a URI may not. */
    private final java.net.ServerSocket maps;

    /** Starts the server on 127.0.0.1 with the given data file and TLS key store (PKCS12). */
    public TrackingServer(File dataFile, int httpPort, int httpsPort, File keyStore, String keyStorePassword) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls(keyStore, keyStorePassword.toCharArray())));
        https.createContext("/", this::handle);
        http.start();
        https.start();
        maps = new java.net.ServerSocket(httpPort, 0, java.net.InetAddress.getByName("127.0.0.2"));
        Thread renderer = new Thread(this::renderMaps, "TrackingServer maps");
        renderer.setDaemon(true);
        renderer.start();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        try {
            maps.close();
        } catch (IOException ignored) {
        }
    }

    /** Answers each static map request with a placeholder image of the size asked. */
    private void renderMaps() {
        while (!maps.isClosed()) {
            try (java.net.Socket client = maps.accept()) {
                String line = new java.io.BufferedReader(new java.io.InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
                java.util.regex.Matcher size = java.util.regex.Pattern.compile("[?&]size=(\\d+)x(\\d+)").matcher(line == null ? "" : line);
                boolean sized = size.find();
                // Without a size parameter this answers with a 640x400 image, whereas the Static
                // Maps API rejects a request that has no size.
                byte[] image = placeholderImage(sized ? Integer.parseInt(size.group(1)) : 640, sized ? Integer.parseInt(size.group(2)) : 400);
                log.add("GET /maps/api/staticmap -> 200");
                OutputStream out = client.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + image.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(image);
            } catch (IOException e) {
                // closed
            }
        }
    }

    private static SSLContext tls(File keyStore, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** A user by login name, or by the user name that the customer API knows. */
    private JSONObject user(String field, String value) {
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.optJSONObject(i).optString(field).equals(value)) return users.optJSONObject(i);
        }
        return null;
    }

    private static String decipher(String base64) {
        try {
            return new String(PasswordCipher.encrypt(Base64.getDecoder().decode(base64), PASSWORD_KEY, false), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, String> form(String text, String charset) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (text == null || text.isEmpty()) return fields;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
        }
        return fields;
    }

    private static JSONObject error(String code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = form(exchange.getRequestURI().getRawQuery(), "UTF-8");
        Object reply;
        try {
            if (path.equals("/GPRS2/In")) {
                reply = ingest(method, body, fields);
            } else if (path.startsWith("/rest-services")) {
                fields.putAll(form(body, "UTF-8"));
                reply = rest(method, path.substring("/rest-services".length()).replaceFirst("^/", ""), fields, body, exchange);
            } else if (path.startsWith("/smi-225/") || path.startsWith("/restws/")) {
                fields.putAll(form(body, "UTF-8"));
                reply = customerApi(path.substring(path.indexOf('/', 1) + 1), fields, exchange.getRequestHeaders().getFirst("Authorization"));
            } else if (path.startsWith("/fw/") && data.optJSONObject("firmware") != null && data.optJSONObject("firmware").has(path.substring(4))) {
                reply = Base64.getDecoder().decode(data.optJSONObject("firmware").optString(path.substring(4)));
            } else {
                reply = null;
            }
        } catch (Exception e) {
            reply = 500;
            log.add(method + " " + path + " failed: " + e);
        }
        int status = reply == null ? 404 : reply instanceof Integer ? (Integer) reply : 200;
        byte[] bytes = reply instanceof byte[] ? (byte[]) reply : reply == null || reply instanceof Integer ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        log.add(method + " " + path + " -> " + status + (reply instanceof JSONObject || reply instanceof String ? " " + reply : ""));
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object ingest(String method, String body, Map<String, String> query) throws IOException {
        if ("GET".equals(method) && "t".equals(query.get("a"))) {
            return Long.toString(System.currentTimeMillis());
        }
        Map<String, String> post = form(body, "ISO-8859-1");
        if (!"u".equals(post.get("a")) || post.getOrDefault("s", "").isEmpty()) return "1";
        uplinks.add(post.get("d"));
        return "0";
    }

    private JSONObject session(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) return null;
        String id = cookie.replaceFirst("^.*sessionId=\"?", "").replaceFirst("\"?(;.*)?$", "");
        return sessions.get(id);
    }

    private JSONObject contract(JSONObject user, String deviceId) {
        JSONArray contracts = user.optJSONArray("contracts");
        for (int i = 0; i < contracts.length(); i++) {
            if (contracts.optJSONObject(i).optString("deviceId").equals(deviceId)) return contracts.optJSONObject(i);
        }
        return null;
    }

    private Object rest(String method, String function, Map<String, String> fields, String body, HttpExchange exchange) throws Exception {
        if (function.equals("session") && "GET".equals(method)) {
            JSONObject user = session(exchange);
            return user == null ? new JSONObject() : new JSONObject().put("sessionId", user.optString("sessionId"));
        }
        if (function.equals("session")) {
            JSONObject user = user("login", fields.getOrDefault("login", ""));
            String password = decipher(fields.getOrDefault("password", ""));
            if (user == null || !user.optString("password").equals(password)) {
                return error("error.login.failed", "Wrong user name or password");
            }
            String id = UUID.randomUUID().toString();
            user.put("sessionId", id);
            sessions.put(id, user);
            return new JSONObject().put("user", user.optString("user")).put("actorAccountId", user.optString("actorAccountId")).put("sessionId", id);
        }
        if (function.equals("application/log")) {
            logUploads.add(exchange.getRequestURI().getRawQuery() + "\n" + body);
            return "OK";
        }
        if (function.equals("application/GOOGLE/minimal/version")) {
            return new JSONObject().put("ApplicationProperty", new JSONArray().put(new JSONObject().put("code", "MINIMAL_VERSION").put("value", data.optString("minimalVersion", "1.0.0"))));
        }
        JSONObject user = session(exchange);
        if (user == null) {
            return error("error.session.invalid", "Session expired");
        }
        String[] parts = function.split("/");
        if (function.equals("contract/list")) {
            return new JSONObject().put("contract", user.optJSONArray("contracts"));
        }
        if (function.equals("pushNotificationId/contracts")) {
            JSONArray contracts = user.optJSONArray("contracts");
            for (int i = 0; i < contracts.length(); i++) {
                String deviceId = contracts.optJSONObject(i).optString("deviceId");
                if (fields.getOrDefault("contractList", "").contains(contracts.optJSONObject(i).optString("contractId"))) {
                    pushTokens.put(deviceId, fields.get("token"));
                    if (!availableCommand(contracts.optJSONObject(i)).isEmpty()) push(deviceId);
                }
            }
            return new JSONObject();
        }
        if (function.equals("application/password/update")) {
            if (!sha1(user.optString("password")).equals(fields.get("currentPassword"))) {
                return error("error.password.invalid", "The current password is wrong");
            }
            user.put("password", fields.get("newPassword"));
            return new JSONObject();
        }
        if (function.equals("command/family/DC_SPECIAL_MODE/send")) {
            if (contract(user, fields.getOrDefault("deviceId", "")) == null) return error("error.device.unknown", "Unknown device");
            specialModes.put(fields.get("deviceId"), fields.get("arguments"));
            return new JSONObject().put("result", "SENT");
        }
        if (parts.length == 4 && parts[0].equals("command") && parts[2].equals("notification") && parts[3].equals("delivered")) {
            delivered.add(parts[1]);
            return new JSONObject();
        }
        if (parts.length >= 3 && parts[0].equals("device") && contract(user, parts[1]) != null) {
            JSONArray trips = data.optJSONObject("trips") == null ? new JSONArray() : data.optJSONObject("trips").optJSONArray(parts[1]);
            trips = trips == null ? new JSONArray() : trips;
            if (parts.length == 4 && parts[2].equals("trips") && parts[3].equals("summary")) {
                return tripsSummary(trips, fields.containsKey("lastTripId") ? Integer.parseInt(fields.get("lastTripId")) : Integer.MAX_VALUE);
            }
            if (parts.length == 4 && parts[2].equals("trip")) {
                for (int i = 0; i < trips.length(); i++) {
                    if (trips.optJSONObject(i).optInt("tripId") == Integer.parseInt(parts[3])) {
                        return new JSONObject().put("location", trips.optJSONObject(i).optJSONArray("location"));
                    }
                }
                return error("error.trip.unknown", "Unknown trip");
            }
            if (parts.length == 4 && parts[2].equals("command") && parts[3].equals("available")) {
                return availableCommand(contract(user, parts[1]));
            }
        }
        return null;
    }

    /** Queues a command frame for the device, as the server's operator does, and pushes it. */
    public void queueCommand(String deviceId, String frame) throws JSONException {
        if (data.optJSONObject("commands") == null) data.put("commands", new JSONObject());
        JSONObject commands = data.getJSONObject("commands");
        if (commands.optJSONArray(deviceId) == null) commands.put(deviceId, new JSONArray());
        commands.getJSONArray(deviceId).put(new JSONObject().put("id", "CMD-" + UUID.randomUUID()).put("frame", frame));
        if (pushTokens.containsKey(deviceId)) push(deviceId);
    }

    /**
     * The "new_command" push to the app that holds the device's token, as GCM delivers it, but for
     * its category and sender permission: Robolectric registers the manifest's receiver with its
     * action alone.
     */
    private void push(String deviceId) {
        String token = pushTokens.get(deviceId);
        String app = token.substring(0, token.indexOf(':'));
        log.add("PUSH new_command " + deviceId + " -> " + token);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app)
                .putExtra("device", deviceId).putExtra("evt_code", "new_command"));
    }

    private static JSONObject tripsSummary(JSONArray trips, int before) throws JSONException {
        List<JSONObject> page = new CopyOnWriteArrayList<>();
        for (int i = 0; i < trips.length(); i++) {
            JSONObject trip = new JSONObject(trips.optJSONObject(i).toString());
            trip.remove("location");
            if (trip.optInt("tripId") < before) page.add(trip);
        }
        page.sort((a, b) -> b.optInt("tripId") - a.optInt("tripId"));
        return new JSONObject().put("trip", new JSONArray(page.subList(0, Math.min(10, page.size()))));
    }

    /**
     * The oldest command of the device that was not delivered, signed with the device's key; none
     * gives an empty reply.
     */
    private String availableCommand(JSONObject contract) throws JSONException {
        JSONArray commands = data.optJSONObject("commands") == null ? null : data.optJSONObject("commands").optJSONArray(contract.optString("deviceId"));
        for (int i = 0; commands != null && i < commands.length(); i++) {
            JSONObject command = commands.optJSONObject(i);
            if (delivered.contains(command.optString("id"))) continue;
            long created = commandTimes.computeIfAbsent(command.optString("id"), id -> System.currentTimeMillis());
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            String frame = command.optString("frame");
            String signed = frame.substring(0, 3) + mac(frame, contract.optString("privateKey")) + frame.substring(3);
            return new JSONObject().put("id", command.optString("id")).put("data", signed)
                    .put("creationDate", iso.format(new Date(created))).put("validityPeriod", command.optInt("validityPeriod", 3600)).toString();
        }
        return "";
    }

    private Object customerApi(String function, Map<String, String> fields, String authorization) throws JSONException {
        if (function.equals("forgottenPassword")) {
            JSONObject user = user("login", fields.getOrDefault("username", ""));
            if (user == null) {
                return new JSONObject().put("errorList", new JSONObject().put("error", new JSONObject().put("message", "Unknown user name")));
            }
            return new JSONObject().put("customer", new JSONObject().put("message", "A new password was sent to " + user.optString("email", user.optString("login"))));
        }
        String[] credentials = authorization == null ? new String[0]
                : new String(Base64.getDecoder().decode(authorization.replaceFirst("^Basic ", "")), StandardCharsets.UTF_8).split(":", 2);
        JSONObject user = credentials.length == 2 ? user("user", credentials[0]) : null;
        if (user == null || !user.optString("password").equals(decipher(credentials[1]))) {
            return 401;
        }
        if (function.startsWith("customer")) {
            return new JSONObject().put("customer", user.optJSONObject("customer"));
        }
        if (function.equals("updatePassword")) {
            String password = decipher(fields.getOrDefault("newPwd", ""));
            if (password == null || password.isEmpty()) {
                return new JSONObject().put("customer", new JSONObject().put("passwordUpdated", "false").put("message", "The new password is empty"));
            }
            user.put("password", password);
            return new JSONObject().put("customer", new JSONObject().put("passwordUpdated", "true"));
        }
        return null;
    }

    private static final String RADIX64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789*-";

    /**
     * The MAC of a downlink frame as the dongle's key gives it (hex, 256 bytes; none is all zeros):
     * four chains of rotate, xor and key lookup over the frame, one byte of the MAC each, in
     * radix 64.
     */
    private static String mac(String frame, String hexKey) {
        int[] key = new int[256];
        for (int i = 0; i + 1 < hexKey.length() && i / 2 < 256; i += 2) key[i / 2] = Integer.parseInt(hexKey.substring(i, i + 2), 16);
        int[] chains = new int[4];
        int[] rotations = {1, 3, 5, 7};
        for (char c : frame.toCharArray()) {
            for (int k = 0; k < 4; k++) {
                int rotated = (c >> rotations[k] | c << (8 - rotations[k])) & 0xFF;
                chains[k] = key[(rotated ^ chains[k]) & 0xFF];
            }
        }
        long value = (long) chains[3] << 24 | (long) chains[2] << 16 | (long) chains[1] << 8 | chains[0];
        StringBuilder text = new StringBuilder();
        do {
            text.insert(0, RADIX64.charAt((int) (value % 64)));
            value /= 64;
        } while (value > 0);
        return text.toString();
    }

    private static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] placeholderImage(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xC8, 0xDC, 0xC8));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
