// Part of the stand-in backend (see Backend): the company dashboard, computed from the company's uploaded
// vehicle-unit downloads (76 TREP data, … as the app uploads them; first-generation data structures of
// Annex 1B Appendix 7). Uploads of another shape (driver cards, second-generation units) are left out.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

class VehicleUnitRoutes {
    /** NationAlpha by NationNumeric 00-33 (Annex 1B). */
    private static final String[] NATIONS = ("-,A,AL,AND,ARM,AZ,B,BG,BIH,BY,CH,CY,CZ,D,DK,E,EST,F,FIN,FL,FR,UK,GE,GR,H,HR,I,IRL,IS,KZ,L,LT,LV,"
            + "M,MC,MD,MK,N,NL,P,PL,RO,RSM,RUS,S,SK,SLO,TM,TR,UA,V,YU").split(",");

    /** What one company's downloads hold: overview fields, odometer at midnight and speeds by day. */
    private static class Vu {
        String[] vehicle;
        final Map<String, Long> odometer = new TreeMap<>();
        final Map<String, JsonArray> speeds = new TreeMap<>();
    }

    static void register(Backend b) {
        b.route("GET", "/api/company/dashboard/{id}", call -> {
            int id = call.pathInt("id");
            Vu vu = new Vu();
            for (JsonObject backup : b.backups) {
                if (backup.get("user_id").getAsInt() != id) continue;
                try {
                    read(ByteBuffer.wrap(b.backupFiles.get(backup.get("id").getAsInt())), vu);
                } catch (RuntimeException e) {
                    // not a first-generation VU download
                }
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("status", vu.vehicle == null ? "0" : "1");
            BackupRoutes.nextDownload(b, id, reply);
            // Distance of a day: from its midnight odometer to that of the next day downloaded.
            JsonArray activities = new JsonArray();
            Long previous = null;
            for (long odometer : vu.odometer.values()) {
                if (previous != null) {
                    JsonObject a = new JsonObject();
                    a.addProperty("odometer_value", previous);
                    a.addProperty("distance", odometer - previous);
                    activities.add(a);
                }
                previous = odometer;
            }
            reply.add("activities", activities);
            JsonObject speedGroups = new JsonObject();
            vu.speeds.forEach(speedGroups::add);
            reply.add("speedGroups", speedGroups);
            JsonArray vehicle = new JsonArray();
            for (String v : vu.vehicle == null ? new String[]{"", "", "", ""} : vu.vehicle) vehicle.add(v);
            reply.add("vehicle_information", vehicle);
            return reply;
        });
    }

    /** Walks one upload: 76 TREP then that TREP's data, to the end; throws on anything else. */
    private static void read(ByteBuffer in, Vu vu) {
        while (in.hasRemaining()) {
            if (in.get() != 0x76) throw new IllegalArgumentException("not a VU download");
            int trep = in.get();
            if (trep == 1) {
                skip(in, 194 + 194 + 17); // certificates, VIN
                int nation = in.get() & 0xFF;
                String registration = text(in, 14);
                skip(in, 4 + 8 + 1 + 4 + 18); // current time, downloadable period, slots, downloading time, card
                String company = text(in, 36);
                skip(in, (in.get() & 0xFF) * 98); // company locks
                skip(in, (in.get() & 0xFF) * 31); // controls
                skip(in, 128);
                vu.vehicle = new String[]{nation < NATIONS.length ? NATIONS[nation] : "-", String.format("%02X", nation), registration, company};
            } else if (trep == 2) {
                String day = date(in.getInt());
                vu.odometer.put(day, (long) (in.getShort() & 0xFFFF) << 8 | in.get() & 0xFF);
                skip(in, (in.getShort() & 0xFFFF) * 129); // card insertions and withdrawals
                skip(in, (in.getShort() & 0xFFFF) * 2); // activity changes
                skip(in, (in.get() & 0xFF) * 28); // places
                skip(in, (in.getShort() & 0xFFFF) * 5); // specific conditions
                skip(in, 128);
            } else if (trep == 3) {
                skip(in, (in.get() & 0xFF) * 82); // faults
                skip(in, (in.get() & 0xFF) * 83); // events
                skip(in, 9); // overspeeding control
                skip(in, (in.get() & 0xFF) * 31); // overspeeding events
                skip(in, (in.get() & 0xFF) * 98); // time adjustments
                skip(in, 128);
            } else if (trep == 4) {
                for (int blocks = in.getShort() & 0xFFFF; blocks > 0; blocks--) {
                    String day = date(in.getInt());
                    JsonArray speeds = new JsonArray();
                    for (int s = 0; s < 60; s++) speeds.add(in.get() & 0xFF);
                    vu.speeds.computeIfAbsent(day, d -> new JsonArray()).add(speeds);
                }
                skip(in, 128);
            } else if (trep == 5) {
                skip(in, 116 + 20); // VU identification, paired sensor
                skip(in, (in.get() & 0xFF) * 167); // calibrations
                skip(in, 128);
            } else {
                throw new IllegalArgumentException("TREP " + trep);
            }
        }
    }

    private static void skip(ByteBuffer in, int n) {
        in.position(in.position() + n);
    }

    /** A code page byte then Latin text, trimmed. */
    private static String text(ByteBuffer in, int length) {
        byte[] b = new byte[length];
        in.get(b);
        return new String(b, 1, length - 1, StandardCharsets.ISO_8859_1).trim();
    }

    private static String date(int timeReal) {
        return Backend.utc("yyyy-MM-dd").format(new Date((timeReal & 0xFFFFFFFFL) * 1000));
    }
}
