/*
 * Runs a backend in-process and stores its URL as the app's api_url, so every request the app
 * makes during a test reaches it. Tests put users, subscriptions and backups straight into the
 * backend's lists. storeSession then replays a real auth call through Helpers.loginDefaults, and
 * start builds MainActivity. Call start after any seeding and storeSession, so the activity is
 * created with them already in place. The UI helpers find views in the fragment held by
 * content_fragment and dialogs through ShadowDialog. They drive Robolectric's main looper:
 * waitUntil advances its clock and await does not.
 */
package gr.cytaza.tachograph;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import backend.Backend;
import backend.BillingRoutes;
import de.adorsys.android.securestoragelibrary.SecurePreferences;
import gr.cytaza.tachograph.activities.DriverAccountActivity;
import gr.cytaza.tachograph.activities.PaymentActivity;
import gr.cytaza.tachograph.activities.SubscriptionPricingsActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test support: the stand-in backend in-process on a free port with the app's api_url pointed at it,
 * users put into it as a test's own setup, a session stored the way a login stores it, and MainActivity.
 */
public class Harness {
    public final Context context = RuntimeEnvironment.getApplication();
    /**
     * The live backend; tests read and change its lists directly, and those changes are what later
     * replies contain.
     */
    public final Backend backend;
    /**
     * Base address of the backend, used both as the app's api_url and for the test's own calls.
     */
    public final String url;
    /**
     * Set only by start(); null until then, so the screen, menu and dialog helpers need start()
     * first.
     */
    public MainActivity activity;

    public Harness() throws IOException {
        // The backend gets the app's own api credentials, so the Basic auth that the app and
        // call() send is accepted.
        backend = new Backend(context.getString(R.string.api_username), context.getString(R.string.api_password));
        // start(0) returns the port it bound, and the URL is built from that port.
        url = "http://localhost:" + backend.start(0);
        // Stored before any activity is built, so the app's first request already goes to this
        // backend.
        SecurePreferences.setValue(context, "api_url", url);
    }

    public void stop() {
        backend.stop();
    }

    /** A user held by the backend (group 0 driver, 1 company, 2/3 admin). */
    public JsonObject addUser(int group, String email, String password, boolean verified) {
        // The object is added to the backend's list as it is, so the backend and the caller share
        // it. ProfileTest reads first_name from it after an edit made through the app.
        JsonObject u = new JsonObject();
        // newId keeps this id apart from the ids of the other records the backend holds.
        u.addProperty("id", backend.newId());
        u.addProperty("user_group", group);
        u.addProperty("first_name", "Nikos");
        u.addProperty("last_name", "Papadopoulos");
        u.addProperty("email", email);
        u.addProperty("password", password);
        u.addProperty("mobile", "+306912345678");
        u.addProperty("mobile_main", "6912345678");
        u.addProperty("mobile_prefix", "+30");
        u.addProperty("mobile_name_code", "GR");
        // The flag is stored as 1 or 0, not as a boolean.
        u.addProperty("mobile_verified", verified ? 1 : 0);
        // Only a company (group 1) gets a unique_identifier; every other group gets an empty
        // string.
        u.addProperty("unique_identifier", group == 1 ? "Transports SA" : "");
        backend.users.add(u);
        return u;
    }

    /** A user with a subscription running for a year (a test's own setup), logged in; returns the id. */
    public int subscribedUser(int group, String email) throws Exception {
        // The password is always "secret1" and the mobile is always verified, so storeSession
        // below can log in with the same password.
        int id = addUser(group, email, "secret1", true).get("id").getAsInt();
        JsonObject s = new JsonObject();
        s.addProperty("id", backend.newId());
        s.addProperty("user_id", id);
        // Starting a day back and ending 365 days ahead means the subscription is already running
        // when the app checks it.
        s.addProperty("start", Backend.format(new Date(System.currentTimeMillis() - Backend.DAY)));
        s.addProperty("end", Backend.format(new Date(System.currentTimeMillis() + 365 * Backend.DAY)));
        backend.subscriptions.add(s);
        // The session is stored last, after the subscription exists in the backend.
        storeSession(email, "secret1");
        return id;
    }

    /** Stores the session as a login does: the backend's auth reply through Helpers.loginDefaults. */
    public void storeSession(String email, String password) throws Exception {
        // The body carries only email and password; call() adds the Basic auth header.
        JSONObject body = new JSONObject().put("email", email).put("password", password);
        JSONObject reply = new JSONObject(post("/api/user/auth", body.toString()));
        // The reply is written into the default SharedPreferences, which are the same preferences
        // prefs() returns and the app reads.
        Helpers.loginDefaults(reply, prefs());
    }

