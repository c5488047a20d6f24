/*
 * Covers the driver's profile screens against the in-process backend. setUp stores a verified
 * driver's session without starting the app, so each test chooses its own start. The tests reach
 * the profile after paying through the app's own purchase flow, or without paying to check the
 * redirect to pricings. Saved edits are checked both on screen and in the backend's copy of the
 * user.
 */
package gr.cytaza.tachograph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;

import gr.cytaza.tachograph.activities.PaymentsActivity;
import gr.cytaza.tachograph.activities.SubscriptionPricingsActivity;
import gr.cytaza.tachograph.activities.SubscriptionsActivity;
import gr.cytaza.tachograph.activities.UserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J25: the profile (UserActivity) with edit profile, notification settings and payments. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    Harness h;
    /**
     * The backend's own user record, shared with the backend, so saves made through the app appear
     * in it.
     */
    JsonObject driver;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
        driver = h.addUser(0, "driver@example.com", "Secret1", true);
        // Only the session is stored; the activity is started by each test.
        h.storeSession("driver@example.com", "Secret1");
    }

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void profileEditsTheNameSavesNotificationsAndOpensPayments() throws Exception {
        // A driver who has paid through the app; without it the profile sends to pricings.
        h.start();
        // Ends on the subscriptions list, which the next line waits for.
        h.buySubscription(true);
        h.waitForScreen(SubscriptionsActivity.class);
        h.menu(R.id.nav_profile);
        UserActivity profile = h.waitForScreen(UserActivity.class);
        assertEquals("Nikos Papadopoulos", ((TextView) profile.getView().findViewById(R.id.user_fullname)).getText().toString());

        profile.getView().findViewById(R.id.btn_settings).performClick();
        EditUserActivity edit = h.waitForScreen(EditUserActivity.class);
        ((EditText) edit.getView().findViewById(R.id.edit_firstname)).setText("Giorgos");
        edit.getView().findViewById(R.id.btn_edit_user).performClick();
        profile = h.waitForScreen(UserActivity.class);
        // Read from the backend's record, which shows that the save reached the backend.
        assertEquals("Giorgos", driver.get("first_name").getAsString());
        assertEquals("Giorgos Papadopoulos", ((TextView) profile.getView().findViewById(R.id.user_fullname)).getText().toString());

        profile.getView().findViewById(R.id.btn_notifications).performClick();
        NotificationsActivity notifications = h.waitForScreen(NotificationsActivity.class);
        ((Switch) notifications.getView().findViewById(R.id.notifications_news)).setChecked(false);
        notifications.getView().findViewById(R.id.btn_apply).performClick();
        profile = h.waitForScreen(UserActivity.class);
        // The backend stores the setting as a nested notifications object holding the string "0".
        assertEquals("0", driver.getAsJsonObject("notifications").get("news").getAsString());
        // Opened again, the screen shows the setting just saved.
        profile.getView().findViewById(R.id.btn_notifications).performClick();
        notifications = h.waitForScreen(NotificationsActivity.class);
        assertFalse(((Switch) notifications.getView().findViewById(R.id.notifications_news)).isChecked());

        // Back without applying returns to the profile.
        h.activity.onBackPressed();
        profile = h.waitForScreen(UserActivity.class);
        profile.getView().findViewById(R.id.btn_payments).performClick();
        h.waitForScreen(PaymentsActivity.class);
    }

    @Test
    public void theEditAndNotificationScreensCanBeLeftBeforeTheirReplies() throws Exception {
        h.start();
        h.buySubscription(true);
        h.waitForScreen(SubscriptionsActivity.class);
        h.menu(R.id.nav_profile);
        h.waitForScreen(UserActivity.class).getView().findViewById(R.id.btn_settings).performClick();
        // The save request is sent and the edit screen left before the backend answers. The
        // profile must then come back with no crash.
        h.leaveBeforeReply(() -> h.waitForScreen(EditUserActivity.class).getView().findViewById(R.id.btn_edit_user).performClick());
        h.waitForScreen(UserActivity.class).getView().findViewById(R.id.btn_notifications).performClick();
        // The same check for the notification settings' apply request.
        h.leaveBeforeReply(() -> h.waitForScreen(NotificationsActivity.class).getView().findViewById(R.id.btn_apply).performClick());
        h.waitForScreen(UserActivity.class);
    }

    @Test
    public void aVerifiedDriverWhoHasNotPaidIsSentToThePricings() {
        h.start();
        // No purchase was made in this test, so opening the profile leads to pricings instead.
        h.menu(R.id.nav_profile);
        h.waitForScreen(SubscriptionPricingsActivity.class);
    }
}
