/*
 * Robolectric tests of reading a driver card with the USB card reader. A test loads a card image
 * into Reader with setCard, plugs a reader device into the shadowed UsbManager, walks the menus to
 * ReadTachoData and taps read. It then checks the status text, the uploaded image (parsed back
 * with Reader.readImage), the permission receivers and the driver dashboard. One test calls
 * DownloadDriverCardUSB directly, swapping its static mReader for a Reader that records or fails
 * READ BINARY commands. card() builds an image whose EF sizes and activity records agree with its
 * EF 0501.
 */
package gr.cytaza.tachograph.activities.tacho_read.cardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.acs.smartcard.Reader;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;

import backend.Backend;
import gr.cytaza.tachograph.Harness;
import gr.cytaza.tachograph.R;
import gr.cytaza.tachograph.activities.HomeActivityDriver;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** J9: a driver reads the driver card with the USB card reader and uploads it. */
@RunWith(RobolectricTestRunner.class)
public class ReadDriverCardTest {
    private Harness h;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
        shadowOf(h.context.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
    }

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void readsTheCardAndUploadsIt() throws Exception {
        int userId = driver(true);
        Map<Integer, byte[]> card = card();
        // The card is loaded and the reader plugged before the screen opens, so the first tap
        // finds both.
        Reader.setCard(card);
        plugReader();
        View screen = readScreen();
        // The card is read off the main thread: the read's "downloaded" comes from another thread.
        Thread[] readBy = new Thread[1];
        ((Observable) ReflectionHelpers.getField(h.screen(), "statusObservable")).addObserver((o, key) -> {
            // Only the first "downloaded" is kept, together with the thread that delivered it.
            if (key.equals("downloaded") && readBy[0] == null) readBy[0] = Thread.currentThread();
        });

        tap(screen, R.id.tacho_read_button);
        // Nor does the upload's reply hold the main thread for seconds.
        long[] last = {System.nanoTime()}, longest = {0};
        // Each evaluation stores the longest gap, in nanoseconds, since the previous evaluation;
        // the first gap is measured from just after the tap.
        h.await(() -> {
            longest[0] = Math.max(longest[0], System.nanoTime() - last[0]);
            last[0] = System.nanoTime();
            return text(screen).equals(h.context.getString(R.string.tacho_status_data_saved));
        }, 15);

        assertNotSame(Looper.getMainLooper().getThread(), readBy[0]);
        assertTrue(longest[0] < 2_000_000_000L);
        assertEquals(1, h.backend.backups.size());
        assertEquals(userId, h.backend.backups.get(0).get("user_id").getAsInt());
        byte[] upload = h.backend.backupFiles.get(h.backend.backups.get(0).get("id").getAsInt());
        // The upload is parsed back into a map from EF id to bytes, so the comparison runs per EF
        // and a failure names the EF in hex.
        Map<Integer, byte[]> uploaded = Reader.readImage(upload);
        assertEquals(card.keySet(), uploaded.keySet());
        for (int fid : card.keySet()) assertArrayEquals("EF " + Integer.toHexString(fid), card.get(fid), uploaded.get(fid));

        // The dashboard then shows the card's days: driving 08:00-12:00 on each.
        View home = h.waitForScreen(HomeActivityDriver.class).getView();
        // In card(), driving runs from the change at minute 8 * 60 to the next at 12 * 60: 720 -
        // 480 = 240 minutes.
        h.waitUntil(() -> ((PieChart) home.findViewById(R.id.driver_day_pie)).getData() != null);
        float driving = -1;
        for (PieEntry e : ((PieChart) home.findViewById(R.id.driver_day_pie)).getData().getDataSetByIndex(0).getValues()) {
            if (e.getLabel().equals("driving")) driving = e.getY();
        }
        assertEquals(240, driving, 0);
    }

    @Test
    public void tellsWhenNoReaderOrNoCardIsThere() throws Exception {
        driver(true);
        // No card and no reader yet: the first tap must end in device not found.
        Reader.setCard(null);
        View screen = readScreen();
        String notFound = h.context.getString(R.string.tacho_status_device_not_found);

        tap(screen, R.id.tacho_read_button);
        h.await(() -> text(screen).equals(notFound), 15);

        plugReader();
        tap(screen, R.id.tacho_read_button);
        // With the reader present but no card, the status already reads downloading right after
        // the tap. It turns to not found only when the read fails.
        assertEquals(h.context.getString(R.string.tacho_status_downloading), text(screen));
        h.await(() -> text(screen).equals(notFound), 15);

        // A card without the tachograph application is no driver card.
        Reader.setCard(Map.of(0x0002, fill(25, 2), 0x0005, fill(8, 5)));
        tap(screen, R.id.tacho_read_button);
        // A card holding only EF 0002 and 0005 is waited on until the status leaves downloading.
        // The status must then be not found, with the button enabled again and no backup.
        h.waitUntil(() -> !text(screen).equals(h.context.getString(R.string.tacho_status_downloading)));
        assertEquals(notFound, text(screen));
        assertTrue(screen.findViewById(R.id.tacho_read_button).isEnabled());
        assertTrue(h.backend.backups.isEmpty());
    }

