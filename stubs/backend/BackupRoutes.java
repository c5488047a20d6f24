// Part of the stand-in backend (see Backend): the uploads of card and vehicle-unit data (backups), their
// list and download, and the driver dashboard read from the driver card files among them.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

class BackupRoutes {
    /** Activity codes of an ActivityChangeInfo (its two "aa" bits), as the dashboard names them. */
    static final String[] ACTIVITIES = {"break", "available", "work", "driving"};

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

        // One page of the viewer's backups, newest first; an admin sees everyone's, with the owner's name.
        b.route("GET", "/api/backups/{orientation}/{id}/{page}/{perPage}", call -> {
            boolean admin = LeftoverRoutes.isAdmin(b.user(call.pathInt("id")));
            JsonArray list = new JsonArray();
            JsonObject reply = BillingRoutes.page(call, BillingRoutes.newestFirst(b.backups, bk -> admin || bk.get("user_id").getAsInt() == call.pathInt("id")), bk -> {
                JsonObject row = bk.deepCopy();
                JsonObject owner = b.user(bk.get("user_id").getAsInt());
                if (admin && owner != null) {
                    row.add("first_name", owner.get("first_name"));
                    row.add("last_name", owner.get("last_name"));
                }
                list.add(row);
            });
            reply.getAsJsonObject("result").add("backups", list);
            return reply;
        });

        // The stored bytes of one backup of that user, named by the "filename" header.
        b.route("POST", "/api/backups/download/{user_id}/{backup_id}", call -> {
            for (JsonObject bk : b.backups) {
                if (bk.get("id").getAsInt() == call.pathInt("backup_id") && bk.get("user_id").getAsInt() == call.pathInt("user_id")) {
                    bk.addProperty("downloaded", "1");
                    call.replyHeaders.put("filename", bk.get("link").getAsString());
                    return b.backupFiles.get(bk.get("id").getAsInt());
                }
            }
            throw new IllegalArgumentException("no such backup");
        });

        // The backend mails a PDF of one day's activities; the stand-in only answers whether it has that day
        // (the request itself stays in b.requests).
        b.route("GET", "/api/backups/activities/pdf/{backupId}/{date}", call -> {
            JsonObject reply = new JsonObject();
            String status = "0";
            for (JsonObject bk : b.backups) {
                if (bk.get("id").getAsInt() == call.pathInt("backupId") && cardDays(b, bk.get("user_id").getAsInt()).containsKey(call.path.get("date"))) {
                    status = "1";
                }
            }
            reply.addProperty("status", status);
            return reply;
        });

