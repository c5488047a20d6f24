package gr.cytaza.tachograph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.BatteryManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import backend.Backend;
import backend.BillingRoutes;
import gr.cytaza.tachograph.activities.DriverAccountActivity;
import gr.cytaza.tachograph.activities.HomeActivityDriver;
import gr.cytaza.tachograph.activities.PaymentActivity;
import gr.cytaza.tachograph.activities.PaymentsActivity;
import gr.cytaza.tachograph.activities.SubscriptionPricingsActivity;
import gr.cytaza.tachograph.activities.SubscriptionsActivity;
import gr.cytaza.tachograph.activities.tacho_read.cardreader.SelectDeviceActivity;
import gr.cytaza.tachograph.models.Subscription;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J15 buying a subscription on the billing stand-in, J16 and J17 paging, and the status banners. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {
    private Harness h;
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
        IntentForResult started = openPaymentPage();
        PaymentWVActivity page = Robolectric.buildActivity(PaymentWVActivity.class, started.intent).setup().get();
        String next = link(loadedUrl(page));
        assertTrue(next, next.startsWith("https://pay.provider.example/pay/callback/fail"));

        finishPayment(started, page, next);
        assertEquals(h.context.getString(R.string.code_updating_payment_failure), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        h.waitForScreen(SubscriptionPricingsActivity.class);
        assertTrue(h.backend.payments.isEmpty());
        assertTrue(h.backend.subscriptions.isEmpty());
    }

    @Test
    public void anOrderPaidByTheTestStartsTheSubscriptionListsItAndOpensTheReadingGate() throws Exception {
        h.start();
        IntentForResult started = openPaymentPage();
        PaymentWVActivity page = Robolectric.buildActivity(PaymentWVActivity.class, started.intent).setup().get();
        String order = Uri.parse(link(loadedUrl(page))).getQueryParameter("s");
        BillingRoutes.markPaid(h.backend, order);

        finishPayment(started, page, link(h.url + "/pay/order/" + order));
        SubscriptionsActivity list = h.waitForScreen(SubscriptionsActivity.class);
        ListView rows = list.getView().findViewById(R.id.subscriptions_list);
        h.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        Subscription bought = (Subscription) rows.getAdapter().getItem(0);
        assertEquals(order, bought.getPayment().getPaymentOrder());
        assertEquals("500", bought.getPayment().getPaymentAmount());

        h.waitUntil(() -> "0".equals(h.prefs().getString("SubscriptionStatus", "")));
        assertTrue(readingGateOpen());
    }

    @Test
    public void aSuccessCallbackForAnUnpaidOrderRecordsNothingAndTheGateStaysClosed() throws Exception {
        h.start();
        IntentForResult started = openPaymentPage();
        PaymentWVActivity page = Robolectric.buildActivity(PaymentWVActivity.class, started.intent).setup().get();
        String order = Uri.parse(link(loadedUrl(page))).getQueryParameter("s");

        finishPayment(started, page, "https://pay.provider.example/pay/callback/success?s=" + order + "&t=TX1");
        Dialog updating = ShadowDialog.getLatestDialog();
        assertTrue(updating instanceof ProgressDialog);
        h.waitUntil(() -> !updating.isShowing());
        assertTrue(h.backend.payments.isEmpty());
        assertTrue(h.backend.subscriptions.isEmpty());
        assertEquals("-2", h.prefs().getString("SubscriptionStatus", ""));
        assertFalse(readingGateOpen());
    }

    @Test
    public void subscriptionsArePagedFiveAtATime() throws Exception {
        for (int i = 0; i < 7; i++) buy();
        h.start();
        h.menu(R.id.nav_subscriptions);
        View view = h.waitForScreen(SubscriptionsActivity.class).getView();
        ListView rows = view.findViewById(R.id.subscriptions_list);
        h.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 5);
        assertEquals("2", ((TextView) view.findViewById(R.id.pagination_last_button)).getText().toString());

        view.findViewById(R.id.pagination_next_button).performClick();
        h.waitUntil(() -> rows.getAdapter().getCount() == 2);
        assertEquals("2", ((TextView) view.findViewById(R.id.pagination_current_page)).getText().toString());
        // Oldest last: the first subscription bought starts now, the others each after the one before.
        assertTrue(((Subscription) rows.getAdapter().getItem(1)).getStart().compareTo(((Subscription) rows.getAdapter().getItem(0)).getStart()) < 0);

        view.findViewById(R.id.pagination_first_button).performClick();
        h.waitUntil(() -> rows.getAdapter().getCount() == 5);
    }

    @Test
    public void paymentsArePagedThreeAtATime() throws Exception {
        for (int i = 0; i < 7; i++) buy();
        h.start();
        h.menu(R.id.nav_payments);
        View view = h.waitForScreen(PaymentsActivity.class).getView();
        ListView rows = view.findViewById(R.id.payments_list_view);
        h.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        assertEquals("3", ((TextView) view.findViewById(R.id.payments_pagination_last_button)).getText().toString());

        view.findViewById(R.id.payments_pagination_last_button).performClick();
        h.waitUntil(() -> rows.getAdapter().getCount() == 1);
        view.findViewById(R.id.payments_pagination_previous_button).performClick();
        h.waitUntil(() -> rows.getAdapter().getCount() == 3);
        assertEquals("2", ((TextView) view.findViewById(R.id.payments_pagination_current_page)).getText().toString());
    }

    @Test
    public void theSubscriptionBannerFollowsTheLatestSubscriptionsEnd() throws Exception {
        h.start();
        Object[][] cases = {{null, R.string.no_subscription, false}, {3, R.string.subscription_expiring, false},
                {-2, R.string.subscription_expired, false}, {40, R.string.next_subscription_warning_text, true}};
        for (Object[] c : cases) {
            h.backend.subscriptions.clear();
            if (c[0] != null) {
                JsonObject s = new JsonObject();
                s.addProperty("user_id", driver.get("id").getAsInt());
                s.addProperty("start", daysFromNow((Integer) c[0] - 60));
                s.addProperty("end", daysFromNow((Integer) c[0]));
                h.backend.subscriptions.add(s);
            }
            assertBanner(R.id.subscription_info_home, (Integer) c[1], (Boolean) c[2]);
        }
    }

    @Test
    public void theBackupBannerFollowsTheLatestUploadAndTheDriversTwentyEightDays() throws Exception {
        h.start();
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
        Fragment before = h.screen();
        h.menu(R.id.nav_driver_home);
        h.waitUntil(() -> h.screen() != before && h.screen() instanceof HomeActivityDriver && h.screen().getView() != null);
        View info = h.screen().getView().findViewById(banner);
        TextView message = (TextView) ((android.view.ViewGroup) info).getChildAt(0);
        TextView date = (TextView) ((android.view.ViewGroup) info).getChildAt(1);
        h.waitUntil(() -> message.getText().length() > 0);
        assertEquals(h.context.getString(text), message.getText().toString());
        assertEquals(dated, date.getText().length() > 0);
    }

    /** Account → renew → the first pricing's buy → OK → pay by card: the payment page started for result. */
    private IntentForResult openPaymentPage() {
        h.menu(R.id.nav_account);
        h.waitForScreen(DriverAccountActivity.class).getView().findViewById(R.id.renew_subscription_button).performClick();
        ListView pricings = h.waitForScreen(SubscriptionPricingsActivity.class).getView().findViewById(R.id.payment_policy_list);
        h.waitUntil(() -> pricings.getAdapter() != null);
        assertEquals(3, pricings.getAdapter().getCount());
        pricings.getAdapter().getView(0, null, pricings).findViewById(R.id.buy_pricing).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_buy_subscription).performClick();
        h.waitForScreen(PaymentActivity.class).getView().findViewById(R.id.btn_payment_card).performClick();
        return shadowOf(h.activity).getNextStartedActivityForResult();
    }

    private String loadedUrl(PaymentWVActivity page) {
        return shadowOf((WebView) page.findViewById(R.id.wvBrowser)).getLastLoadedUrl();
    }

    /** The page reaches this URL: the app's WebView client sees it start, and its result goes back. */
    private void finishPayment(IntentForResult started, PaymentWVActivity page, String url) {
        WebView web = page.findViewById(R.id.wvBrowser);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        assertTrue(page.isFinishing());
        shadowOf(h.activity).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        h.idle();
    }

    /** Where the billing stand-in's page at this URL leads. */
    private static String link(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(m.find());
            return m.group(1).replace("&amp;", "&");
        }
    }

    /** A one-month subscription bought by the test's own calls: order, paid by the test, recorded. */
    private void buy() throws Exception {
        String id = driver.get("id").getAsString();
        String order = Uri.parse(link(h.url + "/pay?amount=500&customer_id=" + id)).getQueryParameter("s");
        BillingRoutes.markPaid(h.backend, order);
        String tx = Uri.parse(link(h.url + "/pay/order/" + order)).getQueryParameter("t");
        JSONObject body = new JSONObject().put("user_id", id).put("amount", "500").put("vars", "{spID:1}")
                .put("reference_id", order).put("order_id", order).put("transaction_id", tx);
        assertFalse(h.post("/api/payment/add", body.toString()).contains("\"id\":\"0\""));
    }

    private boolean readingGateOpen() {
        shadowOf((BatteryManager) h.context.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        h.menu(R.id.nav_read_card);
        View tile = h.waitForScreen(SelectDeviceActivity.class).getView().findViewById(R.id.select_device_card_reader);
        h.idle();
        return tile.getAlpha() == 1f && tile.hasOnClickListeners();
    }

    private static String daysFromNow(int days) {
        return Backend.format(new Date(System.currentTimeMillis() + days * Backend.DAY));
    }
}