    @Test
    public void onlyTheReadThatAskedForPermissionWaitsForTheAnswer() throws Exception {
        driver(true);
        Reader.setCard(card());
        View screen = readScreen();
        tap(screen, R.id.tacho_read_button);
        // This first read, with nothing plugged in, ends without asking for permission, so it
        // leaves no receiver; the count below is 1, not 2.
        h.await(() -> text(screen).equals(h.context.getString(R.string.tacho_status_device_not_found)), 15);
        UsbManager usb = h.context.getSystemService(UsbManager.class);
        UsbDevice device = plugReader();
        // The reader is plugged and its permission revoked, so the next read has to ask for it.
        shadowOf(usb).revokePermission(device, h.context.getPackageName());

        tap(screen, R.id.tacho_read_button);
        assertEquals(1, permissionReceivers());
        // The user grants it; the system answers as it does.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        h.context.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        h.waitUntil(() -> !h.backend.backups.isEmpty());
        // Once the read finishes, its permission receiver is gone.
        assertEquals(0, permissionReceivers());
        assertEquals(card().keySet(), Reader.readImage(h.backend.backupFiles.values().iterator().next()).keySet());
    }

    @Test
    public void theReaderStaysClosedWithoutASubscription() throws Exception {
        driver(false);
        h.start();
        h.menu(R.id.nav_read_card);
        View tile = h.waitForScreen(SelectDeviceActivity.class).getView().findViewById(R.id.select_device_card_reader);

        // performClick returns false when no click listener is set, so without a subscription the
        // tile has none; it is also dimmed to alpha 0.2.
        assertFalse(tile.performClick());
        h.idle();
        assertTrue(h.screen() instanceof SelectDeviceActivity);
        assertEquals(0.2f, tile.getAlpha(), 0.001f);
    }

    @Test
    public void readBinaryReadsALargeFileIn250ByteChunks() throws Exception {
        // 1004 bytes: four full 250-byte chunks and one of 4.
        byte[] file = fill(1004, 9);
        Reader.setCard(Map.of(0x0504, file));
        UsbDevice device = plugReader();
        List<byte[]> reads = new ArrayList<>();
        boolean[] failSecondChunk = {false};
        DownloadDriverCardUSB download = new DownloadDriverCardUSB(h.context);
        // This Reader subclass replaces the static mReader and records each READ BINARY command
        // (instruction byte B0). Once failSecondChunk is set, it answers a read whose P2 is 0xFA
        // with a two-byte reply starting 6F instead of data. Among the offsets used, only 250 has
        // that low byte.
        DownloadDriverCardUSB.mReader = new Reader(h.context.getSystemService(UsbManager.class)) {
            @Override
            public synchronized int transmit(int slot, byte[] send, int sendLength, byte[] recv, int recvLength) {
                if (send[1] == (byte) 0xB0) reads.add(Arrays.copyOf(send, sendLength));
                if (failSecondChunk[0] && send[1] == (byte) 0xB0 && send[3] == (byte) 0xFA) {
                    recv[0] = 0x6F;
                    return 2;
                }
                return super.transmit(slot, send, sendLength, recv, recvLength);
            }
        };
        // The reader is opened, powered, set to T=0 or T=1 and the DF selected by hand, because
        // getFidData is called here without the screen's read.
        DownloadDriverCardUSB.mReader.open(device);
        DownloadDriverCardUSB.mReader.power(0, Reader.CARD_WARM_RESET);
        DownloadDriverCardUSB.mReader.setProtocol(0, Reader.PROTOCOL_T0 | Reader.PROTOCOL_T1);
        assertTrue(download.IsCardInserted(0));
        byte[] selectDf = {0x00, (byte) 0xA4, 0x04, 0x0C, 0x06, (byte) 0xFF, 0x54, 0x41, 0x43, 0x48, 0x4F};
        DownloadDriverCardUSB.mReader.transmit(0, selectDf, selectDf.length, new byte[2], 2);

        byte[] got = download.getFidData(download.EF_DriverActivityData, 1004);

        // The result starts with id 05 04, a zero byte and the length 0x03EC = 1004, followed by
        // the file.
        assertArrayEquals(new byte[]{0x05, 0x04, 0x00, 0x03, (byte) 0xEC}, Arrays.copyOf(got, 5));
        assertArrayEquals(file, Arrays.copyOfRange(got, 5, got.length));
        // Offsets 0, 250 (0x00FA), 500 (0x01F4), 750 (0x02EE) and 1000 (0x03E8) go in P1 P2. Each
        // read asks for 250 bytes, except the last, which asks for the 4 that remain.
        int[][] expected = {{0x00, 0x00, 250}, {0x00, 0xFA, 250}, {0x01, 0xF4, 250}, {0x02, 0xEE, 250}, {0x03, 0xE8, 4}};
        assertEquals(expected.length, reads.size());
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(new byte[]{0x00, (byte) 0xB0, (byte) expected[i][0], (byte) expected[i][1], (byte) expected[i][2]}, reads.get(i));
        }

