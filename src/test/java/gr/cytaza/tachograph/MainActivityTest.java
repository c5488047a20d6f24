/*
 * Checks what MainActivity shows at start. With nothing stored it shows the login screen and the
 * logged-out menu. With a company session stored through the harness before start, it shows the
 * company home and that user type's menu.
 */
package gr.cytaza.tachograph;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import gr.cytaza.tachograph.activities.CompanyHome;
import gr.cytaza.tachograph.activities.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Harness h;

    @After
    public void tearDown() {
        // Null in the first test, which builds MainActivity without a harness, so there is no
        // backend to stop.
        if (h != null) h.stop();
    }

    @Test
    public void startsLoggedOutOnTheLoginScreenWithTheLoggedOutMenu() {
        // No harness is created here, so no api_url or session is stored before the activity
        // starts.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment) instanceof LoginActivity);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertNotNull(menu.findItem(R.id.nav_login));
        assertNotNull(menu.findItem(R.id.nav_register_company));
        // The logout entry is absent from the logged-out menu.
        assertNull(menu.findItem(R.id.nav_logout));
    }

    @Test
    public void startsWithAStoredSessionOnTheHomeAndMenuOfItsType() throws Exception {
        h = new Harness();
        // A verified company user, group 1.
        h.addUser(1, "company@example.com", "Secret1", true);
        // The user and session must both be in place before start(), which reads the stored
        // session when the activity is created.
        h.storeSession("company@example.com", "Secret1");
        h.start();
        h.waitForScreen(CompanyHome.class);
        Menu menu = ((NavigationView) h.activity.findViewById(R.id.nav_view)).getMenu();
        // The card-reading entry appears only in the logged-in company menu checked here.
        assertNotNull(menu.findItem(R.id.nav_read_vu));
        assertNull(menu.findItem(R.id.nav_login));
    }
}
