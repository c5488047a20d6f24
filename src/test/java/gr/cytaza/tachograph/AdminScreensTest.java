/*
 * Checks the administrator's dashboard and users list against four seeded users: two drivers, one
 * company and one admin. The admin session is stored before start, so the app opens on the admin
 * home. The dashboard test seeds payments in cents and reads the chart data sets once both charts
 * have data. The list test clicks the filter buttons and waits on the adapter count. Two tests
 * leave a screen while its request is outstanding and only require that the app keeps running and
 * its loading dialog closes.
 */
package gr.cytaza.tachograph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.PieDataSet;
import com.google.gson.JsonObject;

import gr.cytaza.tachograph.activities.DisplayUsersActivity;
import gr.cytaza.tachograph.activities.HomeActivityAdmin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J23 admin dashboard and J24 users list with its filters; an admin session is stored as a login stores it. */
@RunWith(RobolectricTestRunner.class)
public class AdminScreensTest {
    Harness h;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
        h.addUser(0, "driver1@example.com", "Secret1", true);
        h.addUser(0, "driver2@example.com", "Secret1", true);
        h.addUser(1, "company@example.com", "Secret1", true);
        h.addUser(2, "admin@example.com", "Secret1", true);
        // The session is stored without a login, so every test starts on the admin home.
        h.storeSession("admin@example.com", "Secret1");
    }

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void dashboardChartsUsersCompaniesAndLatestPayments() {
        // Payments are added newest first, with amounts in cents. The chart lists them oldest
        // first in whole units, so 12000 shows as 120 and 4500 as 45.
        payment("2024-03-02 10:00:00", 4500);
        payment("2024-03-01 10:00:00", 12000);
        h.start();
        HomeActivityAdmin home = h.waitForScreen(HomeActivityAdmin.class);
        PieChart pie = home.getView().findViewById(R.id.user_statistics_pie);
        BarChart bars = home.getView().findViewById(R.id.latest_payments_barchart);
        // Both charts fill from replies, so their data is polled before it is read.
        h.waitUntil(() -> pie.getData() != null && bars.getData() != null);

        PieDataSet users = pie.getData().getDataSetByIndex(0);
        // The pie's first slice counts the two drivers and its second the one company; the admin
        // is in neither slice.
        assertEquals(2, users.getValues().get(0).getY(), 0);
        assertEquals(1, users.getValues().get(1).getY(), 0);
        BarDataSet payments = (BarDataSet) bars.getData().getDataSetByIndex(0);
        assertEquals(120, payments.getValues().get(0).getY(), 0);
        assertEquals(45, payments.getValues().get(1).getY(), 0);
    }

    @Test
    public void leavingTheDashboardBeforeItsReplyNeitherCrashesNorLeavesItsRequestThreads() {
        h.start();
        h.waitForScreen(HomeActivityAdmin.class);
        // The dashboard's own menu item is used to leave it before its replies arrive.
        h.leaveBeforeReplies(R.id.nav_admin_home);
    }

    @Test
    public void usersListShowsAllThenFiltersDriversAndCompanies() {
        h.start();
        h.waitForScreen(HomeActivityAdmin.class);
        h.menu(R.id.nav_users);
        DisplayUsersActivity screen = h.waitForScreen(DisplayUsersActivity.class);
        ListView list = screen.getView().findViewById(R.id.list_users);
        // All four users, the admin included, are listed before any filter.
        h.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);

        screen.getView().findViewById(R.id.search_drivers_filter_button).performClick();
        h.waitUntil(() -> list.getAdapter().getCount() == 2);
        // The drivers filter leaves the two drivers, and driver1 is the first row.
        assertEquals("driver1@example.com", email(list));

        screen.getView().findViewById(R.id.search_companies_filter_button).performClick();
        h.waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("company@example.com", email(list));
        // Filtered results are not written to preferences under UsersTable.
        assertFalse(h.prefs().contains("UsersTable"));

        // A filter with no users shows an empty list, not the previous filter's users.
        h.backend.users.removeIf(u -> u.get("user_group").getAsInt() == 1);
        screen.getView().findViewById(R.id.search_companies_filter_button).performClick();
        h.waitUntil(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void leavingTheUsersListBeforeItsReplyKeepsTheAppRunning() {
        h.start();
        h.waitForScreen(HomeActivityAdmin.class);
        // The dashboard's loading dialog has to close first, so the next latest dialog is the
        // users list's own.
        Dialog dashboard = ShadowDialog.getLatestDialog();
        h.waitUntil(() -> !dashboard.isShowing());
        FragmentManager screens = h.activity.getSupportFragmentManager();
        // The screen is swapped by hand instead of through the menu, and an empty Fragment follows
        // right away, so the list is gone while its request is outstanding.
        screens.beginTransaction().replace(R.id.content_fragment, new DisplayUsersActivity()).commitNow();
        Dialog loading = ShadowDialog.getLatestDialog();
        screens.beginTransaction().replace(R.id.content_fragment, new Fragment()).commitNow();
        // The list's loading dialog still closes even though its screen is gone.
        h.waitUntil(() -> !loading.isShowing());
    }

    /** The email the list's first row shows. */
    private String email(ListView list) {
        // Rows exist only after layout, so the first row is waited for before it is read.
        h.waitUntil(() -> list.getChildCount() > 0);
        return ((TextView) list.getChildAt(0).findViewById(R.id.display_user_email)).getText().toString();
    }

    private void payment(String date, int cents) {
        JsonObject p = new JsonObject();
        // Each payment takes a fresh backend id, so two payments never share one.
        p.addProperty("id", h.backend.newId());
        p.addProperty("created_at", date);
        p.addProperty("amount", cents);
        h.backend.payments.add(p);
    }
}