    /**
     * The default preferences of the application context; the app stores its session data here.
     */
    public SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** A call to the backend with the app's credentials, as a test's own call. */
    public String post(String path, String json) throws IOException {
        // The JSON text is sent as UTF-8 bytes with a JSON content type.
        return call(path, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Uploads raw bytes as this user's backup, as the app's post_binary does (a test's own call). */
    public String postBinary(int userId, byte[] data) throws IOException {
        // The size header is taken from the array length, so it always matches the bytes sent.
        return call("/api/user/backups/post_binary", "application/octet-stream", data,
                "User-ID", String.valueOf(userId), "Data-Size", String.valueOf(data.length));
    }

    /** POSTs the body with the app's credentials and these header name/value pairs; returns the reply. */
    private String call(String path, String type, byte[] body, String... headers) throws IOException {
        // Opens a fresh connection for each call; nothing is reused between calls.
        HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        // The varargs are read two at a time as name then value. An odd count runs past the end of
        // the array.
        for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        // Set after the extra headers, so it replaces any Authorization header passed in.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (context.getString(R.string.api_username) + ":" + context.getString(R.string.api_password)).getBytes(StandardCharsets.UTF_8)));
        // The body is written and its stream closed before the reply is read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        // getInputStream throws IOException on an HTTP error status, so a rejected call fails the
        // test instead of returning an error body.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public MainActivity start() {
        // Robolectric doesn't create the manifest's content providers; Picasso takes its context from its own.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "gr.cytaza.tachograph.com.squareup.picasso");
        // setup() takes the activity through create, start and resume. idle() then runs the work
        // that startup posted, such as fragment transactions.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    public void idle() {
        // Runs only the tasks due now on the main looper; the looper clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds, for at most 30 s. */
    public void waitUntil(BooleanSupplier condition) {
        // The 30-second deadline is measured in real time, while each round moves the looper clock
        // 200 ms. A task posted with a 1 s delay therefore runs in the fifth round.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            // The condition is checked only after idling, so at least one round runs even when it
            // already holds.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                // The short real sleep gives background request threads time to post their replies
                // to the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs the main looper without moving its clock until the condition holds, for at most this long:
     * for the device downloads, whose delayed steps must wait for their real pauses.
     */
    public void await(BooleanSupplier condition, int seconds) {
        // Multiplying by 1000L keeps the deadline in long arithmetic even for a large seconds
        // value.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Checked before idling, so a condition that already holds returns at once without running
        // the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The screen shown in content_fragment. */
    public Fragment screen() {
        // Null when content_fragment holds no fragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    /** Waits until content_fragment shows a screen of this class, and returns it. */
    public <T extends Fragment> T waitForScreen(Class<T> type) {
        // The wait also requires the view to exist, so callers can use getView() on the returned
        // screen at once.
        waitUntil(() -> type.isInstance(screen()) && screen().getView() != null);
        return type.cast(screen());
    }

    /** Picks a drawer menu item, as a tap does. */
    public void menu(int itemId) {
        // Calls the activity's selection handler directly with the menu item, without opening the
        // drawer.
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        // Runs the fragment transaction or activity start that the selection posted.
        idle();
    }

    /** Types into a view of the shown screen. */
    public void type(int id, String text) {
        ((TextView) screen().getView().findViewById(id)).setText(text);
    }

    /** Taps a view of the shown screen. */
    public void click(int id) {
        // Throws a NullPointerException if the shown screen has no view with this id; idle() then
        // runs whatever the click posted.
        screen().getView().findViewById(id).performClick();
        idle();
    }

    /** Logs in from the login screen shown, as a user does. */
    public void login(String email, String password) {
        // Returns right after the tap; the caller waits for the reply, for example with
        // waitForScreen or waitForAlert.
        type(R.id.login_email, email);
        type(R.id.login_password, password);
        click(R.id.btn_login);
    }

    /** Waits until an alert dialog that says this message has shown, and returns the latest such. */
    public AlertDialog waitForAlert(int messageId) {
        // The text comes from resources, so the check follows the locale the test runs in.
        String message = context.getString(messageId);
        // A one-element array so the lambda can record its match.
        AlertDialog[] found = new AlertDialog[1];
        waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // contentEquals compares the CharSequence message by its text. A later match
                // overwrites an earlier one, so the last shown dialog wins.
                if (d instanceof AlertDialog && message.contentEquals(shadowOf((AlertDialog) d).getMessage())) found[0] = (AlertDialog) d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Buys the first pricing as a user does (account → renew → buy → OK → pay by card) on the billing
     * stand-in's page; when paid, the test's own markPaid takes the order's payment. The page reaches its
     * callback and the result goes back to PaymentActivity. Returns the callback URL.
     */
    public String buySubscription(boolean paid) throws IOException {
        // Each step waits for its screen before the next tap, because each screen loads its data
        // from the backend.
        menu(R.id.nav_account);
        // The account screen's renew button leads to the pricings list.
        waitForScreen(DriverAccountActivity.class).getView().findViewById(R.id.renew_subscription_button).performClick();
        ListView pricings = waitForScreen(SubscriptionPricingsActivity.class).getView().findViewById(R.id.payment_policy_list);
        // The pricings arrive from the backend, so the adapter is only set after that reply.
        waitUntil(() -> pricings.getAdapter() != null);
        // Row 0 is built through the adapter's getView, not taken from the list's children, so it
        // works even before the list has laid out.
        pricings.getAdapter().getView(0, null, pricings).findViewById(R.id.buy_pricing).performClick();
        // The OK button of the buy dialog that the previous tap opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_buy_subscription).performClick();
        waitForScreen(PaymentActivity.class).getView().findViewById(R.id.btn_payment_card).performClick();
        // Robolectric records the started activity without launching it, so its intent is taken
        // here.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The payment page is built by hand from that intent.
        PaymentWVActivity page = Robolectric.buildActivity(PaymentWVActivity.class, started.intent).setup().get();
        WebView web = page.findViewById(R.id.wvBrowser);
        // The page's first link is read over HTTP; it is the URL the page would go to next.
        String next = link(shadowOf(web).getLastLoadedUrl());
        // With paid, the order id is taken from the s parameter and markPaid returns the next URL.
        // Without paid, the link as read is used.
        if (paid) next = BillingRoutes.markPaid(backend, Uri.parse(next).getQueryParameter("s"));
        // Calling the web view client's onPageStarted with that URL acts as the page arriving
        // there.
        shadowOf(web).getWebViewClient().onPageStarted(web, next, null);
        // Robolectric never returns a result by itself, so the code and intent the page set are
        // handed to MainActivity with the original request intent.
        shadowOf(activity).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        idle();
        return next;
    }

    /** Where the billing stand-in's page at this URL leads. */
    public static String link(String url) throws IOException {
        // Reads the whole body as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            // Matches only double-quoted href attributes and takes the first one found.
            Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // fail() throws, so group(1) is only reached after a match.
            if (!m.find()) fail("no link");
            return m.group(1);
        }
    }

    /**
     * Runs the step, which sends a request and shows its loading dialog, leaves the screen then shown
     * (Back) before the backend answers, and waits until the answer has been handled.
     */
    public void leaveBeforeReply(Runnable step) {
        Dialog loading;
        synchronized (backend) { // the backend answers nothing while this is held
            step.run();
            // Recorded before Back, so the wait below can tell when this very fragment has been
            // detached.
            Fragment left = screen();
            // The latest dialog is taken to be the loading dialog that the step showed.
            loading = ShadowDialog.getLatestDialog();
            activity.onBackPressed();
            // The main looper keeps running inside the lock, so the screen is gone before any
            // reply is sent.
            waitUntil(() -> left.getContext() == null);
        }
        // Runs after the lock is released, once the backend has answered. The late reply must
        // still close the loading dialog without crashing.
        waitUntil(() -> !loading.isShowing());
    }

    /**
     * Opens this menu item's screen and leaves it before the backend answers (leaveBeforeReply); then
     * waits until the request threads started since have ended.
     */
    public void leaveBeforeReplies(int itemId) {
        // Snapshot of the Volley threads alive before the screen opens.
        Set<Thread> before = requestThreads();
        leaveBeforeReply(() -> menu(itemId));
        // Holds once every Volley thread alive now was already in the snapshot, that is, once all
        // threads started since have ended.
        waitUntil(() -> before.containsAll(requestThreads()));
    }

    /** Whether a loading (progress) dialog is shown. */
    public boolean progressShowing() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // isShowing leaves out dialogs that were shown before but are closed now.
            if (d instanceof ProgressDialog && d.isShowing()) return true;
        }
        return false;
    }

    /** The request queues' threads running now. */
    public static Set<Thread> requestThreads() {
        // The thread keys are copied into a set of their own, so the filter below can remove from
        // it.
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Keeps only threads whose class lies in Volley's package, such as its dispatcher threads.
        threads.removeIf(t -> !t.getClass().getName().startsWith("com.android.volley."));
        return threads;
    }
}
