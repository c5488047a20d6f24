/*
 * Robolectric tests of the vehicle-unit path. Each test puts a VehicleUnit, or a lambda wrapping
 * one, behind the USB serial port with CommonUsbSerialPort.setPeer. It then either drives the
 * app's screens to a download and checks the bytes stored as a backup, or runs
 * DownloadTachoVehCableUSBCP210x alone through start and download and checks what its listener
 * receives. Static builders make fixed-size TREP payloads from seeded filler bytes, and upload
 * lays them out in the expected upload order, so most tests compare a download against upload of
 * the same inputs. The peer is static state, shared by every port until tearDown clears it.
 */
package gr.cytaza.tachograph.activities.tacho_read;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.hoho.android.usbserial.driver.CommonUsbSerialPort;
import com.hoho.android.usbserial.driver.SerialPeer;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import backend.Backend;
import devices.VehicleUnit;
import gr.cytaza.tachograph.Harness;
import gr.cytaza.tachograph.R;
import gr.cytaza.tachograph.activities.CompanyHome;
import gr.cytaza.tachograph.activities.tacho_read.ble.DownloadTachoVehCableUSBCP210x;
import gr.cytaza.tachograph.activities.tacho_read.cardreader.ReadTachoData;
import gr.cytaza.tachograph.activities.tacho_read.cardreader.SelectDeviceActivity;
import gr.cytaza.tachograph.activities.tacho_read.usb_cable_reader.DownloadTachoCableUSBCP210x;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** J21, J20, J10: vehicle-unit downloads over the USB cable (VU stand-in), and the company dashboard. */
@RunWith(RobolectricTestRunner.class)
public class VehicleUnitTest {
    /**
     * Day stamps for these tests: whole Backend.DAY periods elapsed, times 86400. The day before
     * is always TODAY - 86400, and the 92-day window used by upload runs from TODAY - 91 * 86400
     * to TODAY. The value is cast to int wherever it goes into a 4-byte field.
     */
    private static final long TODAY = System.currentTimeMillis() / Backend.DAY * 86400;
    private Harness h;
    private DownloadTachoVehCableUSBCP210x cable;
    /**
     * Each onStatusChange call adds the status name, a space and the message here. The
     * synchronized list keeps those adds and the test's contains polling from corrupting it if
     * they run on different threads.
     */
    private final List<String> statuses = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        h = new Harness();
        shadowOf(h.context.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        // This local UsbDevice named cable hides the field of the same name, which holds the
        // download object only after start builds it.
        UsbDevice cable = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(cable, "mName", "/dev/bus/usb/001/003");
        // The true marks permission as already granted for this device, the only USB device the
        // tests in this class register.
        shadowOf(h.context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(cable, true);
    }

    @After
    public void tearDown() {
        // The peer is static state of CommonUsbSerialPort, so it is cleared after every test;
        // otherwise the next test's port would still talk to this test's unit.
        CommonUsbSerialPort.setPeer(null);
        h.stop();
    }

    @Test
    public void companyDownloadsTheVehicleUnitOverTheCableAndUploadsIt() throws Exception {
        int id = h.subscribedUser(1, "company@example.com");
        Map<Long, byte[]> days = new HashMap<>();
        // Three days from two days back to today, with odometers 120010, 120210 and 120410. The
        // loop counts back from 2, so each key and its odometer use the same offset.
        for (int back = 2; back >= 0; back--) days.put(TODAY - back * 86400L, day(TODAY - back * 86400L, 120410 - back * 200));
        VehicleUnit vu = new VehicleUnit(gen1(4), days);
        vu.slow.add(3);
        CommonUsbSerialPort.setPeer(vu);
        h.start();
        h.menu(R.id.nav_read_vu);
        // The USB-cable tile on the company device-selection screen is tapped only after
        // isClickable holds.
        View tile = h.waitForScreen(SelectDeviceActivityCompany.class).getView().findViewById(R.id.select_device_usb_cable);
        h.waitUntil(tile::isClickable);

        tile.performClick();
        // The wait ends only when both a backup row exists and the latest dialog holds the status
        // image, because that image is tapped next.
        h.await(() -> !h.backend.backups.isEmpty() && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.read_status_image) != null, 60);

        assertEquals(id, h.backend.backups.get(0).get("user_id").getAsInt());
        // 89 of the 92 days asked for have no data (FA): they leave nothing in the upload.
        assertArrayEquals(upload(gen1(4), days), h.backend.backupFiles.get(h.backend.backups.get(0).get("id").getAsInt()));
        // Tapping the status image must lead back to CompanyHome.
        ShadowDialog.getLatestDialog().findViewById(R.id.read_status_image).performClick();
        h.waitForScreen(CompanyHome.class);
    }

