/*
 * Drives the account screens end to end through the Harness. Each test seeds users in h.backend,
 * may store a session so the app opens already logged in, starts the app and moves through screens
 * with menu items, typing and clicks. It waits for a screen or an alert before each check.
 * Assertions read the shown views, the stored preferences and the backend's JSON user records, so
 * one step is checked both on the app's side and on the server's side. setUp builds a fresh
 * Harness and tearDown stops it, so no users or preferences carry over from one test to the next.
 */
package gr.cytaza.tachograph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import gr.cytaza.tachograph.activities.CompanyHome;
import gr.cytaza.tachograph.activities.DriverAccountActivity;
import gr.cytaza.tachograph.activities.EditUserAccountInformation;
import gr.cytaza.tachograph.activities.HomeActivityDriver;
import gr.cytaza.tachograph.activities.LoginActivity;
import gr.cytaza.tachograph.activities.SubscriptionsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account jobs (J1-J3, J12-J14, J19), each from MainActivity on the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private Harness h;

    @Before
    public void setUp() throws Exception {
        // A new Harness per test starts every test with an empty backend user list and no stored
        // session.
        h = new Harness();
    }

    @After
    public void tearDown() {
        // JUnit runs this after a failing test too, so stop is reached whatever the test left
        // behind.
        h.stop();
    }

    private Menu menu() {
        // The drawer menu changes with the login state, so it is read from the activity each time
        // instead of being kept in a field.
        return ((NavigationView) h.activity.findViewById(R.id.nav_view)).getMenu();
    }

    private String text(int id) {
        // Reads from the current screen's view, so it is only called after waitForScreen has made
        // the wanted screen current; an id missing from that view throws a NullPointerException.
        return ((TextView) h.screen().getView().findViewById(id)).getText().toString();
    }

    /** Logs in a verified user of the group and opens its account screen. */
    private void openAccount(int group) throws Exception {
        // true marks the user as verified, so login skips the verification screen that the test
        // passing false runs into.
        h.addUser(group, "user@example.com", "Secret1", true);
        // A session stored before start makes the app open the home screen directly, without the
        // login form.
        h.storeSession("user@example.com", "Secret1");
        h.start();
        // Group 0 goes to the driver home and any other group to the company home; the tests pass
        // only 0 or 1, since an admin lands on a different screen.
        Class<? extends MyFragment> home = group == 0 ? HomeActivityDriver.class : CompanyHome.class;
        h.waitForScreen(home);
        h.menu(R.id.nav_account);
        h.waitForScreen(DriverAccountActivity.class);
    }

    /** The confirmation popup of the edit screen: types the password (if asked) and confirms. */
    private void confirm(String password) {
        // Takes the latest popup Robolectric recorded, so confirm has to follow the click that
        // opened it with no other popup opened in between.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // null leaves the password field alone, for the save confirmation, which asks for no
        // password.
        if (password != null) ((TextView) popup.findViewById(R.id.edit_user_current_password)).setText(password);
        popup.findViewById(R.id.edit_user_confirm_changes_button).performClick();
    }

    @Test
    public void driverLogsInToTheDriverHomeAndMenu() {
        h.addUser(0, "driver@example.com", "Secret1", true);
        h.start();
        h.waitForScreen(LoginActivity.class);
        h.login("driver@example.com", "Secret1");
        h.waitForScreen(HomeActivityDriver.class);
        assertNotNull(menu().findItem(R.id.nav_read_card));
        // UserType keeps the group as text, "0" for a driver.
        assertEquals("0", h.prefs().getString("UserType", ""));
    }

    /** Fills the registration form picked from the menu, accepts the terms and registers. */
    private JsonObject register(int item, String email, String company) {
        h.menu(item);
        h.waitForScreen(RegisterActivity.class);
        h.type(R.id.register_company_name, company);
        h.type(R.id.register_first_name, "Maria");
        h.type(R.id.register_last_name, "Georgiou");
        h.type(R.id.register_email, email);
        h.type(R.id.register_password, "Secret1");
        h.type(R.id.register_retype_password, "Secret1");
        h.type(R.id.register_mobile_main, "6900000001");
        // Sign-up stays disabled until the terms box is ticked, so this click has to come before
        // btn_signup.
        h.click(R.id.checkBox);
        h.click(R.id.btn_signup);
        h.waitForScreen(VerificationActivity.class);
        // The mobile is typed without a prefix and shows with +30 in front on the verification
        // screen.
        assertEquals("+306900000001", text(R.id.phone_number));
        // The backend appends new accounts, so the last entry is the one this form created, and
        // callers check the fields it sent.
        return h.backend.users.get(h.backend.users.size() - 1);
    }

    @Test
    public void registersADriverAndACompanyThatGoOnToVerifyTheirMobiles() {
        h.start();
        h.waitForScreen(LoginActivity.class);
        // The driver form is sent with an empty company name; the company form sends its name as
        // unique_identifier, as checked below.
        JsonObject driver = register(R.id.nav_register_driver, "driver@example.com", "");
        assertEquals(0, driver.get("user_group").getAsInt());
        // Logging out first lets the second registration start from the logged-out menu.
        h.menu(R.id.nav_logout);
        h.waitForScreen(LoginActivity.class);
        JsonObject company = register(R.id.nav_register_company, "company@example.com", "Transports SA");
        assertEquals(1, company.get("user_group").getAsInt());
        assertEquals("Transports SA", company.get("unique_identifier").getAsString());
    }

    @Test
    public void verifiesTheMobileWithTheIssuedCodeAfterAWrongOneAndAResend() {
        // false leaves the user unverified, so login leads to the verification screen. The
        // returned JSON is the backend's own record, so it later gives the issued code and shows
        // mobile_verified changing.
        JsonObject user = h.addUser(0, "driver@example.com", "Secret1", false);
        h.start();
        h.waitForScreen(LoginActivity.class);
        h.login("driver@example.com", "Secret1");
        h.waitForScreen(VerificationActivity.class);
        // Left before its reply, a resend does no harm; the user logs in again.
        h.leaveBeforeReply(() -> h.click(R.id.link_sms));
        h.waitForScreen(LoginActivity.class);
        h.login("driver@example.com", "Secret1");
        h.waitForScreen(VerificationActivity.class);
        h.click(R.id.link_sms);
        // A resend that gets its reply shows the alert asking for the new code.
        h.waitForAlert(R.string.code_insert_new_code);
        // Types a code sure to differ from the issued one: 1111 when the issued code is 0000,
        // otherwise 0000.
        h.type(R.id.txt_pin_entry, user.get("verification").getAsString().equals("0000") ? "1111" : "0000");
        h.click(R.id.btn_verify);
        // The wrong code brings up the alert asking for the confirmation code and keeps the
        // verification screen, so the right code can be typed next.
        h.waitForAlert(R.string.code_insert_confirmation_code);
        h.type(R.id.txt_pin_entry, user.get("verification").getAsString());
        h.click(R.id.btn_verify);
        h.waitForScreen(HomeActivityDriver.class);
        // Verification updates both the stored preference and the backend record, checked one
        // after the other.
        assertEquals("1", h.prefs().getString("UserMobileVerified", ""));
        assertEquals(1, user.get("mobile_verified").getAsInt());
    }

    @Test
    public void accountShowsTheCompanysNamesAndSubscriptionAndOpensTheHistory() throws Exception {
        openAccount(1);
        assertEquals("Nikos Papadopoulos", text(R.id.full_name_label));
        assertEquals("Transports SA", text(R.id.user_display_company_name));
        // The banner's first child holds the subscription message. That text arrives only with the
        // subscriptions reply, so it is polled with waitUntil instead of being read at once.
        TextView banner = (TextView) ((ViewGroup) h.screen().getView().findViewById(R.id.next_subscription_display_warning)).getChildAt(0);
        h.waitUntil(() -> h.context.getString(R.string.no_subscription).contentEquals(banner.getText()));
        h.click(R.id.payments_history_button);
        h.waitForScreen(SubscriptionsActivity.class);
    }

    @Test
    public void editsTheAccountAndChangesThePassword() throws Exception {
        openAccount(0);
        h.click(R.id.driver_account_edit_button);
        h.waitForScreen(EditUserAccountInformation.class);
        // The edit screen requests the mobile codes when it opens; typing starts only once that
        // request is seen, so the screen's own loading comes first.
        h.waitUntil(() -> h.backend.requests.contains("GET /api/mobilecodes"));
        h.type(R.id.edit_user_first_name, "Giorgos");
        h.click(R.id.edit_user_change_password);
        h.type(R.id.edit_user_password, "Newer2");
        h.type(R.id.edit_user_retype_password, "Newer2");
        h.click(R.id.edit_user_save_button);
        // Saving asks for confirmation without a password, so confirm(null) only presses the
        // confirm button.
        confirm(null);
        // Both the screen's type and its created view are awaited, because the labels are read
        // from that view right after.
        h.waitUntil(() -> h.screen() instanceof DriverAccountActivity && h.screen().getView() != null);
        assertEquals("Giorgos Papadopoulos", text(R.id.full_name_label));
        JsonObject user = h.backend.users.get(0);
        assertEquals("Newer2", user.get("password").getAsString());
        // The mobile was not edited, and it goes back to the backend as it was stored, with its
        // +30 prefix.
        assertEquals("+306912345678", user.get("mobile").getAsString());
    }

    @Test
    public void companyRenamesItselfAndChangesThePasswordOnlyWhenRetypedTheSame() throws Exception {
        openAccount(1);
        h.click(R.id.driver_account_edit_button);
        h.waitForScreen(EditUserAccountInformation.class);
        h.waitUntil(() -> h.backend.requests.contains("GET /api/mobilecodes"));
        h.type(R.id.edit_user_company_name, "Cargo SA");
        h.click(R.id.edit_user_change_password);
        EditText password = h.screen().getView().findViewById(R.id.edit_user_password);
        // Opening the password fields still masks what is typed in them.
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        h.type(R.id.edit_user_password, "Newer2");
        // The retyped password differs on purpose, to reach the match check.
        h.type(R.id.edit_user_retype_password, "Newer3");
        h.click(R.id.edit_user_save_button);
        confirm(null);
        // A mismatch keeps the edit screen and shows the match message instead of saving.
        assertEquals(View.VISIBLE, h.screen().getView().findViewById(R.id.edit_user_password_match_message).getVisibility());
        h.type(R.id.edit_user_retype_password, "Newer2");
        h.click(R.id.edit_user_save_button);
        confirm(null);
        h.waitUntil(() -> h.screen() instanceof DriverAccountActivity && h.screen().getView() != null);
        assertEquals("Cargo SA", text(R.id.user_display_company_name));
        // Only after the matching retype is the new password stored in the backend.
        assertEquals("Newer2", h.backend.users.get(0).get("password").getAsString());
    }

    @Test
    public void theEditScreenOpensWithoutANetwork() throws Exception {
        openAccount(0);
        // With no active network the edit screen must still open; the test checks only that the
        // screen appears.
        shadowOf(h.context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        h.click(R.id.driver_account_edit_button);
        h.waitForScreen(EditUserAccountInformation.class);
    }

    @Test
    public void deletesTheAccountOnlyWithItsPassword() throws Exception {
        openAccount(0);
        h.click(R.id.driver_account_edit_button);
        h.waitForScreen(EditUserAccountInformation.class);
        h.click(R.id.edit_user_delete_account_button);
        confirm("Wrong1");
        // A wrong password gives the Wrong password alert, and the next line checks that no user
        // was removed.
        assertEquals("Wrong password", shadowOf(h.waitForAlert(R.string.code_insert_correct_info)).getTitle().toString());
        assertEquals(1, h.backend.users.size());
        // confirm takes the latest popup again and sends the right password from it.
        confirm("Secret1");
        h.waitForScreen(LoginActivity.class);
        assertTrue(h.backend.users.isEmpty());
        // Deleting the account also clears the stored session, as logout does.
        assertFalse(h.prefs().contains("UserID"));
        assertNotNull(menu().findItem(R.id.nav_login));
    }

    @Test
    public void logsOutToTheLoginScreenAndLoggedOutMenu() throws Exception {
        h.addUser(0, "driver@example.com", "Secret1", true);
        h.storeSession("driver@example.com", "Secret1");
        h.start();
        h.waitForScreen(HomeActivityDriver.class);
        h.menu(R.id.nav_logout);
        h.waitForScreen(LoginActivity.class);
        // Logout removes both the user id and the user type from preferences.
        assertFalse(h.prefs().contains("UserID"));
        assertFalse(h.prefs().contains("UserType"));
        assertNotNull(menu().findItem(R.id.nav_login));
        // The logged-out menu offers login and no longer offers logout.
        assertNull(menu().findItem(R.id.nav_logout));
    }
}
