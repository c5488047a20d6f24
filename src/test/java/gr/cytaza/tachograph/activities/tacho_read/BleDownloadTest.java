/*
 * Runs vehicle-unit and driver-card downloads over a simulated Bluetooth LE serial adapter using
 * Robolectric shadows. setUp enables an adapter and names the remote device; offer() puts a
 * VehicleUnit behind that device's GATT by wrapping the app's callback, and tap() and scanFinds()
 * start the scan and hand the device to the app's LE scan callback. The app's writes reach the
 * VehicleUnit and its answers come back as notification chunks. The tests then wait for the
 * Harness backend to hold an upload and compare its bytes, or move the clock on to reach the
 * not-found and connection-lost dialogs.
 */
package gr.cytaza.tachograph.activities.tacho_read;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.fragment.app.Fragment;


import backend.Backend;
import devices.VehicleUnit;
import gr.cytaza.tachograph.Harness;
import gr.cytaza.tachograph.R;
import gr.cytaza.tachograph.activities.HomeActivityDriver;
import gr.cytaza.tachograph.activities.tacho_read.cardreader.SelectDeviceActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;

/** J22, J11: vehicle-unit downloads over the Bluetooth LE serial adapter (VU stand-in behind a GATT peripheral). */
@RunWith(RobolectricTestRunner.class)
public class BleDownloadTest {
    /**
     * Whole Backend.DAY spans since the epoch times 86400, so TODAY and TODAY - 86400 are two
     * consecutive day keys for the VehicleUnit's daily records.
     */
    private static final long TODAY = System.currentTimeMillis() / Backend.DAY * 86400;
    private Harness h;
    private BluetoothAdapter adapter;
    private BluetoothDevice adapterAtTheVu;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
        // The read screens run against a battery capacity of 80 and a device that reports the
        // Bluetooth feature.
        shadowOf(h.context.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        shadowOf(h.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The device that scanFinds reports and offer serves; noAdapterInRangeShowsDeviceNotFound
        // reports a differently named one instead.
        adapterAtTheVu = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapterAtTheVu).setName("BrainTacho");
    }

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void companyDownloadsTheVehicleUnitOverBleAndUploadsIt() throws Exception {
        int id = h.subscribedUser(1, "company@example.com");
        byte[] yesterday = fill(142, 2), today = fill(142, 3);
        // TREPs 1, 3, 4 and 5 with distinct contents; TREP 2 comes from the two daily records.
        Map<Integer, byte[]> treps = Map.of(1, fill(300, 1), 3, fill(120, 4), 4, fill(600, 5), 5, fill(200, 6));
        offer(new VehicleUnit(treps, Map.of(TODAY - 86400, yesterday, TODAY, today)));
        h.start();
        h.menu(R.id.nav_read_vu);
        scanFinds(h.waitForScreen(SelectDeviceActivityCompany.class));

        // Waits for both the upload and the status image in the latest dialog.
        h.await(() -> !h.backend.backups.isEmpty() && shown(R.id.read_status_image), 120);

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The expected file: TREP 1, TREP 2 once per day with the older day first, then TREPs 3, 4
        // and 5, each headed by 0x76 and its TREP number.
        for (Object part : new Object[]{1, treps.get(1), 2, yesterday, 2, today, 3, treps.get(3), 4, treps.get(4), 5, treps.get(5)}) {
            if (part instanceof Integer) expected.writeBytes(new byte[]{0x76, (byte) (int) part});
            else expected.writeBytes((byte[]) part);
        }
        assertEquals(id, h.backend.backups.get(0).get("user_id").getAsInt());
        // The stored backup must equal that concatenation byte for byte and belong to the
        // signed-in company.
        assertArrayEquals(expected.toByteArray(), h.backend.backupFiles.get(h.backend.backups.get(0).get("id").getAsInt()));
    }

    @Test
    public void aTrepTheUnitDoesNotHaveIsLeftOut() throws Exception {
        h.subscribedUser(1, "company@example.com");
        byte[] today = fill(142, 3);
        Map<Integer, byte[]> treps = Map.of(1, fill(30, 1), 4, fill(60, 5), 5, fill(20, 6));
        offer(new VehicleUnit(treps, Map.of(TODAY, today)));
        h.start();
        h.menu(R.id.nav_read_vu);
        scanFinds(h.waitForScreen(SelectDeviceActivityCompany.class));

        // The unit answers TREP 03 with 7F 36 12 (not supported).
        h.await(() -> !h.backend.backups.isEmpty(), 120);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The same layout with no TREP 3 part and a single day.
        for (Object part : new Object[]{1, treps.get(1), 2, today, 4, treps.get(4), 5, treps.get(5)}) {
            if (part instanceof Integer) expected.writeBytes(new byte[]{0x76, (byte) (int) part});
            else expected.writeBytes((byte[]) part);
        }
        assertArrayEquals(expected.toByteArray(), h.backend.backupFiles.get(h.backend.backups.get(0).get("id").getAsInt()));
    }