        // The days of the driver's card uploads for one month ("init": the newest month), status "0" without any.
        b.route("GET", "/api/driver/dashboard/{id}/{month}", call -> {
            int userId = call.pathInt("id");
            TreeMap<String, JsonArray> days = cardDays(b, userId);
            TreeSet<String> months = new TreeSet<>();
            for (String date : days.keySet()) months.add(date.substring(0, 7));
            String month = call.path.get("month").equals("init") && !months.isEmpty() ? months.last() : call.path.get("month");
            JsonObject reply = new JsonObject();
            if (!months.contains(month)) {
                reply.addProperty("status", "0");
                return reply;
            }
            JsonArray dates = new JsonArray();
            JsonArray records = new JsonArray();
            for (Map.Entry<String, JsonArray> day : days.subMap(month + "-00", month + "-99").entrySet()) {
                dates.add(day.getKey());
                records.add(day.getValue());
            }
            JsonArray activity = new JsonArray();
            activity.add(new JsonArray());
            activity.add(dates);
            activity.add(records);
            JsonObject latest = new JsonObject();
            for (JsonObject bk : b.backups) {
                if (bk.get("user_id").getAsInt() == userId) latest.add("id", bk.get("id"));
            }
            JsonArray available = new JsonArray();
            months.forEach(available::add);
            reply.addProperty("status", "1");
            nextDownload(b, userId, reply);
            reply.add("latest_backup", latest);
            reply.add("activity", activity);
            reply.add("available_months", available);
            return reply;
        });
    }

    /** download_days_left and next_backup_date of the dashboards, from the user's backup_info; none without a backup. */
    static void nextDownload(Backend b, int userId, JsonObject reply) {
        JsonObject backupInfo = b.statusInfo(userId).getAsJsonObject("backup_info");
        if (!backupInfo.has("next_backup")) return;
        String next = backupInfo.get("next_backup").getAsString();
        reply.addProperty("download_days_left", Math.floorDiv(Backend.parse(next) - System.currentTimeMillis(), Backend.DAY));
        reply.addProperty("next_backup_date", next);
    }

    /**
     * The days held by the driver card files the user uploaded, by UTC date "yyyy-MM-dd": the day's
     * activities [{title, activity, time (end, "HH:mm"), duration}]. A later upload's day replaces
     * an earlier one's. Uploads that are no card file (FID(2) | type(1) | length(2) | data ...) hold no days.
     */
    static TreeMap<String, JsonArray> cardDays(Backend b, int userId) {
        TreeMap<String, JsonArray> days = new TreeMap<>();
        for (JsonObject bk : b.backups) {
            byte[] file = b.backupFiles.get(bk.get("id").getAsInt());
            if (bk.get("user_id").getAsInt() != userId || file == null) continue;
            for (int at = 0; at + 5 <= file.length; ) {
                int length = u16(file, at + 3);
                if (at + 5 + length > file.length) break;
                // Type 00 is the file's data (01 would be its signature).
                if (u16(file, at) == 0x0504 && file[at + 2] == 0) {
                    byte[] data = new byte[length];
                    System.arraycopy(file, at + 5, data, 0, length);
                    readDailyRecords(data, days);
                }
                at += 5 + length;
            }
        }
        return days;
    }

    /**
     * EF 0504 CardDriverActivity: the oldest and newest day record pointers (2 + 2), then a cyclic buffer of
     * CardActivityDailyRecords: previous record length (2), record length (2), date TimeReal (4), presence
     * counter (2), day distance (2), then ActivityChangeInfos (2 each: s c p aa and 11 bits of minutes since
     * midnight; aa 0 break/rest, 1 availability, 2 work, 3 driving). Read from the newest record back.
     */
    static void readDailyRecords(byte[] data, Map<String, JsonArray> days) {
        if (data.length < 16) return;
        int oldest = u16(data, 0);
        int size = data.length - 4;
        byte[] ring = new byte[size];
        System.arraycopy(data, 4, ring, 0, size);
        SimpleDateFormat dayFormat = Backend.utc("yyyy-MM-dd");
        int at = u16(data, 2);
        for (int guard = 0; guard < size / 12 && at < size; guard++) {
            int previousLength = u16ring(ring, at);
            int length = u16ring(ring, at + 2);
            if (length < 12 || length > size) return;
            long date = ((long) u16ring(ring, at + 4) << 16) | u16ring(ring, at + 6);
            String day = dayFormat.format(new Date(date * 1000));
            JsonArray records = new JsonArray();
            int changes = (length - 12) / 2;
            for (int i = 0; i < changes; i++) {
                int change = u16ring(ring, at + 12 + 2 * i);
                int start = change & 0x7FF;
                int end = i + 1 < changes ? u16ring(ring, at + 14 + 2 * i) & 0x7FF : 1440;
                if (end <= start || start >= 1440) continue;
                String name = ACTIVITIES[(change >> 11) & 3];
                JsonObject record = new JsonObject();
                record.addProperty("title", name);
                record.addProperty("activity", name);
                record.addProperty("time", hoursMinutes(Math.min(end, 1440)));
                record.addProperty("duration", hoursMinutes(Math.min(end, 1440) - start));
                records.add(record);
            }
            days.put(day, records);
            if (at == oldest || previousLength == 0) return;
            at = Math.floorMod(at - previousLength, size);
        }
    }

    static String hoursMinutes(int minutes) {
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    static int u16(byte[] bytes, int at) {
        return (bytes[at] & 0xFF) << 8 | bytes[at + 1] & 0xFF;
    }

    static int u16ring(byte[] ring, int at) {
        return (ring[at % ring.length] & 0xFF) << 8 | ring[(at + 1) % ring.length] & 0xFF;
    }
}
