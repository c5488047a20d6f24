package backend;

import com.google.gson.JsonObject;

/**
 * Part of the stand-in backend (see Backend): accounts (login, registration, verification, profile).
 */
class AccountRoutes {
    static void register(Backend b) {
        // Wrong credentials: 200 without "user".
        b.route("POST", "/api/user/auth", call -> {
            JsonObject reply = new JsonObject();
            for (JsonObject u : b.users) {
                if (u.get("email").getAsString().equalsIgnoreCase(call.value("email")) && u.get("password").getAsString().equals(call.value("password"))) {
                    reply = b.statusInfo(u.get("id").getAsInt());
                    reply.add("user", publicUser(u));
                }
            }
            return reply;
        });
        b.route("GET", "/api/user/{id}", call -> {
            JsonObject u = b.user(call.pathInt("id"));
            JsonObject reply = new JsonObject();
            com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            if (u != null) {
                list.add(publicUser(u));
                reply.add("user", publicUser(u));
            }
            reply.add("users", list);
            return reply;
        });
        b.route("GET", "/api/user/expiration_info/{id}", call -> {
            JsonObject reply = b.statusInfo(call.pathInt("id"));
            reply.addProperty("count", 1);
            return reply;
        });
    }

    /** The user as the app reads it: every field but the password and the issued code. */
    static JsonObject publicUser(JsonObject u) {
        JsonObject copy = u.deepCopy();
        copy.remove("password");
        copy.remove("verification");
        return copy;
    }
}