    @Test
    public void driverReadsTheCardThroughTheVehicleUnitOverBleAndUploadsIt() throws Exception {
        int id = h.subscribedUser(0, "driver@example.com");
        byte[] card = fill(400, 7);
        // The card is served as TREP 6, with no daily records.
        offer(new VehicleUnit(Map.of(6, card), Map.of()));
        h.start();
        h.menu(R.id.nav_read_card);
        SelectDeviceActivity screen = h.waitForScreen(SelectDeviceActivity.class);
        // The driver taps half a minute after the screen opened; the local copy can't be written.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        File reply = new File(h.context.getExternalFilesDir(null), "OutputJSON.json");
        // A directory now holds the name test.ddd.
        assertTrue(new File(h.context.getExternalFilesDir(null), "test.ddd").mkdirs());
        scanFinds(screen);

        // The upload's reply doesn't hold the main thread for seconds.
        long[] last = {System.nanoTime()}, longest = {0};
        h.await(() -> {
            longest[0] = Math.max(longest[0], System.nanoTime() - last[0]);
            last[0] = System.nanoTime();
            return reply.exists();
        }, 30);

        // No gap between polls reached 2 s, so the main thread was never held that long.
        assertTrue(longest[0] < 2_000_000_000L);
        assertEquals(id, h.backend.backups.get(0).get("user_id").getAsInt());
        assertArrayEquals(card, h.backend.backupFiles.get(h.backend.backups.get(0).get("id").getAsInt()));
        // The dashboard follows, and no timeout takes the driver back to the selection.
        h.waitForScreen(HomeActivityDriver.class);
        // Five more seconds pass and the dashboard is still the screen shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(h.screen() instanceof HomeActivityDriver);
    }

