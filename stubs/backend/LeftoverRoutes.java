// Part of the stand-in backend (see Backend): the administrator's dashboard and users list, the driver
// profile (edit, notifications), and the screens carried over from an earlier app: my vehicles with the
// vehicle catalogue, stations, projects (the data files vehicles.json, stations.json, projects.json beside
// it), and the images under /images/.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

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

class LeftoverRoutes {
    static void register(Backend b) {
        List<JsonObject> myVehicles = new ArrayList<>();
        Map<String, byte[]> images = new HashMap<>();

        // Users and companies counted from the store; the payments (cents) with their dates, oldest first.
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
            for (JsonObject p : paid) {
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
                for (String key : new String[]{"first_name", "last_name", "email", "mobile_main", "mobile_name_code"}) {
                    u.addProperty(key, call.value(key));
                }
                AccountRoutes.setMobile(u, call.value("mobile_prefix"), call.value("mobile_main"));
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
            for (JsonObject v : Backend.data("vehicles.json")) {
                if (make.isEmpty()) {
                    names.add(v.get("make").getAsString());
                } else if (model.isEmpty() && v.get("make").getAsString().equals(make)) {
                    names.add(v.get("model").getAsString());
                } else if (v.get("make").getAsString().equals(make) && v.get("model").getAsString().equals(model)) {
                    JsonObject version = new JsonObject();
                    version.add("id", v.get("id"));
                    version.add("model_version", v.get("model_version"));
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
                    row.add("vehicle", vehicle(mine.get("vehicle_id").getAsInt()));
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
            boolean known = call.value("vehicle_id").matches("\\d+") && vehicle(Integer.parseInt(call.value("vehicle_id"))) != null;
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
            List<JsonObject> rows = Backend.data("stations.json");
            rows.sort((x, y) -> Double.compare(distance(x, lat, lng), distance(y, lat, lng)));
            JsonArray list = new JsonArray();
            rows.forEach(list::add);
            JsonObject reply = new JsonObject();
            reply.addProperty("count", list.size());
            reply.add("stations", list);
            return reply;
        });

        // Projects, less the one named by "exclude".
        b.route("POST", "/api/project", call -> {
            JsonArray list = new JsonArray();
            for (JsonObject p : Backend.data("projects.json")) {
                if (!p.get("id").getAsString().equals(call.value("exclude"))) list.add(p);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("count", list.size());
            reply.add("projects", list);
            return reply;
        });
        // Avatars as uploaded; a project's white logo is a placeholder in its colour.
        b.route("GET", "/images/{folder}/{file}", call -> {
            String name = call.path.get("folder") + "/" + call.path.get("file");
            byte[] image = images.get(name);
            for (JsonObject p : Backend.data("projects.json")) {
                if (name.equals("projects/" + p.get("white_logo").getAsString())) image = placeholder(p.get("color").getAsString());
            }
            if (image == null) throw new IOException("no image " + name);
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
    static JsonObject vehicle(int id) throws IOException {
        for (JsonObject v : Backend.data("vehicles.json")) {
            if (v.get("id").getAsInt() == id) {
                v.remove("id");
                return v;
            }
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

    static double distance(JsonObject station, double lat, double lng) {
        return Math.hypot(station.get("lat").getAsDouble() - lat, station.get("lng").getAsDouble() - lng);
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