    @Test
    public void companyHomeChartsTheUploadedVehicleUnitData() throws Exception {
        int id = h.subscribedUser(1, "company@example.com");
        Map<Long, byte[]> days = new HashMap<>();
        // Odometers at the start of three consecutive days: 120000, 120250 and 120410.
        days.put(TODAY - 2 * 86400L, day(TODAY - 2 * 86400L, 120000));
        days.put(TODAY - 86400L, day(TODAY - 86400L, 120250));
        days.put(TODAY, day(TODAY, 120410));
        // The upload is posted to the backend before start, so the home screen finds existing data
        // with two speed blocks.
        h.postBinary(id, upload(gen1(2), days));

        h.start();
        View home = h.waitForScreen(CompanyHome.class).getView();
        BarChart distances = home.findViewById(R.id.company_odometer_barchart);
        h.waitUntil(() -> distances.getData() != null);

        // Two bars from three days, in date order: 120250 - 120000 = 250 and 120410 - 120250 =
        // 160.
        List<BarEntry> bars = ((BarDataSet) distances.getData().getDataSetByIndex(0)).getValues();
        assertEquals(2, bars.size());
        assertEquals(250, bars.get(0).getY(), 0);
        assertEquals(160, bars.get(1).getY(), 0);
        // The nation, registration and company texts come from the bytes that overview() writes at
        // offsets 405 and 455.
        assertTrue(text(home, R.id.vehicle_info_nation).endsWith("GR (17)"));
        assertTrue(text(home, R.id.vehicle_info_id).endsWith("IKY1234"));
        assertTrue(text(home, R.id.vehicle_info_company_name).endsWith("Transports SA"));
        BarChart speeds = home.findViewById(R.id.company_speed_barchart);
        h.waitUntil(() -> speeds.getData() != null);
        List<BarEntry> speed = ((BarDataSet) speeds.getData().getDataSetByIndex(0)).getValues();
        // Two blocks of 60 speeds give 120 bars; the last one is 30 + 59 = 89, from speeds().
        assertEquals(120, speed.size());
        assertEquals(89, speed.get(119).getY(), 0);
    }

    @Test
    public void leavingTheCompanyHomeBeforeItsRepliesNeitherCrashesNorLeavesItsRequestThreads() throws Exception {
        h.subscribedUser(1, "company@example.com");
        h.start();
        h.waitForScreen(CompanyHome.class);
        h.leaveBeforeReplies(R.id.nav_company_home);
    }

