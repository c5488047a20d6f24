package backend;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Date;

/**
 * Part of the stand-in backend (see Backend): the uploads of card and vehicle-unit data (backups).
 */
class BackupRoutes {
    static void register(Backend b) {
        // Raw bytes with headers User-ID and Data-Size: stored as a backup of that user.
        b.route("POST", "/api/user/backups/post_binary", call -> {
            int userId = Integer.parseInt(call.header("User-ID"));
            JsonObject user = b.user(userId);
            int id = b.newId();
            String now = Backend.format(new Date());
            JsonObject backup = new JsonObject();
            backup.addProperty("id", id);
            backup.addProperty("user_id", userId);
            backup.addProperty("user_type", user == null ? "0" : user.get("user_group").getAsString());
            backup.addProperty("link", "backup_" + id + ".ddd");
            backup.addProperty("size", call.raw.length);
            backup.addProperty("downloaded", "0");
            backup.addProperty("duration", "0");
            backup.addProperty("created_at", now);
            backup.addProperty("updated_at", now);
            backup.add("deleted_at", JsonNull.INSTANCE);
            b.backups.add(backup);
            b.backupFiles.put(id, call.raw);
            JsonObject reply = new JsonObject();
            reply.addProperty("status", "1");
            reply.addProperty("id", id);
            reply.addProperty("size", call.raw.length);
            return reply;
        });
    }
}
