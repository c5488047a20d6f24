// Stand-in for a tachograph vehicle unit (VU) at the far end of the download cable: plugged into the
// USB-serial stand-in with CommonUsbSerialPort.setPeer, it answers the KWP2000 frames of the remote
// download (EU tachograph Annex 1B / 1C, Appendix 7): start communication, diagnostic session, request
// upload, transfer data per TREP (and per day for the activities), long messages split into counted
// sub messages that the app acknowledges, transfer exit, stop communication, and the negative replies
// 78 (pending, for the TREPs in `slow`), FA (no data for that day) and 12 (a TREP the unit does not
// have: a first-generation request to a second-generation unit). It holds no vehicle data of its own:
// a test or a run hands it a VU image (TREP -> payload, day -> activities payload).
package devices;

import com.hoho.android.usbserial.driver.SerialPeer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Answers each frame synchronously inside onWrite through toApp, after logging it to heard; a
 * frame with a wrong length, address or checksum gets no reply at all. A transfer request splits
 * its payload into parts, which later 83 acknowledgements read by counter, so they only work after
 * a transfer. A pending 78 reply is followed at once by the data, with no delay.
 */
public class VehicleUnit implements SerialPeer {
    /** Data bytes of one sub message: 255 less SID, TREP and the 2-byte counter. */
    private static final int PART = 251;

    private final Map<Integer, byte[]> treps;
    private final Map<Long, byte[]> days;
    /** TREPs first answered with "78 response pending". */
    public final Set<Integer> slow = new HashSet<>();
    /** Every frame the app wrote, in order. */
    public final List<byte[]> heard = Collections.synchronizedList(new ArrayList<>());
    private List<byte[]> parts = new ArrayList<>();

    /**
     * @param treps payload of each TREP the unit has (01-05 first generation, 21-25 / 31-35 second; 06 the
     *              inserted card)
     * @param days  activities payload (TREP 02/22/32) by day, in seconds since 1970 UTC at 00:00
     */
    public VehicleUnit(Map<Integer, byte[]> treps, Map<Long, byte[]> days) {
        this.treps = treps;
        this.days = days;
    }

    @Override
    public synchronized void onWrite(byte[] f, Consumer<byte[]> toApp) {
        heard.add(f);
        // 81: length in the format byte, no LEN byte; 80: LEN in byte 3.
        int at = (f[0] & 0x3F) != 0 ? 3 : 4;
        int len = at == 3 ? f[0] & 0x3F : f.length > 3 ? f[3] & 0xFF : -1;
        if (f.length != at + len + 1 || f[1] != (byte) 0xEE || f[2] != (byte) 0xF0 || f[f.length - 1] != sum(f, f.length - 1)) {
            return; // not a frame for this unit: no answer
        }
        int sid = f[at] & 0xFF;
        if (sid == 0x81) {
            toApp.accept(frame(0xC1, 0xEA, 0x8F));
        } else if (sid == 0x10) {
            toApp.accept(frame(0x50, f[at + 1]));
        } else if (sid == 0x35) {
            toApp.accept(frame(0x75, 0x00, 0xFF));
        } else if (sid == 0x37) {
            toApp.accept(frame(0x77));
        } else if (sid == 0x82) {
            toApp.accept(frame(0xC2));
        } else if (sid == 0x83) {
            // The acknowledgement names the next sub message wanted.
            int counter = (f[at + 2] & 0xFF) << 8 | f[at + 3] & 0xFF;
            if (f[at + 1] == 0x76 && counter >= 1 && counter <= parts.size()) {
                toApp.accept(parts.get(counter - 1));
            }
        } else if (sid == 0x36) {
            int trep = f[at + 1] & 0xFF;
            byte[] data = (trep & 0x0F) == 2 && len == 6
                    ? days.get(((f[at + 2] & 0xFFL) << 24) | (f[at + 3] & 0xFF) << 16 | (f[at + 4] & 0xFF) << 8 | f[at + 5] & 0xFF)
                    : treps.get(trep);
            if (data == null) {
                toApp.accept(frame(0x7F, 0x36, (trep & 0x0F) == 2 ? 0xFA : 0x12));
                return;
            }
            if (slow.contains(trep)) {
                toApp.accept(frame(0x7F, 0x36, 0x78));
            }
            parts = split(trep, data);
            toApp.accept(parts.get(0));
        } else {
            toApp.accept(frame(0x7F, sid, 0x11));
        }
    }

    /** One frame, or sub messages 1, 2, … (LEN FF while full; the last one shorter, empty if need be). */
    private static List<byte[]> split(int trep, byte[] data) {
        List<byte[]> out = new ArrayList<>();
        if (data.length + 2 < 255) {
            out.add(frame(0x76, trep, data));
            return out;
        }
        for (int i = 0, n = 1; i <= data.length; i += PART, n++) {
            byte[] chunk = Arrays.copyOfRange(data, i, Math.min(i + PART, data.length));
            out.add(frame(0x76, trep, n >> 8, n & 0xFF, chunk));
            if (chunk.length < PART) break;
        }
        return out;
    }

    /** 80 F0 EE LEN data CS; each argument is a byte (Integer, Byte) or a byte[]. */
    private static byte[] frame(Object... data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x80);
        out.write(0xF0);
        out.write(0xEE);
        out.write(0);
        for (Object d : data) {
            if (d instanceof byte[]) out.writeBytes((byte[]) d);
            else out.write(((Number) d).intValue());
        }
        out.write(0);
        byte[] f = out.toByteArray();
        f[3] = (byte) (f.length - 5);
        f[f.length - 1] = sum(f, f.length - 1);
        return f;
    }

    private static byte sum(byte[] f, int n) {
        int cs = 0;
        for (int i = 0; i < n; i++) cs += f[i];
        return (byte) cs;
    }
}
