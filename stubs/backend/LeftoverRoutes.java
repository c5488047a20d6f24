package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in backend (see Backend): the administrator's dashboard and users list, the
 * driver profile (edit, notifications), and the screens carried over from an earlier app: my vehicles
 * with the vehicle catalogue, stations, projects, and the images under /images/. The catalogue,
 * stations and projects are the small data below.
 */
class LeftoverRoutes {
    // Catalogue: id, make, model, model_version (null when the model has none), range, plug, ev_db_id.
    static final String CATALOGUE = "["
            + "[1,'Nissan','Leaf','40 kWh','270 km','Type 2 / CHAdeMO',1106],"
            + "[2,'Nissan','Leaf','e+ 62 kWh','385 km','Type 2 / CHAdeMO',1144],"
            + "[3,'Renault','Zoe','R135 52 kWh','395 km','Type 2 / CCS',1164],"
            + "[4,'Tesla','Model 3','Standard Range','415 km','Type 2 / CCS',1177],"
            + "[5,'Tesla','Model 3','Long Range','560 km','Type 2 / CCS',1178],"
            + "[6,'Hyundai','Kona Electric',null,'400 km','Type 2 / CCS',1108]]";
    // Stations: id, label, client name, lat, lng, address.
    static final String STATIONS = "["
            + "[1,'Aristotelous Square','City of Thessaloniki',40.632896,22.940685,'Aristotelous Sq. 1, Thessaloniki'],"
            + "[2,'Port of Piraeus','Piraeus Port Authority',37.942986,23.646983,'Akti Miaouli 10, Piraeus'],"
            + "[3,'Patras Centre','City of Patras',38.246639,21.734573,'Maizonos 100, Patras']]";
    // Projects: id, label, color (the logo and white logo are <label>.png and <label>_white.png).
    static final String PROJECTS = "["
            + "[1,'e-Vplus','rgba(0,173,227,1)',40.632896,22.940685],"
            + "[2,'Fleet North','rgba(46,125,50,1)',40.640063,22.944419],"
            + "[3,'Internal test','rgba(120,120,120,1)',37.983810,23.727539]]";

