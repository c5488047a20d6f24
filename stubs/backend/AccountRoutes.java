// Part of the stand-in backend (see Backend): accounts (login, registration, verification, profile). It
// sends no SMS: the code it issues is kept in the user row ("verification") and printed.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;

class AccountRoutes {
    private static final SecureRandom random = new SecureRandom();

    /** The country calling codes the registration and edit screens offer. */
    private static final String[][] MOBILE_CODES = {
            {"Greece", "+30"}, {"Cyprus", "+357"}, {"Bulgaria", "+359"}, {"Romania", "+40"},
            {"Italy", "+39"}, {"Germany", "+49"}, {"United Kingdom", "+44"}, {"Turkey", "+90"}};

    static void register(Backend b) {
        // Wrong credentials: 200 without "user".
        b.route("POST", "/api/user/auth", call -> {
            for (JsonObject u : b.users) {
                if (u.get("email").getAsString().equalsIgnoreCase(call.value("email")) && u.get("password").getAsString().equals(call.value("password"))) {
                    JsonObject reply = b.statusInfo(u.get("id").getAsInt());
                    reply.add("user", publicUser(u));
                    return reply;
                }
            }
            return new JsonObject();
        });
        // Refused ("0") when a field is missing or the email is taken; new users start unverified.
        b.route("POST", "/api/user/add", call -> {
            JsonObject reply = new JsonObject();
            String group = call.value("user_group");
            boolean taken = byEmail(b, call.value("email")) != null;
            if (taken || !group.matches("[01]") || call.value("first_name").isEmpty() || call.value("last_name").isEmpty()
                    || call.value("email").isEmpty() || call.value("password").isEmpty() || call.value("mobile_main").isEmpty()) {
                reply.addProperty("count", "0");
                return reply;
            }
            JsonObject u = new JsonObject();
            u.addProperty("id", b.newId());
            u.addProperty("user_group", Integer.parseInt(group));
            for (String key : new String[]{"first_name", "last_name", "email", "password", "mobile_main", "mobile_name_code"}) {
                u.addProperty(key, call.value(key));
            }
            setMobile(u, call.value("mobile_prefix"), call.value("mobile_main"));
            u.addProperty("mobile_verified", 0);
            u.addProperty("unique_identifier", call.value("company_name"));
            b.users.add(u);
            issueCode(u);
            reply.addProperty("count", "1");
            return reply;
        });
        b.route("POST", "/api/user/mobile_verification/resend", call -> {
            JsonObject u = userOf(b, call.value("user_id"));
            if (u != null) issueCode(u);
            JsonObject users = new JsonObject();
            users.addProperty("id", u == null ? "0" : u.get("id").getAsString());
            JsonObject reply = new JsonObject();
            reply.add("users", users);
            return reply;
        });
        // The issued code verifies the mobile once; any other code answers id "0".
        b.route("POST", "/api/user/mobile_verification/verify", call -> {
            JsonObject u = userOf(b, call.value("user_id"));
            boolean right = u != null && u.has("verification") && u.get("verification").getAsString().equals(call.value("verification"));
            if (right) {
                u.addProperty("mobile_verified", 1);
                u.remove("verification");
            }
            JsonObject users = new JsonObject();
            users.addProperty("id", right ? u.get("id").getAsString() : "0");
            users.addProperty("mobile_verified", right ? "1" : "0");
            users.addProperty("user_group", u == null ? "" : u.get("user_group").getAsString());
            JsonObject reply = new JsonObject();
            reply.add("users", users);
            return reply;
        });
        b.route("GET", "/api/user/{id}", call -> {
            JsonObject u = b.user(call.pathInt("id"));
            JsonObject reply = new JsonObject();
            JsonArray list = new JsonArray();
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
        b.route("GET", "/api/mobilecodes", call -> {
            JsonArray codes = new JsonArray();
            for (String[] code : MOBILE_CODES) {
                JsonObject row = new JsonObject();
                row.addProperty("country", code[0]);
                row.addProperty("telephonecode", code[1]);
                codes.add(row);
            }
            JsonObject reply = new JsonObject();
            reply.add("mobilecodes", codes);
            return reply;
        });
        // Refused (count "0") for an unknown user or an email another user holds. A company_name is kept
        // as the user's unique_identifier, as on add.
        b.route("POST", "/api/user/{id}/edit", call -> {
            JsonObject u = b.user(call.pathInt("id"));
            JsonObject other = byEmail(b, call.value("email"));
            JsonObject reply = new JsonObject();
            if (u == null || (other != null && other != u)) {
                reply.addProperty("count", "0");
                return reply;
            }
            for (String key : new String[]{"first_name", "last_name", "email", "mobile_main"}) {
                if (!call.value(key).isEmpty()) u.addProperty(key, call.value(key));
            }
            if (!call.value("mobile_prefix").isEmpty()) setMobile(u, call.value("mobile_prefix"), u.get("mobile_main").getAsString());
            if (!call.value("company_name").isEmpty()) u.addProperty("unique_identifier", call.value("company_name"));
            if (call.value("change_password").equals("1") && !call.value("new_password").isEmpty()) {
                u.addProperty("password", call.value("new_password"));
            }
            JsonObject row = new JsonObject();
            for (String key : new String[]{"email", "first_name", "last_name", "mobile_prefix", "mobile_main", "mobile", "unique_identifier"}) {
                row.add(key, u.get(key));
            }
            JsonArray users = new JsonArray();
            users.add(row);
            reply.addProperty("count", "1");
            reply.add("users", users);
            return reply;
        });
        // Deletes the user and what it holds, only with its password.
        b.route("POST", "/api/user/{id}/delete", call -> {
            JsonObject u = b.user(call.pathInt("id"));
            boolean right = u != null && u.get("password").getAsString().equals(call.value("password"));
            if (right) {
                int id = u.get("id").getAsInt();
                b.users.remove(u);
                b.backups.removeIf(row -> row.get("user_id").getAsInt() == id);
                b.subscriptions.removeIf(row -> row.get("user_id").getAsInt() == id);
                b.payments.removeIf(row -> row.has("user_id") && row.get("user_id").getAsInt() == id);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("count", right ? "1" : "0");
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

    private static JsonObject byEmail(Backend b, String email) {
        for (JsonObject u : b.users) {
            if (u.get("email").getAsString().equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    private static JsonObject userOf(Backend b, String id) {
        return id.matches("\\d+") ? b.user(Integer.parseInt(id)) : null;
    }

    /** The prefix as "+30" (the edit screen sends it without the plus) and the full number. */
    static void setMobile(JsonObject u, String prefix, String main) {
        if (!prefix.isEmpty() && !prefix.startsWith("+")) prefix = "+" + prefix;
        u.addProperty("mobile_prefix", prefix);
        u.addProperty("mobile", prefix + main);
    }

    /** A new 4-digit code in place of an SMS: kept in the user row and printed. */
    private static void issueCode(JsonObject u) {
        String code = String.format("%04d", random.nextInt(10000));
        u.addProperty("verification", code);
        System.out.println("Stand-in backend: verification code for " + u.get("mobile").getAsString() + " is " + code);
    }
}