    @Test
    public void withLocationOffClassicDiscoveryFindsTheAdapter() throws Exception {
        int id = h.subscribedUser(0, "driver@example.com");
        byte[] card = fill(40, 8);
        offer(new VehicleUnit(Map.of(6, card), Map.of()));
        // With location off, the BLE tile must fall back to classic discovery.
        shadowOf(h.context.getSystemService(LocationManager.class)).setLocationEnabled(false);
        h.start();
        h.menu(R.id.nav_read_card);
        Fragment screen = h.waitForScreen(SelectDeviceActivity.class);
        h.waitUntil(() -> screen.getView().findViewById(R.id.select_device_bluetooth).hasOnClickListeners());
        screen.getView().findViewById(R.id.select_device_bluetooth).performClick();
        // Only once discovery is running is the device broadcast as found.
        h.waitUntil(adapter::isDiscovering);
        h.context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, adapterAtTheVu));

        h.await(() -> !h.backend.backups.isEmpty(), 30);
        assertEquals(id, h.backend.backups.get(0).get("user_id").getAsInt());
        assertArrayEquals(card, h.backend.backupFiles.get(h.backend.backups.get(0).get("id").getAsInt()));
    }

    @Test
    public void noAdapterInRangeShowsDeviceNotFound() throws Exception {
        h.subscribedUser(0, "driver@example.com");
        h.start();
        h.menu(R.id.nav_read_card);
        tap(h.waitForScreen(SelectDeviceActivity.class));
        BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(other).setName("Headset");
        // A foreign device reaches the LE scan callback first.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(other, -70, new byte[0]);

        // The scan gives up 30 s after the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        h.waitUntil(() -> shown(R.id.device_message));
        // No GATT connection was opened to that device.
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
        assertTrue(h.backend.backups.isEmpty());
    }

    @Test
    public void aConnectionThatFailsShowsConnectionLost() throws Exception {
        h.subscribedUser(1, "company@example.com");
        h.start();
        h.menu(R.id.nav_read_vu);
        // Nothing answers the connection: after a while the GATT gives up with status 133, as Android does.
        scanFinds(h.waitForScreen(SelectDeviceActivityCompany.class));
        // Waits until the app has opened a GATT to the device before making it fail.
        h.waitUntil(() -> !shadowOf(adapterAtTheVu).getBluetoothGatts().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // Eight seconds on, the shadow reports a disconnect with status 133.
        shadowOf(adapterAtTheVu).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);

        h.waitUntil(() -> shown(R.id.device_message));
        // The message is read from the latest dialog, which shown() has just confirmed holds it.
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.device_message);
        assertEquals(h.context.getString(R.string.device_connection_lost), message.getText().toString());
        assertTrue(h.backend.backups.isEmpty());
    }

    @Test
    public void aTapLongAfterTheScreenOpenedStillScansFifteenSeconds() throws Exception {
        h.subscribedUser(1, "company@example.com");
        h.start();
        h.menu(R.id.nav_read_vu);
        Fragment screen = h.waitForScreen(SelectDeviceActivityCompany.class);
        h.waitUntil(() -> screen.getView().findViewById(R.id.select_device_bluetooth).hasOnClickListeners());
        // The user waits 20 s before tapping; nothing in range answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // The tap time is taken after the 20 s wait, so the check measures from the tap, not from
        // the screen opening.
        long tapped = SystemClock.uptimeMillis();
        tap(screen);

        h.waitUntil(() -> shown(R.id.device_message));
        // At least 15 000 ms of the clock passed between the tap and the not-found message.
        assertTrue(SystemClock.uptimeMillis() - tapped >= 15000);
    }

    /** Taps the BLE tile once the subscription check has made it clickable; the LE scan starts. */
    private void tap(Fragment screen) {
        // The tile gets a click listener only after the subscription check, so a click made
        // earlier would do nothing.
        h.waitUntil(() -> screen.getView().findViewById(R.id.select_device_bluetooth).hasOnClickListeners());
        screen.getView().findViewById(R.id.select_device_bluetooth).performClick();
        // The scan has started once an LE scan callback is registered.
        h.waitUntil(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    /** Taps the BLE tile; the LE scan then sees the adapter at the vehicle unit. */
    private void scanFinds(Fragment screen) {
        tap(screen);
        // Reports the device at the VU with RSSI -60 and an empty scan record.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapterAtTheVu, -60, new byte[0]);
    }

    /**
     * The serial-over-BLE adapter at the vehicle unit: a GATT service with a write characteristic and a
     * notify characteristic (with its CCCD). What the app writes goes to the VU stand-in; its answers come
     * back as notifications of at most 20 bytes (the default ATT MTU less its header).
     */
    private void offer(VehicleUnit vu) {
        // The interceptor runs when the app connects to the device and fills the new GATT before
        // any callback reaches the app.
        shadowOf(adapterAtTheVu).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic out = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            BluetoothGattCharacteristic in = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            // The descriptor with the standard Client Characteristic Configuration UUID, through
            // which the app turns notifications on.
            in.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(out);
            service.addCharacteristic(in);
            ShadowBluetoothGatt g = shadowOf(gatt);
            g.addDiscoverableService(service);
            g.allowCharacteristicNotification(in);
            // The app's own callback is kept and a wrapper installed in its place, so writes can
            // be routed to the VehicleUnit.
            BluetoothGattCallback app = g.getGattCallback();
            g.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    app.onConnectionStateChange(gatt, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    app.onServicesDiscovered(gatt, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    app.onDescriptorWrite(gatt, descriptor, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                    // The written value is read before the app's callback runs, so the VehicleUnit
                    // gets the bytes of this write.
                    byte[] data = c.getValue();
                    app.onCharacteristicWrite(gatt, c, status);
                    vu.onWrite(data, answer -> {
                        // Answers are cut into 20-byte notifications: 45 bytes arrive as 20, 20
                        // and 5.
                        for (int i = 0; i < answer.length; i += 20)
                            app.onCharacteristicChanged(gatt, in, Arrays.copyOfRange(answer, i, Math.min(answer.length, i + 20)));
                    });
                }
            });
            // The connection is reported in a later main-looper task, after the interceptor has
            // returned and the GATT is set up.
            new android.os.Handler(Looper.getMainLooper()).post(() -> g.notifyConnection(adapterAtTheVu.getAddress()));
        });
    }

    private static boolean shown(int viewId) {
        Dialog d = ShadowDialog.getLatestDialog();
        // False while no dialog has yet been shown.
        return d != null && d.isShowing() && d.findViewById(viewId) != null;
    }

    private static byte[] fill(int length, int seed) {
        byte[] data = new byte[length];
        // Each byte is seed + 1 + 7i cut to a byte: seed 2 gives 3, 10, 17 and so on, so parts
        // with different seeds differ and a swapped or misplaced part fails the comparison.
        for (int i = 0; i < length; i++) data[i] = (byte) (seed + 1 + i * 7);
        return data;
    }
}