    static void register(Backend b) {
        List<JsonObject> myVehicles = new ArrayList<>();
        Map<String, byte[]> images = new HashMap<>();
        JsonArray catalogue = JsonParser.parseString(CATALOGUE).getAsJsonArray();
        for (JsonElement p : JsonParser.parseString(PROJECTS).getAsJsonArray()) {
            String name = p.getAsJsonArray().get(1).getAsString().replace(' ', '_').toLowerCase();
            images.put("projects/" + name + "_white.png", placeholder(p.getAsJsonArray().get(2).getAsString()));
        }

        // Users and companies counted from the store; the latest ten payments (cents) with their dates.
        b.route("GET", "/api/administrator/dashboard/{id}", call -> {
            JsonObject reply = new JsonObject();
            if (!isAdmin(b.user(call.pathInt("id")))) {
                reply.addProperty("error", "not an administrator");
                return reply;
            }
            reply.addProperty("users", countGroup(b, 0));
            reply.addProperty("companies", countGroup(b, 1));
            List<JsonObject> paid = new ArrayList<>(b.payments);
            paid.sort((x, y) -> x.get("created_at").getAsString().compareTo(y.get("created_at").getAsString()));
            JsonArray payments = new JsonArray();
            JsonArray dates = new JsonArray();
            for (JsonObject p : paid.subList(Math.max(0, paid.size() - 10), paid.size())) {
                payments.add(p.get("amount").getAsInt());
                dates.add(p.get("created_at").getAsString());
            }
            reply.add("payments", payments);
            reply.add("dates", dates);
            return reply;
        });
        // 0 drivers, 1 companies, 2 all; only an administrator sees the list.
        b.route("GET", "/api/users/{filter}", call -> {
            int filter = call.pathInt("filter");
            JsonArray list = new JsonArray();
            if (isAdmin(b.user(Integer.parseInt(call.value("viewer"))))) {
                for (JsonObject u : b.users) {
                    if (filter == 2 || u.get("user_group").getAsInt() == filter) {
                        JsonObject row = new JsonObject();
                        for (String key : new String[]{"id", "first_name", "last_name", "email", "mobile", "user_group"}) row.add(key, u.get(key));
                        list.add(row);
                    }
                }
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("count", list.size());
            reply.add("users", list);
            return reply;
        });

        // Profile edit: an empty password keeps the old one; an avatar (base64 JPEG) is kept under /images/.
        b.route("POST", "/api/driver/{id}/edit", call -> {
            JsonObject u = b.user(call.pathInt("id"));
            JsonObject reply = new JsonObject();
            JsonArray drivers = new JsonArray();
            if (u == null) {
                JsonObject none = new JsonObject();
                none.addProperty("id", "0");
                drivers.add(none);
            } else {
                for (String key : new String[]{"first_name", "last_name", "email", "mobile_main", "mobile_prefix", "mobile_name_code"}) {
                    u.addProperty(key, call.value(key));
                }
                u.addProperty("mobile", call.value("mobile_prefix") + call.value("mobile_main"));
                if (!call.value("password").isEmpty()) u.addProperty("password", call.value("password"));
                if (!call.value("avatar").isEmpty()) {
                    String name = "avatars/" + u.get("id").getAsString() + ".jpg";
                    images.put(name, Base64.getMimeDecoder().decode(call.value("avatar")));
                    u.addProperty("avatar", name);
                }
                drivers.add(driver(b, u));
            }
            reply.add("drivers", drivers);
            return reply;
        });
        b.route("POST", "/api/driver/{id}/edit/notifications", call -> {
            JsonObject u = b.user(call.pathInt("id"));
            JsonObject reply = new JsonObject();
            if (u != null && call.body.has("notifications")) {
                u.add("notifications", call.body.getAsJsonObject("notifications"));
                reply.addProperty("count", 1);
            } else {
                reply.addProperty("count", 0);
            }
            return reply;
        });

        // The vehicle catalogue, step by step: makes, then a make's models, then a model's versions.
        b.route("POST", "/api/vehicles", call -> {
            String make = call.value("make");
            String model = call.value("model");
            JsonObject reply = new JsonObject();
            JsonArray list = new JsonArray();
            TreeSet<String> names = new TreeSet<>();
            for (JsonElement e : catalogue) {
                JsonArray v = e.getAsJsonArray();
                if (make.isEmpty()) {
                    names.add(v.get(1).getAsString());
                } else if (model.isEmpty() && v.get(1).getAsString().equals(make)) {
                    names.add(v.get(2).getAsString());
                } else if (v.get(1).getAsString().equals(make) && v.get(2).getAsString().equals(model)) {
                    JsonObject version = new JsonObject();
                    version.add("id", v.get(0));
                    version.add("model_version", v.get(3));
                    list.add(version);
                }
            }
            names.forEach(list::add);
            reply.addProperty("count", list.size());
            reply.add(make.isEmpty() ? "makes" : model.isEmpty() ? "models" : "model_versions", list);
            return reply;
        });
        b.route("POST", "/api/my-vehicles", call -> {
            JsonArray list = new JsonArray();
            for (JsonObject mine : myVehicles) {
                if (mine.get("driver_id").getAsString().equals(call.value("driver_id"))) {
                    JsonObject row = new JsonObject();
                    row.add("id", mine.get("id"));
                    row.add("vehicle", vehicle(catalogue, mine.get("vehicle_id").getAsInt()));
                    list.add(row);
                }
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("count", list.size());
            reply.add("my_vehicles", list);
            return reply;
        });
        b.route("POST", "/api/my-vehicles/add", call -> {
            JsonObject reply = new JsonObject();
            boolean known = call.value("vehicle_id").matches("\\d+") && vehicle(catalogue, Integer.parseInt(call.value("vehicle_id"))) != null;
            if (known && call.value("driver_id").matches("\\d+") && b.user(Integer.parseInt(call.value("driver_id"))) != null) {
                JsonObject mine = new JsonObject();
                mine.addProperty("id", b.newId());
                mine.addProperty("driver_id", call.value("driver_id"));
                mine.addProperty("vehicle_id", Integer.parseInt(call.value("vehicle_id")));
                myVehicles.add(mine);
                reply.addProperty("count", 1);
            } else {
                reply.addProperty("count", 0);
            }
            return reply;
        });
        b.route("GET", "/api/my-vehicles/{id}/delete", call -> {
            JsonObject reply = new JsonObject();
            boolean removed = myVehicles.removeIf(mine -> mine.get("id").getAsString().equals(call.path.get("id")));
            reply.addProperty("count", removed ? "1" : "0");
            if (!removed) reply.addProperty("error", "This vehicle is not in your list.");
            return reply;
        });

        // Stations, the nearest to (lat, lng) first.
        b.route("POST", "/api/station", call -> {
            double lat = parseOr(call.value("lat")), lng = parseOr(call.value("lng"));
            List<JsonArray> rows = new ArrayList<>();
            JsonParser.parseString(STATIONS).getAsJsonArray().forEach(e -> rows.add(e.getAsJsonArray()));
            rows.sort((x, y) -> Double.compare(distance(x, lat, lng), distance(y, lat, lng)));
            JsonArray list = new JsonArray();
            for (JsonArray s : rows) {
                JsonObject station = new JsonObject();
                JsonObject client = new JsonObject();
                client.add("name", s.get(2));
                station.add("id", s.get(0));
                station.add("label", s.get(1));
                station.add("client", client);
                station.add("lat", s.get(3));
                station.add("lng", s.get(4));
                station.add("address", s.get(5));
                list.add(station);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("count", list.size());
            reply.add("stations", list);
            return reply;
        });

        // Projects, less the one named by "exclude".
        b.route("POST", "/api/project", call -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : JsonParser.parseString(PROJECTS).getAsJsonArray()) {
                JsonArray p = e.getAsJsonArray();
                if (p.get(0).getAsString().equals(call.value("exclude"))) continue;
                String name = p.get(1).getAsString().replace(' ', '_').toLowerCase();
                JsonObject project = new JsonObject();
                project.add("id", p.get(0));
                project.add("label", p.get(1));
                project.addProperty("logo", name + ".png");
                project.addProperty("white_logo", name + "_white.png");
                project.add("color", p.get(2));
                project.add("lat", p.get(3));
                project.add("lng", p.get(4));
                list.add(project);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("count", list.size());
            reply.add("projects", list);
            return reply;
        });
        b.route("GET", "/images/{folder}/{file}", call -> {
            byte[] image = images.get(call.path.get("folder") + "/" + call.path.get("file"));
            if (image == null) throw new IOException("no image " + call.path.get("file"));
            return image;
        });
    }

    static boolean isAdmin(JsonObject u) {
        return u != null && u.get("user_group").getAsInt() >= 2;
    }

    static int countGroup(Backend b, int group) {
        int n = 0;
        for (JsonObject u : b.users) {
            if (u.get("user_group").getAsInt() == group) n++;
        }
        return n;
    }

    /** The driver record the profile screens read. */
    static JsonObject driver(Backend b, JsonObject u) {
        JsonObject d = AccountRoutes.publicUser(u);
        d.addProperty("licence_verified", "0");
        if (!d.has("avatar")) d.addProperty("avatar", "avatar.png");
        d.addProperty("licence_images", "-");
        d.add("type", u.get("user_group"));
        d.addProperty("vip", "0");
        JsonObject sub = b.statusInfo(u.get("id").getAsInt()).getAsJsonObject("subscription_info");
        d.addProperty("subscription_expiry", sub.has("end") ? sub.get("end").getAsString() : "");
        if (!d.has("notifications")) {
            JsonObject notifications = new JsonObject();
            for (String key : new String[]{"charging_progress", "new_chargers", "news"}) notifications.addProperty(key, "1");
            d.add("notifications", notifications);
        }
        d.addProperty("balance", 0);
        return d;
    }

    /** The catalogue vehicle with this id as my-vehicles shows it, or null. */
    static JsonObject vehicle(JsonArray catalogue, int id) {
        for (JsonElement e : catalogue) {
            JsonArray v = e.getAsJsonArray();
            if (v.get(0).getAsInt() != id) continue;
            JsonObject vehicle = new JsonObject();
            vehicle.add("make", v.get(1));
            vehicle.add("model", v.get(2));
            vehicle.add("model_version", v.get(3));
            vehicle.add("range", v.get(4));
            vehicle.add("plug", v.get(5));
            vehicle.addProperty("image", "-");
            vehicle.add("ev_db_id", v.get(6));
            return vehicle;
        }
        return null;
    }

    static double parseOr(String number) {
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double distance(JsonArray station, double lat, double lng) {
        return Math.hypot(station.get(3).getAsDouble() - lat, station.get(4).getAsDouble() - lng);
    }

    /** A small solid placeholder logo in the project's colour, as PNG bytes. */
    static byte[] placeholder(String rgba) {
        String[] c = rgba.replaceAll("[^0-9,.]", "").split(",");
        int rgb = Integer.parseInt(c[0]) << 16 | Integer.parseInt(c[1]) << 8 | Integer.parseInt(c[2]);
        BufferedImage image = new BufferedImage(48, 24, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 24; y++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
