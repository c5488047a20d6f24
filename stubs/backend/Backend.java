// Stand-in for the app's backend, which can't be had here: a small HTTP server on loopback serving the
// paths of shared/API.md that the app calls. It checks the app's Basic credentials, keeps what the app
// sends in memory and computes every reply from what it holds; the route groups live beside it.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    /** A route's work: returns a JsonObject, or byte[] for raw bytes. */
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    /** One request: path parameters, query, JSON body (empty object when none) and raw body. */
    public static class Call {
        public final Map<String, String> path = new HashMap<>();
        public final Map<String, String> query = new HashMap<>();
        public JsonObject body = new JsonObject();
        public byte[] raw;
        public HttpExchange exchange;
        /** Headers to add to the reply. */
        public final Map<String, String> replyHeaders = new HashMap<>();

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** A body or query value as a string ("" when missing). */
        public String value(String key) {
            if (body.has(key) && !body.get(key).isJsonNull()) {
                JsonElement e = body.get(key);
                return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
            return query.getOrDefault(key, "");
        }

        public int pathInt(String name) {
            return Integer.parseInt(path.get(name));
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String template, Handler handler) {
            this.method = method;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(template);
            StringBuffer regex = new StringBuffer();
            while (m.find()) {
                names.add(m.group(1));
                m.appendReplacement(regex, "([^/]+)");
            }
            m.appendTail(regex);
            pattern = Pattern.compile(regex.toString());
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final String credentials;
    private HttpServer server;

    // What the backend holds: rows as JSON objects, as the app sends and reads them.
    public final List<JsonObject> users = new ArrayList<>();
    public final List<JsonObject> backups = new ArrayList<>();
    public final List<JsonObject> subscriptions = new ArrayList<>();
    public final List<JsonObject> payments = new ArrayList<>();
    /** The billing stand-in's orders, by order id. */
    public final Map<String, JsonObject> orders = new HashMap<>();
    /** Raw bytes of each backup, by backup id. */
    public final Map<Integer, byte[]> backupFiles = new HashMap<>();
    /** Each request the app made, as "METHOD path", in order. */
    public final List<String> requests = new ArrayList<>();
    private int nextId = 1;

    public Backend(String username, String password) {
        credentials = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        AccountRoutes.register(this);
        BackupRoutes.register(this);
        BillingRoutes.register(this);
        VehicleUnitRoutes.register(this);
        LeftoverRoutes.register(this);
        // A path without parameters wins over one that has them (/api/user/auth before /api/user/{id}).
        routes.sort(Comparator.comparingInt(r -> r.names.size()));
    }

    public void route(String method, String template, Handler handler) {
        routes.add(new Route(method, template, handler));
    }

    public synchronized int newId() {
        return nextId++;
    }

    /** Starts listening on loopback; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply;
        try {
            Call call = new Call();
            call.exchange = exchange;
            call.raw = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    call.query.put(java.net.URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            synchronized (this) {
                requests.add(exchange.getRequestMethod() + " " + path);
            }
            Route route = find(exchange.getRequestMethod(), path, call);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (call.raw.length > 0 && (contentType == null || !contentType.startsWith("application/octet-stream"))) {
                JsonElement body = JsonParser.parseString(new String(call.raw, StandardCharsets.UTF_8));
                if (body.isJsonObject()) call.body = body.getAsJsonObject();
            }
            if (route == null) {
                status = 404;
                reply = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
            } else if (!path.startsWith("/pay") && !path.startsWith("/images/") && !credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                reply = "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8);
            } else {
                Object result;
                synchronized (this) {
                    result = route.handler.handle(call);
                }
                if (result instanceof byte[]) {
                    reply = (byte[]) result;
                    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                } else if (result instanceof String) {
                    reply = ((String) result).getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                } else {
                    reply = result.toString().getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                }
                call.replyHeaders.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
            }
        } catch (Exception e) {
            status = 500;
            reply = ("{\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private Route find(String method, String path, Call call) {
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (route.method.equals(method) && m.matches()) {
                for (int i = 0; i < route.names.size(); i++) call.path.put(route.names.get(i), m.group(i + 1));
                return route;
            }
        }
        return null;
    }

    /** The user with this id, or null. */
    public JsonObject user(int id) {
        for (JsonObject u : users) {
            if (u.get("id").getAsInt() == id) return u;
        }
        return null;
    }

    /** The user's status objects as the login reply carries them: {subscription_info, backup_info}. */
    public JsonObject statusInfo(int userId) {
        JsonObject reply = new JsonObject();
        long now = System.currentTimeMillis();
        JsonObject sub = new JsonObject();
        JsonObject latest = null;
        for (JsonObject s : subscriptions) {
            if (s.get("user_id").getAsInt() == userId && (latest == null || s.get("end").getAsString().compareTo(latest.get("end").getAsString()) > 0)) latest = s;
        }
        if (latest == null) {
            sub.addProperty("status", "-2");
        } else {
            long end = parse(latest.get("end").getAsString());
            sub.addProperty("status", statusUntil(end, now));
            sub.addProperty("start", latest.get("start").getAsString());
            sub.addProperty("end", latest.get("end").getAsString());
            sub.addProperty("remainder", remainder(end - now));
        }
        reply.add("subscription_info", sub);
        JsonObject backup = new JsonObject();
        JsonObject last = null;
        for (JsonObject bk : backups) {
            if (bk.get("user_id").getAsInt() == userId) last = bk;
        }
        if (last == null) {
            backup.addProperty("status", "-2");
        } else {
            JsonObject user = user(userId);
            // A driver card is downloaded every 28 days, a vehicle unit every 90.
            int days = user != null && user.get("user_group").getAsInt() == 1 ? 90 : 28;
            long next = parse(last.get("created_at").getAsString()) + days * DAY;
            backup.addProperty("status", statusUntil(next, now));
            backup.addProperty("created_at", last.get("created_at").getAsString());
            backup.addProperty("next_backup", format(new Date(next)));
            backup.addProperty("duration", days);
            backup.addProperty("remainder", remainder(next - now));
        }
        reply.add("backup_info", backup);
        return reply;
    }

    public static final long DAY = 24L * 60 * 60 * 1000;

    /** -1 past, 1 within the next 7 days, 0 later. */
    static String statusUntil(long time, long now) {
        return time < now ? "-1" : time - now < 7 * DAY ? "1" : "0";
    }

    /** A span as "D_H_M", negative when past. */
    static String remainder(long millis) {
        long minutes = millis / 60000;
        return (minutes / 1440) + "_" + (minutes / 60 % 24) + "_" + (minutes % 60);
    }

    public static long parse(String date) {
        try {
            return utc(date.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(date).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(date);
        }
    }

    /** "yyyy-MM-dd HH:mm:ss" in UTC, as the app reads dates. */
    public static String format(Date date) {
        return utc("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /** A date format in UTC. */
    static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /** A data file of the stand-in beside this one (stubs/backend/): a JSON array of objects. */
    static List<JsonObject> data(String file) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(System.getProperty("basedir", "."), "stubs", "backend", file)), StandardCharsets.UTF_8);
        List<JsonObject> list = new ArrayList<>();
        JsonParser.parseString(text).getAsJsonArray().forEach(e -> list.add(e.getAsJsonObject()));
        return list;
    }
}
