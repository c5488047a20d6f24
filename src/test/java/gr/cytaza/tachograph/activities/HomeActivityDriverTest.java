/*
 * Builds driver-card downloads byte by byte, uploads them through the Harness and checks what the
 * driver dashboard draws from them. day() encodes one daily record, and card() chains the records
 * into a cyclic area with its two pointers and wraps it in a file header, all through write() for
 * big-endian fields. start() posts that file, signs in and waits for the day pie to get data; the
 * view it keeps is what slices(), select(), text() and cell() read. month() taps the month pager
 * and waits for its loading dialog to close; the other tests cover the activities PDF, a stopped
 * backend and leaving the screen early.
 */
package gr.cytaza.tachograph.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieEntry;

import gr.cytaza.tachograph.Harness;
import gr.cytaza.tachograph.R;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J7 driver dashboard and J8 activities PDF, from a driver card file uploaded through post_binary. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityDriverTest {
    /**
     * Activity codes, put into the top bits of each change word by day().
     */
    static final int BREAK = 0, AVAILABLE = 1, WORK = 2, DRIVING = 3;
    Harness h;
    /**
     * Id of the driver made in setUp; start() uploads under it and the tests match request paths
     * against it.
     */
    int userId;
    /**
     * Dashboard root view; start() sets it, and the month test fetches it again after returning to
     * the screen.
     */
    View view;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
        userId = h.addUser(0, "driver@example.gr", "secret12", true).get("id").getAsInt();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    /** A CardActivityDailyRecord (previous length filled by card()): date, day distance, (activity, minute) changes. */
    static byte[] day(String date, int distance, int... changes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Placeholder for the previous record's length, which card() overwrites.
        write(out, 0, 2);
        // Record length: 12 header bytes plus two bytes per (activity, minute) pair, which is
        // changes.length; seven pairs give 12 + 14 = 26.
        write(out, 12 + changes.length, 2);
        // Midnight UTC of the date in epoch seconds, as four bytes.
        write(out, LocalDate.parse(date).atStartOfDay().toEpochSecond(ZoneOffset.UTC), 4);
        write(out, 1, 2);
        write(out, distance, 2);
        // The activity sits above an 11-bit minute: DRIVING at minute 390 is 3 << 11 | 390 = 6534.
        for (int i = 0; i < changes.length; i += 2) write(out, changes[i] << 11 | changes[i + 1], 2);
        return out.toByteArray();
    }

    /** A driver card download, FID | 00 | length | data, holding EF 0504: its two pointers and the days, oldest first. */
    static byte[] card(byte[]... days) {
        ByteArrayOutputStream ring = new ByteArrayOutputStream();
        // previous is the length of the record last appended; newest is that record's offset in
        // the ring.
        int previous = 0, newest = 0;
        for (byte[] record : days) {
            newest = ring.size();
            // Each record's first two bytes get the previous record's length, so the oldest gets
            // 0.
            record[0] = (byte) (previous >> 8);
            record[1] = (byte) previous;
            previous = record.length;
            ring.write(record, 0, record.length);
        }
        // Twenty-four zero bytes follow the newest record.
        ring.write(new byte[24], 0, 24);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, 0x0504, 2);
        write(out, 0, 1);
        // The length counts the two 2-byte pointers plus the ring: records of 26 and 18 bytes with
        // the 24 zero bytes make a ring of 68 and a length of 72.
        write(out, ring.size() + 4, 2);
        // Oldest-record pointer 0, then the newest-record offset, which is 26 in that example.
        write(out, 0, 2);
        write(out, newest, 2);
        out.write(ring.toByteArray(), 0, ring.size());
        return out.toByteArray();
    }

    static void write(ByteArrayOutputStream out, long value, int bytes) {
        // Writes the low "bytes" bytes most significant first: 0x0504 over two bytes gives 05 04,
        // and higher bits are dropped.
        for (int i = bytes - 1; i >= 0; i--) out.write((int) (value >> (8 * i)));
    }

    void start(byte[]... days) throws Exception {
        h.postBinary(userId, card(days));
        h.storeSession("driver@example.gr", "secret12");
        h.start();
        view = h.waitForScreen(HomeActivityDriver.class).getView();
        // The chart data comes after the screen shows, so the tests start only once the day pie
        // has some.
        h.waitUntil(() -> ((PieChart) view.findViewById(R.id.driver_day_pie)).getData() != null);
    }

    /** The pie's slices, label → minutes. */
    Map<String, Integer> slices(int pieId) {
        Map<String, Integer> slices = new HashMap<>();
        // Only the first data set is read, and each y value is cut to whole minutes.
        for (PieEntry e : ((PieChart) view.findViewById(pieId)).getData().getDataSetByIndex(0).getValues()) {
            slices.put(e.getLabel(), (int) e.getY());
        }
        return slices;
    }

    void select(int spinnerId, int position) {
        ((Spinner) view.findViewById(spinnerId)).setSelection(position);
        // Waits for the selection to take, then idles so the work it triggers has run before the
        // test reads the screen.
        h.waitUntil(() -> ((Spinner) view.findViewById(spinnerId)).getSelectedItemPosition() == position);
        h.idle();
    }

    String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    String cell(int row, int column) {
        LinearLayout calendar = view.findViewById(R.id.calendar_container);
        // Row 0 of the calendar holds the weekday headers; each row is a LinearLayout of
        // TextViews, column 0 being Monday.
        return ((TextView) ((LinearLayout) calendar.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    @Test
    public void showsTheDaysOfTheUploadedCard() throws Exception {
        start(day("2024-09-02", 412, BREAK, 0, WORK, 360, DRIVING, 390, BREAK, 660, DRIVING, 705, AVAILABLE, 915, BREAK, 930),
                day("2024-09-03", 300, BREAK, 0, DRIVING, 480, BREAK, 720));

        // Position 1 is the second uploaded day, the 3rd.
        select(R.id.particular_date, 1);
        assertEquals("03-09-2024", text(R.id.last_date_display));
        Map<String, Integer> day = slices(R.id.driver_day_pie);
        // On the 3rd: break 0–480 and 720–1440 give 480 + 720 = 1200, driving 480–720 gives 240,
        // and work never occurs, so 0.
        assertEquals(240, (int) day.get("driving"));
        assertEquals(1200, (int) day.get("break"));
        assertEquals(0, (int) day.get("work"));
        // The minute chart: level 2 (driving) from 08:00 to 12:00.
        List<Entry> minutes = ((LineChart) view.findViewById(R.id.day_activities_pulse_chart)).getData().getDataSetByIndex(0).getValues();
        assertEquals(2f, minutes.get(8 * 60).getY(), 0);
        assertEquals(1f, minutes.get(12 * 60).getY(), 0);
        assertEquals("September,2024", text(R.id.month_name));
        // Row 1 is the week ending on Sunday the 1st, so Monday the 2nd opens row 2.
        assertEquals("2", cell(2, 0));
        assertEquals("3", cell(2, 1));

        // A tap on the day pie doubles its height, and the next layout takes it.
        View dayPie = view.findViewById(R.id.driver_day_pie);
        dayPie.performClick();
        // The height check waits for the layout pass that the tap requested.
        h.waitUntil(() -> !dayPie.isLayoutRequested());
        assertEquals(2 * view.findViewById(R.id.driver_week_pie).getLayoutParams().height, dayPie.getLayoutParams().height);
    }

    @Test
    public void emailsTheActivitiesPdfOfTheSelectedDay() throws Exception {
        start(day("2024-09-02", 412, BREAK, 0, DRIVING, 420, BREAK, 900));
        // The PDF request path carries this backup's id and the selected date.
        int backupId = h.backend.backups.get(0).get("id").getAsInt();

        view.findViewById(R.id.driver_activities_pdf).performClick();
        // The latest alert may still be null or another dialog, so both conditions are polled.
        h.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && h.context.getString(R.string.email_sent_success).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(h.backend.requests.contains("GET /api/backups/activities/pdf/" + backupId + "/2024-09-02"));
    }

    @Test
    public void sumsTheWeekFromMondayAndACustomRangeByActivity() throws Exception {
        start(day("2024-09-02", 412, BREAK, 0, WORK, 360, DRIVING, 390, BREAK, 660, DRIVING, 705, AVAILABLE, 915, BREAK, 930),
                day("2024-09-08", 120, BREAK, 0, WORK, 600, DRIVING, 630, BREAK, 750),
                day("2024-09-09", 500, BREAK, 0, DRIVING, 300, BREAK, 900));

        // Sunday the 8th: its week is Monday 2 to Sunday 8.
        select(R.id.particular_date, 1);
        Map<String, Integer> week = slices(R.id.driver_week_pie);
        // Monday 2: driving 390–660 and 705–915 is 480; Sunday 8: 630–750 is 120. Work is 30 on
        // each day; the 9th starts the next week and is left out.
        assertEquals(480 + 120, (int) week.get("driving"));
        assertEquals(30 + 30, (int) week.get("work"));
        // Break on the 2nd is 360 + 45 + 510 = 915 and on the 8th is 600 + 690 = 1290; available
        // is 915–930 on the 2nd.
        assertEquals(915 + 1290, (int) week.get("break"));
        assertEquals(15, (int) week.get("available"));

        // From the 2nd to the 8th.
        select(R.id.date_start_spinner_day, 0);
        // Start position 0 is the 2nd and end position 1 is the 8th, so the 9th is outside; the
        // labels carry totals as hh:mm, 2205 minutes being 36:45.
        select(R.id.date_end_spinner_day, 1);
        Map<String, Integer> range = slices(R.id.custom_range_piechart_driver);
        assertEquals(600, (int) range.get("driving: 10:00"));
        assertEquals(60, (int) range.get("working: 01:00"));
        assertEquals(2205, (int) range.get("break: 36:45"));
        assertEquals(15, (int) range.get("available: 00:15"));
    }

    @Test
    public void placesTheDaysUnderTheirWeekdaysFromMondayOverSixWeeks() throws Exception {
        // September 2024 starts on a Sunday and ends on a Monday, in its sixth week.
        start(day("2024-09-01", 10, BREAK, 0, DRIVING, 600, BREAK, 700),
                day("2024-09-30", 10, BREAK, 0, DRIVING, 600, BREAK, 660));

        // Row 0 holds the weekday headers, MO first and SU last.
        assertEquals("MO", cell(0, 0));
        assertEquals("SU", cell(0, 6));
        assertEquals("1", cell(1, 6));
        // Monday the 30th falls in the sixth week row, column 0.
        assertEquals("30", cell(6, 0));
        ((LinearLayout) ((LinearLayout) view.findViewById(R.id.calendar_container)).getChildAt(6)).getChildAt(0).performClick();
        assertEquals("30-09-2024", text(R.id.last_date_display));
        // On the 30th driving runs from minute 600 to 660, so 60.
        assertEquals(60, (int) slices(R.id.driver_day_pie).get("driving"));
    }

    /**
     * Taps a month button and waits until its reply has landed: the loading dialog that the tap shows
     * has closed. A tap that reloads the shown month changes nothing on screen before that.
     */
    void month(int buttonId, String expected) {
        // The dialog is taken right after the click, while the tap's loading dialog is the latest
        // one.
        view.findViewById(buttonId).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        h.waitUntil(() -> !loading.isShowing() && text(R.id.month_name).equals(expected));
    }

    @Test
    public void pagesTheMonthsFromTheNewestAndStartsThereAgain() throws Exception {
        start(day("2024-07-15", 10, BREAK, 0, DRIVING, 600, BREAK, 700),
                day("2024-08-15", 10, BREAK, 0, DRIVING, 600, BREAK, 700),
                day("2024-09-15", 10, BREAK, 0, DRIVING, 600, BREAK, 700));
        assertEquals("September,2024", text(R.id.month_name));

        // Next goes back one month, to an older one.
        month(R.id.month_next_button, "August,2024");
        // August 2024 starts on a Thursday: row 1 holds 1–4, row 2 5–11, row 3 12–18, and
        // Thursday, column 3, holds 15.
        assertEquals("15", cell(3, 3));
        assertTrue(h.backend.requests.contains("GET /api/driver/dashboard/" + userId + "/2024-08"));
        month(R.id.month_next_button, "July,2024");
        // July is the oldest uploaded month, so Next reloads July and the screen stays there.
        month(R.id.month_next_button, "July,2024");
        month(R.id.month_previous_button, "August,2024");

        // Back on the dashboard it shows the newest month, and the next one is August again.
        h.menu(R.id.nav_backups);
        h.waitForScreen(BackupsActivity.class);
        // Popping the back stack returns to the dashboard, whose view is then fetched again since
        // the old one is no longer shown.
        h.activity.getSupportFragmentManager().popBackStack();
        view = h.waitForScreen(HomeActivityDriver.class).getView();
        h.waitUntil(() -> text(R.id.month_name).equals("September,2024"));
        month(R.id.month_next_button, "August,2024");
    }

    @Test
    public void closesItsProgressDialogsWhenTheBackendFails() throws Exception {
        start(day("2024-08-15", 10, BREAK, 0, DRIVING, 600, BREAK, 700),
                day("2024-09-15", 10, BREAK, 0, DRIVING, 600, BREAK, 700));
        // The backend stops after the dashboard has loaded, so every later request fails.
        h.backend.stop();

        view.findViewById(R.id.driver_activities_pdf).performClick();
        // The PDF tap's progress dialog must close on its own after the failure.
        h.waitUntil(() -> !h.progressShowing());
        view.findViewById(R.id.month_next_button).performClick();
        // The month's own loading dialog is an AlertDialog too, so the wait is for the network-error alert.
        h.waitForAlert(R.string.code_error_network);
        assertFalse(h.progressShowing());
    }

    @Test
    public void leavingTheDashboardBeforeItsRepliesNeitherCrashesNorLeavesItsRequestThreads() throws Exception {
        start(day("2024-09-15", 10, BREAK, 0, DRIVING, 600, BREAK, 700));
        // The checks live in leaveBeforeReplies, which is given the dashboard's menu item.
        h.leaveBeforeReplies(R.id.nav_driver_home);
    }
}
