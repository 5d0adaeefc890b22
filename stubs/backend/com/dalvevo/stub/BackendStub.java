/*
 * BackendStub: a small stand-in of the SDK backend (the api and the tracking hosts) for runs and
 * tests. It keeps everything in memory and serves on 127.0.0.1 with the JDK's HttpServer: the API
 * under /mobi-v1.2/ and tracking at /tracking. Apps, their config, in-app items and ad placements
 * come from apps.json beside this class; users, sessions, orders and tracking events are built
 * from the requests it receives.
 */
package com.dalvevo.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BackendStub {
    private static final String API = "/mobi-v1.2/";
    private static final long FORGOT_WINDOW_MS = 60_000L;
    // Nulls are written (the envelope needs "data":null); whole numbers in event data parse as Long.
    private static final Gson GSON = new GsonBuilder().serializeNulls()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One account. Guests keep their generated password visible until it is protected. */
    private static final class User {
        String id, appId, username, password, email, phone, token;
        int loginCount;
        boolean guest, protectedGuest;
    }

    /** A parsed request: query and form parameters (URL-decoded) and the Authorization header. */
    private record Req(Map<String, String> query, Map<String, String> form, String auth) {
        String q(String key) { return query.getOrDefault(key, ""); }
        String f(String key) { return form.getOrDefault(key, ""); }
    }

    /** Ends a request early: status 200 is a refusal envelope, others are plain HTTP errors. */
    private static final class Reply extends RuntimeException {
        final int status;
        Reply(int status, String msg) {
            super(msg, null, false, false);
            this.status = status;
        }
    }

    private interface Handler { Object handle(Req r); }

    private final HttpServer server;
    private final Map<String, Handler> routes = new HashMap<>();      // "METHOD /path" -> handler
    private final Map<String, JsonObject> apps = new LinkedHashMap<>(); // app_id -> app entry
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> socialAccounts = new HashMap<>();  // provider:app:token -> user
    private final Map<String, User> sessions = new HashMap<>();        // token -> user
    private final Set<String> seenOrders = new HashSet<>();
    private final Map<String, Long> forgotRequests = new HashMap<>();  // app:email -> millis
    private final List<Map<String, Object>> events = new ArrayList<>();
    private volatile boolean printEvents;
    private int nextUserId = 1;

    private BackendStub(int port) throws IOException {
        loadApps();
        api("GET", "app/config", this::config);
        api("POST", "user/register", this::register);
        api("POST", "user/login", this::login);
        api("POST", "user/quickplay", this::quickPlay);
        api("POST", "user/facebook", r -> social("facebook", r));
        api("POST", "user/google", r -> social("google", r));
        api("GET", "user/info", this::info);
        api("POST", "user/update", this::update);
        api("POST", "user/password", this::password);
        api("POST", "user/quickplay/update", this::protectGuest);
        api("POST", "user/forgot", this::forgot);
        api("GET", "payment/items", this::items);
        api("POST", "payment/verify", this::verify);
        api("GET", "ads/reward", this::reward);
        api("POST", "user/refresh", this::refresh);
        routes.put("POST /tracking", this::tracking);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
        server.start();
    }

    public static BackendStub start(int port) {
        try {
            return new BackendStub(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String apiBaseUrl() { return "http://127.0.0.1:" + getPort() + "/"; }

    public String trackingUrl() { return "http://127.0.0.1:" + getPort() + "/tracking"; }

    public void stop() { server.stop(0); }

    /** The tracking events received so far, oldest first. */
    public synchronized List<Map<String, Object>> events() { return new ArrayList<>(events); }

    public static void main(String[] args) {
        BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        stub.printEvents = true;
        System.out.println("API:      " + stub.apiBaseUrl() + API.substring(1));
        System.out.println("Tracking: " + stub.trackingUrl());
        System.out.println("Point the SDK at it with: -Ddalvevo.api.url=" + stub.apiBaseUrl()
                + " -Ddalvevo.tracking.url=" + stub.trackingUrl());
        // The server's dispatcher thread keeps the JVM alive until it is killed.
    }

    // ---- plumbing ----

    private void api(String method, String path, Handler handler) { routes.put(method + " " + API + path, handler); }

    private void loadApps() {
        try (InputStream in = BackendStub.class.getResourceAsStream("apps.json")) {
            if (in == null) throw new IllegalStateException("apps.json not found beside BackendStub");
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement app : root.getAsJsonArray("apps")) {
                apps.put(app.getAsJsonObject().get("app_id").getAsString(), app.getAsJsonObject());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try (ex) {
            Handler handler = routes.get(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
            if (handler == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            Req req = new Req(decode(ex.getRequestURI().getRawQuery()),
                    decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)),
                    ex.getRequestHeaders().getFirst("Authorization"));
            int status = 200;
            JsonObject body;
            try {
                Object data;
                synchronized (this) {
                    data = handler.handle(req);
                }
                body = envelope(1, data, "");
            } catch (Reply reply) {
                if (reply.status == 429) {
                    ex.sendResponseHeaders(429, -1);
                    return;
                }
                status = reply.status;
                body = envelope(0, null, reply.getMessage());
            } catch (RuntimeException e) {
                status = 500;
                body = envelope(0, null, "Internal error: " + e);
            }
            byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static JsonObject envelope(int success, Object data, String msg) {
        JsonObject body = new JsonObject();
        body.addProperty("success", success);
        body.add("data", GSON.toJsonTree(data));
        body.addProperty("msg", msg);
        return body;
    }

    /** Parses a=1&b=2 (query string or form body), URL-decoding names and values as UTF-8. */
    private static Map<String, String> decode(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static Reply refuse(String msg) { return new Reply(200, msg); }

    private JsonObject app(String appId) {
        JsonObject app = apps.get(appId);
        if (app == null) throw refuse("Unknown app");
        return app;
    }

    /** The session named by the Authorization header (a bare token; "Bearer " is tolerated), else 401. */
    private User session(Req r) {
        String token = r.auth() == null ? "" : r.auth().trim();
        if (token.startsWith("Bearer ")) token = token.substring(7).trim();
        User user = sessions.get(token);
        if (user == null) throw new Reply(401, "Unauthorized");
        return user;
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private User findUser(String appId, String username) {
        for (User u : users) if (u.appId.equals(appId) && u.username.equals(username)) return u;
        return null;
    }

    private User newUser(String appId, String username, String password) {
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.appId = appId;
        u.username = username;
        u.password = password;
        users.add(u);
        return u;
    }

    /** Gives the user a new token; earlier ones stay valid, as each signed-in device keeps its own. */
    private User issueToken(User u) {
        u.token = randomHex(16);
        sessions.put(u.token, u);
        return u;
    }

    /** The ESDKUser JSON. Only an unprotected guest gets its password back (the client logs in with it). */
    private static Map<String, Object> userJson(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user_id", u.id);
        m.put("username", u.username);
        m.put("password", u.guest && !u.protectedGuest ? u.password : null);
        m.put("email", u.email);
        m.put("phone", u.phone);
        m.put("authorization", u.token);
        m.put("login_count", u.loginCount);
        return m;
    }

    // ---- endpoints ----

    private Object config(Req r) { return app(r.q("app_id")).get("config"); }

    private Object register(Req r) {
        String appId = r.f("app_id");
        app(appId);
        if (r.f("username").isEmpty() || r.f("password").isEmpty()) throw refuse("Username and password are required");
        if (findUser(appId, r.f("username")) != null) throw refuse("Username already exists");
        User u = newUser(appId, r.f("username"), r.f("password"));
        u.email = r.f("email").isEmpty() ? null : r.f("email");
        return userJson(issueToken(u));
    }

    private Object login(Req r) {
        User u = findUser(r.f("app_id"), r.f("username"));
        if (u == null || u.password == null || !u.password.equals(r.f("password"))) throw refuse("Wrong username or password");
        u.loginCount++;
        return userJson(issueToken(u));
    }

    private Object quickPlay(Req r) {
        String appId = r.f("app_id");
        app(appId);
        String name;
        do {
            name = "guest" + (100000 + RANDOM.nextInt(900000));
        } while (findUser(appId, name) != null);
        User u = newUser(appId, name, randomHex(4));
        u.guest = true;
        return userJson(issueToken(u));
    }

    /** facebook/google: the token names the account within the app. */
    private Object social(String provider, Req r) {
        String appId = r.f("app_id");
        app(appId);
        if (r.f("token").isEmpty()) throw refuse("Missing token");
        String key = provider + ":" + appId + ":" + r.f("token");
        User u = socialAccounts.get(key);
        if (u == null) {
            u = newUser(appId, provider + "_" + nextUserId, null);
            socialAccounts.put(key, u);
        } else {
            u.loginCount++;
        }
        return userJson(issueToken(u));
    }

    /** The session's user; an app_id naming another app is refused. */
    private Object info(Req r) {
        User u = session(r);
        if (!r.q("app_id").isEmpty() && !r.q("app_id").equals(u.appId)) throw refuse("Session belongs to another app");
        return userJson(u);
    }

    private Object update(Req r) {
        User u = session(r);
        if (r.f("email").isEmpty() || r.f("phone").isEmpty()) throw refuse("Email and phone are required");
        u.email = r.f("email");
        u.phone = r.f("phone");
        return userJson(u);
    }

    private Object password(Req r) {
        User u = session(r);
        if (u.password == null || !u.password.equals(r.f("old_password"))) throw refuse("Wrong current password");
        if (r.f("new_password").isEmpty()) throw refuse("New password is required");
        if (!r.f("new_password").equals(r.f("confirm_password"))) throw refuse("Passwords do not match");
        u.password = r.f("new_password");
        return null;
    }

    private Object protectGuest(Req r) {
        User u = session(r);
        if (!u.guest) throw refuse("Not a guest account");
        if (u.protectedGuest) throw refuse("Account already protected");
        if (r.f("email").isEmpty() || r.f("password").isEmpty()) throw refuse("Email and password are required");
        u.email = r.f("email");
        u.password = r.f("password");
        u.protectedGuest = true;
        return userJson(u);
    }

    /** Accepted only for an email known in the app; a repeat within 60 s of an accepted one is HTTP 429. */
    private Object forgot(Req r) {
        String appId = r.f("app_id");
        app(appId);
        String email = r.f("email").trim().toLowerCase();
        Long last = forgotRequests.get(appId + ":" + email);
        long now = System.currentTimeMillis();
        if (last != null && now - last < FORGOT_WINDOW_MS) throw new Reply(429, "Too many requests");
        boolean known = !email.isEmpty() && users.stream().anyMatch(u -> u.appId.equals(appId) && email.equalsIgnoreCase(u.email));
        if (!known) throw refuse("Email not found");
        forgotRequests.put(appId + ":" + email, now);
        return null;
    }

    private Object items(Req r) {
        User u = session(r);
        String appId = r.q("app_id").isEmpty() ? u.appId : r.q("app_id");
        JsonObject app = app(appId);
        if (!appId.equals(u.appId)) throw refuse("Session belongs to another app");
        return app.get("items");
    }

    /** receipt is the Play purchase's original JSON; its productId must be sku and its orderId new. */
    private Object verify(Req r) {
        User u = session(r);
        String sku = r.f("sku");
        boolean known = false;
        for (JsonElement item : app(u.appId).getAsJsonArray("items")) {
            known |= item.getAsJsonObject().get("id").getAsString().equals(sku);
        }
        if (!known) throw refuse("Unknown item");
        String productId, orderId;
        try {
            JsonObject receipt = JsonParser.parseString(r.f("receipt")).getAsJsonObject();
            productId = receipt.has("productId") ? receipt.get("productId").getAsString() : "";
            orderId = receipt.has("orderId") ? receipt.get("orderId").getAsString() : "";
        } catch (RuntimeException e) {
            throw refuse("Invalid receipt");
        }
        if (!sku.equals(productId)) throw refuse("Receipt is not for this item");
        if (orderId.isEmpty()) throw refuse("Receipt has no orderId");
        if (!seenOrders.add(orderId)) throw refuse("Order already processed");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("order_id", orderId);
        data.put("sku", sku);
        data.put("user_id", u.id);
        return data;
    }

    private Object reward(Req r) {
        JsonObject placements = app(r.q("app_id")).getAsJsonObject("placements");
        JsonElement available = placements == null ? null : placements.get(r.q("placement"));
        return Map.of("available", available != null && available.getAsBoolean());
    }

    /** sign = md5(app_id + token + time + app_key); the old token is dropped for a new one. */
    private Object refresh(Req r) {
        String appId = r.f("app_id");
        String key = app(appId).get("app_key").getAsString();
        if (!md5(appId + r.f("token") + r.f("time") + key).equals(r.f("sign"))) throw refuse("Invalid signature");
        User u = sessions.get(r.f("token"));
        if (u == null || !u.appId.equals(appId)) throw refuse("Invalid token");
        sessions.remove(r.f("token"));
        return userJson(issueToken(u));
    }

    private Object tracking(Req r) {
        JsonObject app = apps.get(r.f("app_id"));
        if (app == null || !app.get("app_key").getAsString().equals(r.f("app_key"))) throw refuse("Invalid app_id or app_key");
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("app_id", r.f("app_id"));
        event.put("app_key", r.f("app_key"));
        try {
            event.put("event_type", Integer.parseInt(r.f("event_type").trim()));
        } catch (NumberFormatException e) {
            throw refuse("Invalid event_type");
        }
        event.put("user_id", r.f("user_id"));
        Map<String, Object> data;
        try {
            data = GSON.fromJson(r.f("data"), new TypeToken<Map<String, Object>>() { }.getType());
        } catch (RuntimeException e) {
            throw refuse("Invalid data");
        }
        event.put("data", data == null ? Map.of() : data);
        events.add(Collections.unmodifiableMap(event));
        if (printEvents) System.out.println("Tracking event: " + GSON.toJson(event));
        return null;
    }
}
