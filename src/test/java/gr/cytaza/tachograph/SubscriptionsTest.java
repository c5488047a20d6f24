/*
 * Drives subscription purchase, listing and dashboard banners against the in-process backend for
 * one verified driver whose session setUp stores. The purchase tests go through the app's payment
 * flow, using markPaid or not. The paging tests first record seven payments through the test's own
 * HTTP calls with buy, then check page sizes and page buttons. The banner tests replace the
 * backend's subscription or backup records case by case and reopen the driver dashboard, so each
 * case is drawn from a fresh reply.
 */
package gr.cytaza.tachograph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import backend.Backend;
import backend.BillingRoutes;
import gr.cytaza.tachograph.activities.HomeActivityDriver;
import gr.cytaza.tachograph.activities.PaymentsActivity;
import gr.cytaza.tachograph.activities.SubscriptionPricingsActivity;
import gr.cytaza.tachograph.activities.SubscriptionsActivity;
import gr.cytaza.tachograph.activities.tacho_read.cardreader.SelectDeviceActivity;
import gr.cytaza.tachograph.models.Subscription;

import java.util.Date;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J15 buying a subscription on the billing stand-in, J16 and J17 paging, and the status banners. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {
    private Harness h;
    /**
     * The backend's user record; its id links the seeded subscriptions and backups to this driver.
     */
    private JsonObject driver;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
        driver = h.addUser(0, "driver@example.com", "secret1", true);
        h.storeSession("driver@example.com", "secret1");
    }

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void theBillingStandInAnswersUnpaidSoTheAppShowsItsFailureAndReturnsToThePricings() throws Exception {
        h.start();
        // Without markPaid the page's own link is followed, which leads to the failure path.
        h.buySubscription(false);
        // The title of the newest alert is compared, not its message.
        assertEquals(h.context.getString(R.string.code_updating_payment_failure), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        h.waitForScreen(SubscriptionPricingsActivity.class);
    }

    @Test
    public void anOrderPaidByTheTestStartsTheSubscriptionListsItAndOpensTheReadingGate() throws Exception {
        h.start();
        // The order id is the s parameter of the callback URL that buySubscription returns.
        String order = Uri.parse(h.buySubscription(true)).getQueryParameter("s");
        SubscriptionsActivity list = h.waitForScreen(SubscriptionsActivity.class);
        ListView rows = list.getView().findViewById(R.id.subscriptions_list);
        // Waits for exactly one row, the purchase just made.
        h.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        Subscription bought = (Subscription) rows.getAdapter().getItem(0);
        assertEquals(order, bought.getPayment().getPaymentOrder());
        assertEquals("500", bought.getPayment().getPaymentAmount());

        // SubscriptionStatus is written after the purchase finishes, so the test waits for "0"
        // before checking the reading gate.
        h.waitUntil(() -> "0".equals(h.prefs().getString("SubscriptionStatus", "")));
        assertTrue(readingGateOpen());
    }

    @Test
    public void leavingPricingsOrSubscriptionsBeforeTheReplyNeitherCrashesNorLeavesRequestThreads() throws Exception {
        h.start();
        h.waitForScreen(HomeActivityDriver.class);
        // Each screen is opened and left before its reply, and the test waits until its request
        // threads end.
        h.leaveBeforeReplies(R.id.nav_pricings);
        h.leaveBeforeReplies(R.id.nav_subscriptions);
    }

    @Test
    public void subscriptionsArePagedFiveAtATime() throws Exception {
        // Seven payments exist before start, so the list loads all of them on its first request.
        for (int i = 0; i < 7; i++) buy();
        h.start();
        h.menu(R.id.nav_subscriptions);
        View view = h.waitForScreen(SubscriptionsActivity.class).getView();
        ListView rows = view.findViewById(R.id.subscriptions_list);
        // Seven subscriptions at five a page make two pages, with 5 rows then 2.
        h.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 5);
        // The last-page button shows the number of the last page.
        assertEquals("2", ((TextView) view.findViewById(R.id.pagination_last_button)).getText().toString());

        view.findViewById(R.id.pagination_next_button).performClick();
        h.waitUntil(() -> rows.getAdapter().getCount() == 2);
        assertEquals("2", ((TextView) view.findViewById(R.id.pagination_current_page)).getText().toString());

        view.findViewById(R.id.pagination_first_button).performClick();
        h.waitUntil(() -> rows.getAdapter().getCount() == 5);
    }

    @Test
    public void paymentsArePagedThreeAtATime() throws Exception {
        // Seven payments at three a page make three pages with 3, 3 and 1 rows, so the last-page
        // button reads "3".
        for (int i = 0; i < 7; i++) buy();
        h.start();
        h.menu(R.id.nav_payments);
        View view = h.waitForScreen(PaymentsActivity.class).getView();
        // Taken once the screen is shown, so the final wait covers the threads of each page's
        // later request.
        Set<Thread> before = Harness.requestThreads();
        ListView rows = view.findViewById(R.id.payments_list_view);
        h.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        assertEquals("3", ((TextView) view.findViewById(R.id.payments_pagination_last_button)).getText().toString());

        view.findViewById(R.id.payments_pagination_last_button).performClick();
        h.waitUntil(() -> rows.getAdapter().getCount() == 1);
        // From the last page, previous goes to page 2, which holds 3 rows.
        view.findViewById(R.id.payments_pagination_previous_button).performClick();
        h.waitUntil(() -> rows.getAdapter().getCount() == 3);
        assertEquals("2", ((TextView) view.findViewById(R.id.payments_pagination_current_page)).getText().toString());
        // Each page's request queue ends its threads.
        h.waitUntil(() -> before.containsAll(Harness.requestThreads()));
    }

    @Test
    public void theSubscriptionBannerFollowsTheLatestSubscriptionsEnd() throws Exception {
        h.start();
        // Each case gives days from now to the subscription's end (null for none), the expected
        // text, and whether a date shows. For example, 3 means the subscription ends in three
        // days, giving the expiring text with no date.
        Object[][] cases = {{null, R.string.no_subscription, false}, {3, R.string.subscription_expiring, false},
                {-2, R.string.subscription_expired, false}, {40, R.string.next_subscription_warning_text, true}};
        for (Object[] c : cases) {
            // Each case starts from an empty list, so only that case's subscription exists.
            h.backend.subscriptions.clear();
            if (c[0] != null) {
                JsonObject s = new JsonObject();
                s.addProperty("user_id", driver.get("id").getAsInt());
                // The start is always 60 days before the end, so only the end differs between
                // cases.
                s.addProperty("start", daysFromNow((Integer) c[0] - 60));
                s.addProperty("end", daysFromNow((Integer) c[0]));
                h.backend.subscriptions.add(s);
            }
            assertBanner(R.id.subscription_info_home, (Integer) c[1], (Boolean) c[2]);
        }
    }

    @Test
    public void theBackupBannerFollowsTheBackupStatus() throws Exception {
        h.start();
        // Each case gives days from now to the backup's created_at (null for none), with the
        // expected text and date flag. For example, -25 is a backup made 25 days ago, showing the
        // should-download-soon text with a date.
        Object[][] cases = {{null, R.string.backup_not_downloaded, false}, {-2, R.string.next_backup_warning_text, true},
                {-25, R.string.backup_should_download_soon, true}, {-40, R.string.backup_expired, false}};
        for (Object[] c : cases) {
            h.backend.backups.clear();
            if (c[0] != null) {
                JsonObject b = new JsonObject();
                b.addProperty("user_id", driver.get("id").getAsInt());
                b.addProperty("created_at", daysFromNow((Integer) c[0]));
                h.backend.backups.add(b);
            }
            assertBanner(R.id.backup_info_home, (Integer) c[1], (Boolean) c[2]);
        }
    }

    /** The dashboard shown anew: its banner's text and whether it shows a date. */
    private void assertBanner(int banner, int text, boolean dated) {
        // The screen before navigation is kept, so the wait requires a new dashboard instance
        // rather than the one already shown.
        Fragment before = h.screen();
        h.menu(R.id.nav_driver_home);
        h.waitUntil(() -> h.screen() != before && h.screen() instanceof HomeActivityDriver && h.screen().getView() != null);
        View info = h.screen().getView().findViewById(banner);
        // The banner's first child holds the message and its second child holds the date.
        TextView message = (TextView) ((android.view.ViewGroup) info).getChildAt(0);
        TextView date = (TextView) ((android.view.ViewGroup) info).getChildAt(1);
        // The banner is filled once the reply arrives, so the test waits for non-empty text.
        h.waitUntil(() -> message.getText().length() > 0);
        assertEquals(h.context.getString(text), message.getText().toString());
        assertEquals(dated, date.getText().length() > 0);
    }

    /** A one-month subscription bought by the test's own calls: order, paid by the test, recorded. */
    private void buy() throws Exception {
        // Sends no request through the app; each step is one HTTP call or one markPaid call on the
        // backend.
        String id = driver.get("id").getAsString();
        // Opening the pay page with an amount and customer id yields a link whose s parameter is
        // the new order id.
        String order = Uri.parse(Harness.link(h.url + "/pay?amount=500&customer_id=" + id)).getQueryParameter("s");
        // markPaid returns a URL whose t parameter carries the transaction id.
        String tx = Uri.parse(BillingRoutes.markPaid(h.backend, order)).getQueryParameter("t");
        JSONObject body = new JSONObject().put("user_id", id).put("amount", "500").put("vars", "{spID:1}")
                .put("reference_id", order).put("order_id", order).put("transaction_id", tx);
        // A payment/add reply that carries an id of "0" fails the assertion.
        assertFalse(h.post("/api/payment/add", body.toString()).contains("\"id\":\"0\""));
    }

    private boolean readingGateOpen() {
        // Reports a battery capacity of 80 before the card-reader screen is opened.
        shadowOf((BatteryManager) h.context.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        h.menu(R.id.nav_read_card);
        View tile = h.waitForScreen(SelectDeviceActivity.class).getView().findViewById(R.id.select_device_card_reader);
        h.idle();
        // The gate counts as open only when the tile is fully opaque and has a click listener.
        return tile.getAlpha() == 1f && tile.hasOnClickListeners();
    }

    private static String daysFromNow(int days) {
        // Negative days give past dates; for example, -2 formats the time two days before now.
        return Backend.format(new Date(System.currentTimeMillis() + days * Backend.DAY));
    }
}