    @Test
    public void driverDownloadsTheCardThroughTheVehicleUnitAndUploadsIt() throws Exception {
        int id = h.subscribedUser(0, "driver@example.com");
        ByteArrayOutputStream card = new ByteArrayOutputStream();
        // Six EFs, each written as its two-byte id, a zero byte, a two-byte big-endian length and
        // that many filler bytes. For example, {0x0504, 300} gives 05 04 00 01 2C followed by 300
        // bytes. The upload must be this image unchanged.
        for (int[] ef : new int[][]{{0x0002, 25}, {0x0005, 8}, {0x0501, 10}, {0xC100, 194}, {0x0520, 143}, {0x0504, 300}}) {
            card.writeBytes(new byte[]{(byte) (ef[0] >> 8), (byte) ef[0], 0, (byte) (ef[1] >> 8), (byte) ef[1]});
            card.writeBytes(fill(ef[1], ef[0]));
        }
        VehicleUnit vu = new VehicleUnit(Map.of(6, card.toByteArray()), Map.of());
        CommonUsbSerialPort.setPeer(vu);
        h.start();
        h.menu(R.id.nav_read_card);
        h.waitForScreen(SelectDeviceActivity.class).getView().findViewById(R.id.select_device_usb_cable).performClick();

        h.waitForScreen(ReadTachoData.class).getView().findViewById(R.id.tacho_read_button).performClick();
        h.await(() -> !h.backend.backups.isEmpty(), 60);

        assertEquals(id, h.backend.backups.get(0).get("user_id").getAsInt());
        assertArrayEquals(card.toByteArray(), h.backend.backupFiles.get(h.backend.backups.get(0).get("id").getAsInt()));
        // The read had its permission; the answer to a later request starts no second read of it.
        int frames = vu.heard.size();
        // The one device registered in setUp is fetched back, so the broadcast names the device
        // the read used.
        UsbDevice cable = h.context.getSystemService(UsbManager.class).getDeviceList().values().iterator().next();
        h.activity.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, cable).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        h.idle();
        // The frame count is the same as before the broadcast: the late permission answer sent
        // nothing to the unit.
        assertEquals(frames, vu.heard.size());
    }

    @Test
    public void aHandshakeReplyInTwoChunksIsNoError() throws Exception {
        byte[] card = fill(300, 6);
        VehicleUnit vu = new VehicleUnit(Map.of(6, card), Map.of());
        // The cable hands each handshake reply (8 bytes at most) over in two chunks.
        CommonUsbSerialPort.setPeer((frame, toApp) -> vu.onWrite(frame, reply -> {
            if (reply.length > 8) toApp.accept(reply);
            else for (byte[] part : new byte[][]{Arrays.copyOf(reply, 3), Arrays.copyOfRange(reply, 3, reply.length)}) toApp.accept(part);
        }));
        // Statuses are only collected, so the test can check afterwards that GENERALERROR never
        // appeared.
        List<DownloadTachoCableUSBCP210x.Status> reported = Collections.synchronizedList(new ArrayList<>());
        AtomicReference<byte[]> loaded = new AtomicReference<>();
        DownloadTachoCableUSBCP210x download = new DownloadTachoCableUSBCP210x(h.context);
        download.setCustomObjectListener(new DownloadTachoCableUSBCP210x.MyCustomObjectListener() {
            @Override
            public void onDataLoaded(ArrayList<Byte> data) {
                loaded.set(DownloadTachoCableUSBCP210x.toByteArray(data));
            }

            @Override
            public void onStatusChange(DownloadTachoCableUSBCP210x.Status status, String message) {
                reported.add(status);
            }
        });
        // This driver-card download class runs without any screen. onDataLoaded fills loaded,
        // which ends the wait.
        download.StartDownloadDriverCard();
        h.await(() -> loaded.get() != null, 30);

        assertArrayEquals(card, loaded.get());
        assertFalse(reported.contains(DownloadTachoCableUSBCP210x.Status.GENERALERROR));
    }

    @Test
    public void longMessagesAreReassembledAndEachPartAcknowledgedWithTheNextCounter() throws Exception {
        // 1010 speed blocks: 259 sub messages, so the counter runs past 00 FF.
        VehicleUnit vu = new VehicleUnit(gen1(1010), Map.of());

        byte[] got = download(vu);

        assertArrayEquals(upload(gen1(1010), Map.of()), got);
        List<Integer> acks = new ArrayList<>();
        // Collects the counters of frames whose byte 4 (the first after the four-byte header, as
        // in the refusal reply built below) is 0x83. Each counter is read big-endian from bytes 6
        // and 7.
        for (byte[] f : vu.heard) if (f[4] == (byte) 0x83) acks.add((f[6] & 0xFF) << 8 | f[7] & 0xFF);
        List<Integer> expected = new ArrayList<>();
        // Three long messages in order, each acknowledged from counter 2 up to parts + 1. Three
        // parts give 2..4, 259 parts give 2..260 (passing 0x00FF) and 2 parts give 2..3, for 264
        // acknowledgements in all.
        for (int n : new int[]{3, 259, 2}) for (int c = 2; c <= n + 1; c++) expected.add(c);
        assertEquals(expected, acks);
    }

    @Test
    public void aUnitWithoutTrep01IsReadAsSecondGeneration() throws Exception {
        // Yesterday's record is 300 bytes and today's is 40, both within the two days that start
        // asks for.
        Map<Long, byte[]> days = Map.of(TODAY - 86400L, fill(300, 22), TODAY, fill(40, 23));
        for (int g = 0x20; g <= 0x30; g += 0x10) { // version 1 (TREPs 21-25), version 2 (31-35)
            Map<Integer, byte[]> treps = new HashMap<>();
            // TREP g+2 is left out of the map because its data comes from the days, one upload per
            // day.
            for (int t = g + 1; t <= g + 5; t++) if (t != g + 2) treps.put(t, fill(100 + t, t));
            VehicleUnit vu = new VehicleUnit(treps, days);

            byte[] got = download(vu);

            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            for (int t = g + 1; t <= g + 5; t++) {
                // For g+2 the expected bytes are yesterday's record, then today's, each with its
                // own 76 prefix and the TREP number g+2 rather than 2. Every other TREP appears
                // once.
                for (byte[] data : t == g + 2 ? List.of(days.get(TODAY - 86400L), days.get(TODAY)) : List.of(treps.get(t))) {
                    expected.write(0x76);
                    expected.write(t);
                    expected.writeBytes(data);
                }
            }
            assertArrayEquals(expected.toByteArray(), got);
            // The fourth frame heard still asks for TREP 01. TREP g+1 is asked for only after
            // that: at index 7 for version 1, and at index 11 for version 2, four frames later.
            assertEquals(0x01, vu.heard.get(3)[5]);
            assertEquals(g + 1, vu.heard.get(g == 0x20 ? 7 : 11)[5]);
        }
    }

    @Test
    public void aTrepTheUnitDoesNotHaveIsSkipped() throws Exception {
        // This makes a mutable copy, since gen1 returns an immutable Map.of. TREP 04 is then
        // removed, so both the unit and the expected upload lack it.
        Map<Integer, byte[]> treps = new HashMap<>(gen1(4));
        treps.remove(4);

        assertArrayEquals(upload(treps, Map.of()), download(new VehicleUnit(treps, Map.of())));
    }

    @Test
    public void aRefusedUploadSkipsOnlyItsDayAndOnTheLastTrepEndsTheDownloadReleasingTheCable() throws Exception {
        Map<Integer, byte[]> treps = new HashMap<>();
        for (int t = 0x21; t <= 0x25; t++) if (t != 0x22) treps.put(t, fill(100 + t, t));
        VehicleUnit vu = new VehicleUnit(treps, Map.of(TODAY, fill(40, 23)));
        // Receivers registered before the download. Finding the same count at the end shows the
        // download unregistered everything it registered.
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        // An array so the lambda can count. It is incremented only for frames whose byte 4 is
        // 0x35, because && stops before the ++ on other frames.
        int[] uploads = {0};

        // Upload requests: 01, 21, 22 yesterday, 22 today, 23, 24, 25; yesterday's and 25's refused (7F 35 10).
        assertNotNull(download((f, toApp) -> {
            if (f[4] == 0x35 && (++uploads[0] == 3 || uploads[0] == 7)) {
                // The refusal sent in place of the unit's answer: four header bytes with length 3,
                // then 7F 35 10 and a last byte.
                toApp.accept(new byte[]{(byte) 0x80, (byte) 0xF0, (byte) 0xEE, 3, 0x7F, 0x35, 0x10, 0x25});
            } else {
                vu.onWrite(f, toApp);
            }
        }));
        // Today's TREP 22 was still requested after yesterday's was refused: some frame heard has
        // 0x36, then 0x22, then TODAY as a 4-byte int at offset 6.
        assertTrue(vu.heard.stream().anyMatch(f -> f[4] == 0x36 && f[5] == 0x22 && ByteBuffer.wrap(f, 6, 4).getInt() == TODAY));
        // The download's private serialPort field is read to check that the port closes once the
        // refusal on 25 ends the download.
        UsbSerialPort port = ReflectionHelpers.getField(cable, "serialPort");
        h.await(() -> !port.isOpen(), 10);
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void aCableLostMidwayIsReported() throws Exception {
        start((f, toApp) -> {}); // the unit stops answering
        // the cable is pulled: the next read of the port fails
        ((UsbSerialPort) ReflectionHelpers.getField(cable, "serialPort")).close();

        // This string is built in start's onStatusChange: the status name, a space and the
        // message.
        h.waitUntil(() -> statuses.contains("DEVICENOTFOUND connection_lost"));
    }

    /** The company class on its own, two days back: what it hands its listener. */
    private byte[] download(SerialPeer vu) {
        // Waits until onDataLoaded has stored the bytes, then returns them.
        AtomicReference<byte[]> loaded = start(vu);
        h.await(() -> loaded.get() != null, 30);
        return loaded.get();
    }

    /** Starts the company class (`cable`) on its own, two days back; its statuses go to `statuses`. */
    private AtomicReference<byte[]> start(SerialPeer vu) {
        // Sets the static peer first, then replaces the cable field with a new download, so tests
        // that read cable's port reach this run's object.
        CommonUsbSerialPort.setPeer(vu);
        AtomicReference<byte[]> loaded = new AtomicReference<>();
        cable = new DownloadTachoVehCableUSBCP210x(h.context);
        cable.setCustomObjectListener(new DownloadTachoVehCableUSBCP210x.MyCustomObjectListener() {
            @Override
            public void onDataLoaded(ArrayList<Byte> data) {
                loaded.set(DownloadTachoVehCableUSBCP210x.toByteArray(data));
            }

            @Override
            public void onStatusChange(DownloadTachoVehCableUSBCP210x.Status status, String message) {
                statuses.add(status + " " + message);
            }
        });
        // With SetDaysBack(1) the download asks for two days, yesterday and today, as the refusal
        // test's two 22 requests show.
        cable.SetDaysBack(1);
        cable.StartDownloadDriverCard();
        return loaded;
    }

    /** TREPs 01, 03-05 of a first-generation unit in a Greek truck, with this many minutes of detailed speed. */
    private static Map<Integer, byte[]> gen1(int speedBlocks) {
        // TREP 02 is absent because day records come separately, through the days map.
        return Map.of(1, overview(), 3, events(), 4, speeds(speedBlocks), 5, technical());
    }

    /** What the app uploads: 76 01 …, 76 02 and each day that has data, oldest first, 76 03 … 76 05 …. */
    private static byte[] upload(Map<Integer, byte[]> treps, Map<Long, byte[]> days) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int t = 1; t <= 5; t++) {
            // This loop runs only when t is 2, since its condition includes t == 2. It walks the
            // 92 days from TODAY - 91 * 86400 to TODAY, oldest first, so days outside that window
            // never appear in the expected upload.
            for (long d = TODAY - 91 * 86400L; t == 2 && d <= TODAY; d += 86400) {
                if (days.containsKey(d)) {
                    out.write(0x76);
                    out.write(2);
                    out.writeBytes(days.get(d));
                }
            }
            // Every other TREP is written once, prefixed with 76 and its number, and only if the
            // map holds it; a missing TREP leaves no bytes.
            if (t != 2 && treps.containsKey(t)) {
                out.write(0x76);
                out.write(t);
                out.writeBytes(treps.get(t));
            }
        }
        return out.toByteArray();
    }

    /** TREP 01: certificates, VIN, registration GR IKY1234, …, downloaded by Transports SA; no locks, no controls. */
    private static byte[] overview() {
        // 621 filler bytes, of which only the nation, registration and company fields are
        // overwritten.
        ByteBuffer o = ByteBuffer.wrap(fill(621, 1));
        // At offset 405: the byte 0x17, a byte 1 and the registration padded to 13 bytes, reaching
        // offset 420.
        o.position(405).put((byte) 0x17).put((byte) 1).put(latin("IKY1234", 13));
        // At offset 455: a byte 1, the name padded to 35 bytes and two zero bytes, ending at 493,
        // within the 621.
        o.position(455).put((byte) 1).put(latin("Transports SA", 35)).put((byte) 0).put((byte) 0);
        return o.array();
    }

    /** TREP 02: the day, the odometer at midnight, no cards, activities, places or conditions; signature. */
    private static byte[] day(long day, int odometer) {
        // 4 + 3 + 7 + 128 = 142 bytes: the day as an int, the odometer as three big-endian bytes
        // (its high byte, then a short), seven zero bytes and 128 signature bytes. For 120410 the
        // odometer bytes are 01 D6 5A.
        return ByteBuffer.allocate(142).putInt((int) day).put((byte) (odometer >> 16)).putShort((short) odometer)
                .put(new byte[7]).put(fill(128, 5)).array();
    }

    /** TREP 03: one fault, no events, overspeeding control, no overspeeding or time adjustments; signature. */
    private static byte[] events() {
        // 1 + 82 + 1 + 9 + 2 + 128 = 223 bytes, filled in order.
        return ByteBuffer.allocate(223).put((byte) 1).put(fill(82, 3)).put((byte) 0).put(fill(9, 4)).put(new byte[2]).put(fill(128, 6)).array();
    }

    /** TREP 04: blocks of a minute each, yesterday from 10:00, speeds 30 + i % 60; signature. */
    private static byte[] speeds(int blocks) {
        // A 2-byte block count, then 64 bytes per block (a 4-byte start and 60 speeds), then 128
        // signature bytes; 1010 blocks make 64770 bytes. The count is cast to short.
        ByteBuffer s = ByteBuffer.allocate(2 + blocks * 64 + 128).putShort((short) blocks);
        for (int b = 0; b < blocks; b++) {
            // Block b starts 36000 after yesterday's stamp, plus b * 60.
            s.putInt((int) (TODAY - 86400 + 36000 + b * 60));
            // Speeds 30 to 89, the same in every block.
            for (int i = 0; i < 60; i++) s.put((byte) (30 + i));
        }
        return s.put(fill(128, 7)).array();
    }

    /** TREP 05: VU identification, paired sensor, one calibration; signature. */
    private static byte[] technical() {
        // 136 + 1 + 167 + 128 = 432 bytes.
        return ByteBuffer.allocate(432).put(fill(136, 8)).put((byte) 1).put(fill(167, 9)).put(fill(128, 10)).array();
    }

    private static byte[] latin(String text, int length) {
        byte[] b = new byte[length];
        // Space-padded ISO-8859-1 text: 7 characters in 13 bytes leave 6 trailing spaces. Text
        // longer than length makes arraycopy throw.
        Arrays.fill(b, (byte) ' ');
        byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(t, 0, b, 0, t.length);
        return b;
    }

    private static byte[] fill(int length, int seed) {
        byte[] data = new byte[length];
        // Each byte is seed + 1 + 7i, wrapped to a byte, so different seeds give different bytes
        // at the same position; fill(3, 6) starts 7, 14, 21.
        for (int i = 0; i < length; i++) data[i] = (byte) (seed + 1 + i * 7);
        return data;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
