/*
 * Checks the rules behind login and registration, starting every test from a fresh app on the
 * login screen. Because setUp has already started the app, tests add users afterwards and type
 * straight into the form. The login test goes through a refused password, an administrator who is
 * turned away and a company that gets in. The registration test presses sign-up again and again,
 * filling one more field each time, so each alert shows that the checks before it passed.
 */
package gr.cytaza.tachograph;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import gr.cytaza.tachograph.activities.CompanyHome;
import gr.cytaza.tachograph.activities.DisplayDemoDataActivity;
import gr.cytaza.tachograph.activities.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the account jobs rest on: login routing and its refusals, the registration field checks. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    private Harness h;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
        // start runs before the tests add their users, which therefore reach the backend while the
        // login screen is already open.
        h.start();
        h.waitForScreen(LoginActivity.class);
    }

    @After
    public void tearDown() {
        h.stop();
    }

    private Menu menu() {
        return ((NavigationView) h.activity.findViewById(R.id.nav_view)).getMenu();
    }

    @Test
    public void loginRefusesWrongPasswordsAndAdminsAndRoutesByGroup() {
        h.addUser(2, "admin@example.com", "Secret1", true);
        h.addUser(1, "company@example.com", "Secret1", true);
        h.login("company@example.com", "Wrong1");
        // A wrong password shows the correct-info alert and keeps the login screen.
        h.waitForAlert(R.string.code_insert_correct_info);
        assertTrue(h.screen() instanceof LoginActivity);
        h.login("admin@example.com", "Secret1");
        h.waitForAlert(R.string.not_available_for_admins);
        // An administrator is told the app is not for admins and is sent to the demo data screen,
        // and the next line checks that no session was stored.
        h.waitForScreen(DisplayDemoDataActivity.class);
        assertFalse(h.prefs().contains("UserID"));
        // The login screen is reached again through the menu before the company logs in.
        h.menu(R.id.nav_login);
        h.waitForScreen(LoginActivity.class);
        h.login("company@example.com", "Secret1");
        h.waitForScreen(CompanyHome.class);
        // A company login gets the company menu, which has the read VU item.
        assertNotNull(menu().findItem(R.id.nav_read_vu));
    }

    @Test
    public void registrationChecksEachFieldInTurnAndTheBackendRefusesATakenEmail() {
        h.addUser(0, "taken@example.com", "Secret1", true);
        h.menu(R.id.nav_register_driver);
        h.waitForScreen(RegisterActivity.class);
        // Sign-up is disabled until the terms box is ticked.
        assertFalse(h.screen().getView().findViewById(R.id.btn_signup).isEnabled());
        h.click(R.id.checkBox);
        // With every field empty, the first failing check is the first name.
        h.click(R.id.btn_signup);
        h.waitForAlert(R.string.firstname_not_filled);
        h.type(R.id.register_first_name, "Maria");
        h.click(R.id.btn_signup);
        h.waitForAlert(R.string.lastname_not_filled);
        h.type(R.id.register_last_name, "Georgiou");
        // An email typed without an @ is refused with the email alert.
        h.type(R.id.register_email, "maria.example.com");
        h.click(R.id.btn_signup);
        h.waitForAlert(R.string.email_not_filled);
        h.type(R.id.register_email, "taken@example.com");
        // Differs from the accepted Secret1 only by its lower-case first letter, and fails the
        // password requirements.
        h.type(R.id.register_password, "secret1");
        h.click(R.id.btn_signup);
        h.waitForAlert(R.string.code_password_requirements);
        h.type(R.id.register_password, "Secret1");
        h.type(R.id.register_retype_password, "Secret2");
        h.click(R.id.btn_signup);
        // The retyped password is checked only after the password itself passes.
        h.waitForAlert(R.string.code_update_passwords_missmatch);
        h.type(R.id.register_retype_password, "Secret1");
        h.click(R.id.btn_signup);
        // The mobile is the last field the form checks.
        h.waitForAlert(R.string.mobile_not_filled);
        h.type(R.id.register_mobile_main, "6900000001");
        h.click(R.id.btn_signup);
        // With every field valid the request goes out, and the backend's refusal of the taken
        // email shows as the info-required alert while the register screen stays open.
        h.waitForAlert(R.string.code_info_required);
        assertTrue(h.screen() instanceof RegisterActivity);
    }
}