        // A middle chunk that the card fails to give fails the file.
        failSecondChunk[0] = true;
        download.setCustomObjectListener(new DownloadDriverCardUSB.MyCustomObjectListener() {
            public void onDataLoaded(ArrayList<Byte> data) {}
            public void onStatusChange(DownloadDriverCardUSB.Status status, String message) {}
        });
        // The same 1004-byte read now meets the failing chunk at offset 250 and must throw rather
        // than return a shortened file.
        assertThrows(Exception.class, () -> download.getFidData(download.EF_DriverActivityData, 1004));
    }

    /** A driver logged in; with a subscription running for a year, or none. */
    private int driver(boolean subscribed) throws Exception {
        if (subscribed) return h.subscribedUser(0, "driver@example.com");
        int id = h.addUser(0, "driver@example.com", "secret1", true).get("id").getAsInt();
        h.storeSession("driver@example.com", "secret1");
        return id;
    }

    /** From the driver menu to the card-reader tile: the reading screen's view. */
    private View readScreen() {
        h.start();
        h.menu(R.id.nav_read_card);
        tap(h.waitForScreen(SelectDeviceActivity.class).getView(), R.id.select_device_card_reader);
        return h.waitForScreen(ReadTachoData.class).getView();
    }

    /** Receivers waiting for the answer to a reader's permission request. */
    private long permissionReceivers() {
        // Counts registered receivers whose filter has the USB_PERMISSION action.
        return shadowOf((Application) h.context).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction("com.android.example.USB_PERMISSION")).count();
    }

    private UsbDevice plugReader() {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        // This name differs from the cable device's name. The maker and product names are set too,
        // and the true grants permission at once.
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mManufacturerName", "ACS");
        ReflectionHelpers.setField(device, "mProductName", "CCID USB Reader");
        shadowOf(h.context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    private static void tap(View root, int id) {
        // Fails the test when the view has no click listener, since performClick then returns
        // false.
        assertTrue(root.findViewById(id).performClick());
    }

    private static String text(View screen) {
        return ((TextView) screen.findViewById(R.id.read_tacho_result)).getText().toString();
    }

    /** A first-generation driver card: 12 events and 24 faults per type, 84 vehicles, three days of activity. */
    private static Map<Integer, byte[]> card() {
        // range is the size of the activity area in EF 0504 after its two 2-byte pointers. It also
        // goes into EF 0501 as the two bytes 04 B0.
        int range = 1200;
        Map<Integer, byte[]> files = new HashMap<>();
        // The sizes of EF 0502, 0503 and 0505 follow the counts in EF 0501: 12 * 6 * 24 = 1728, 24
        // * 2 * 24 = 1152 and 2 + 84 * 31 = 2606.
        int[][] sizes = {{0x0002, 25}, {0x0005, 8}, {0xC100, 194}, {0xC108, 194}, {0x0520, 143}, {0x050E, 4},
                {0x0521, 53}, {0x0502, 12 * 6 * 24}, {0x0503, 24 * 2 * 24}, {0x0505, 2 + 84 * 31}, {0x0507, 19},
                {0x0508, 46}, {0x0522, 280}};
        for (int[] s : sizes) files.put(s[0], fill(s[1], s[0]));
        files.put(0x0501, new byte[]{0x01, 0x00, 0x01, 12, 24, (byte) (range >> 8), (byte) range, 0x00, 84, 112});
        // EF 0504: oldest and newest record pointers, then daily records of 12 bytes and five changes each.
        ByteBuffer activity = ByteBuffer.allocate(range + 4).putInt(0);
        // Rounds down to whole Backend.DAY periods, then turns milliseconds into seconds; the
        // records' day stamps are this value minus 1 to 3 times 86400.
        long today = System.currentTimeMillis() / Backend.DAY * Backend.DAY / 1000;
        int[][] changes = {{0, 0}, {3, 8 * 60}, {0, 12 * 60}, {2, 12 * 60 + 45}, {0, 17 * 60}};
        for (int day = 3; day >= 1; day--) {
            // Each record holds the previous length (0 for the first, 22 otherwise), its own
            // length 22, the day stamp, a counter 1 to 3 and 250, then five 2-byte changes: 12 +
            // 10 = 22 bytes. The records therefore start at 0, 22 and 44 within the area.
            activity.putShort((short) (day == 3 ? 0 : 22)).putShort((short) 22).putInt((int) (today - day * 86400L))
                    .putShort((short) (4 - day)).putShort((short) 250);
            // The activity goes from bit 11 up and the minutes below it: {3, 480} becomes 3 << 11
            // | 480 = 6624.
            for (int[] c : changes) activity.putShort((short) (c[0] << 11 | c[1]));
        }
        // The second pointer, at byte 2, is set to 44, where the third and newest record starts;
        // the first pointer stays 0.
        activity.putShort(2, (short) 44);
        files.put(0x0504, activity.array());
        return files;
    }

    private static byte[] fill(int length, int seed) {
        byte[] data = new byte[length];
        // Each byte is seed + 7i, wrapped to a byte; fill(25, 2) starts 2, 9, 16.
        for (int i = 0; i < length; i++) data[i] = (byte) (seed + i * 7);
        return data;
    }
}
