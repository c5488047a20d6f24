/*
 * Exercises the vehicles, stations and projects screens. setUp adds one verified driver; the
 * driver-menu tests store that driver's session, while the projects test starts logged out.
 * Spinner picks go through choose, which waits for the entry to load, selects it and waits for the
 * loading dialogs to close, so each pick's reply has arrived before the next pick. Several steps
 * open a screen inside leaveBeforeReply to check that it can be left while its request is
 * outstanding.
 */
package gr.cytaza.tachograph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import gr.cytaza.tachograph.activities.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J26 my vehicles, J27 stations (driver menu) and J6 projects (logged-out menu). */
@RunWith(RobolectricTestRunner.class)
public class CarriedOverScreensTest {
    Harness h;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
        h.addUser(0, "driver@example.com", "Secret1", true);
    }

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void aVehicleIsAddedFromTheCatalogueAndDeleted() throws Exception {
        h.storeSession("driver@example.com", "Secret1");
        h.start();
        h.menu(R.id.nav_vehicles);
        h.waitForScreen(VehiclesActivity2.class).getView().findViewById(R.id.btn_add_vehicle).performClick();
        SelectVehicleActivity select = h.waitForScreen(SelectVehicleActivity.class);
        // A model with one version hides the version list of the model picked before.
        choose(select.spinner_make, "Nissan");
        choose(select.spinner_model, "Leaf");
        // The first model picked has several versions, so the version area appears.
        h.waitUntil(() -> select.model_version_area.getVisibility() == View.VISIBLE);
        choose(select.spinner_model, "e-NV200");
        h.waitUntil(() -> select.btn_add_vehicle.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, select.model_version_area.getVisibility());
        choose(select.spinner_make, "Tesla");
        choose(select.spinner_model, "Model 3");
        // This model has versions, so a version is picked before adding.
        choose(select.spinner_model_version, "Long Range");
        select.btn_add_vehicle.performClick();

        VehiclesActivity2 mine = h.waitForScreen(VehiclesActivity2.class);
        ListView list = mine.getView().findViewById(R.id.vehicles_list);
        // Waits for more than one row before the first row is read as the added vehicle.
        h.waitUntil(() -> list.getChildCount() > 1);
        View row = list.getChildAt(0);
        assertEquals("Tesla", ((TextView) row.findViewById(R.id.vehicle_make)).getText().toString());
        assertEquals("Long Range", ((TextView) row.findViewById(R.id.vehicle_model_version)).getText().toString());

        row.findViewById(R.id.vehicle_delete).performClick();
        // Deletion asks for confirmation in an alert dialog, and its positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete reloads a new vehicles screen, which is told apart from the old one by
        // identity.
        h.waitUntil(() -> h.screen() instanceof VehiclesActivity2 && h.screen() != mine);
        // Asks the backend directly with the stored UserID; a count of 0 shows that the vehicle is
        // gone from the server, not just from the list.
        assertTrue(h.post("/api/my-vehicles", "{\"driver_id\":\"" + h.prefs().getString("UserID", "") + "\"}").contains("\"count\":0"));
    }

    @Test
    public void stationsAreListedForTheStoredPosition() throws Exception {
        h.storeSession("driver@example.com", "Secret1");
        // The stations request uses the position kept in preferences, so setting latitude and
        // longitude before start decides what the list returns.
        h.prefs().edit().putString("latitude", "37.94").putString("longitude", "23.64").commit();
        h.start();
        h.menu(R.id.nav_stations);
        ListView list = h.waitForScreen(StationsActivity.class).getView().findViewById(R.id.stations_list);
        h.waitUntil(() -> list.getChildCount() == 3);
        assertEquals("Port of Piraeus", ((TextView) list.getChildAt(0).findViewById(R.id.station_label)).getText().toString());
    }

    @Test
    public void theStationsAndTheCatalogueCanBeLeftBeforeTheirReplies() throws Exception {
        h.storeSession("driver@example.com", "Secret1");
        h.start();
        // Each block starts a request and leaves before its reply, and the navigation after it
        // must still work as usual.
        h.leaveBeforeReply(() -> {
            h.menu(R.id.nav_stations);
            h.waitForScreen(StationsActivity.class);
        });
        h.menu(R.id.nav_vehicles);
        View add = h.waitForScreen(VehiclesActivity2.class).getView().findViewById(R.id.btn_add_vehicle);
        h.leaveBeforeReply(() -> {
            add.performClick();
            h.waitForScreen(SelectVehicleActivity.class);
        });
        // The catalogue opens again after being left, so the left request did not get in its way.
        h.waitForScreen(VehiclesActivity2.class).getView().findViewById(R.id.btn_add_vehicle).performClick();
        SelectVehicleActivity select = h.waitForScreen(SelectVehicleActivity.class);
        choose(select.spinner_make, "Renault");
        choose(select.spinner_model, "Zoe");
        // This model has no version choice, so the add button shows right after the model is
        // picked.
        h.waitUntil(() -> select.btn_add_vehicle.getVisibility() == View.VISIBLE);
        // Adding the vehicle is the last request that is left before its reply.
        h.leaveBeforeReply(() -> select.btn_add_vehicle.performClick());
    }

    @Test
    public void aProjectIsPickedFromTheListAndTheLoginOpens() {
        h.start();
        h.menu(R.id.nav_projects);
        ListView list = h.waitForScreen(ProjectsActivity.class).getView().findViewById(R.id.projects_list);
        h.waitUntil(() -> list.getChildCount() == 2);
        assertEquals("e-Vplus", ((TextView) list.getChildAt(0).findViewById(R.id.projectlabel)).getText().toString());
        // Tapping the second project opens the login screen.
        list.getChildAt(1).findViewById(R.id.theproject).performClick();
        h.waitForScreen(LoginActivity.class);
    }

    /**
     * Picks the entry with this text, as a tap in the spinner does, once the screen's reply has filled it;
     * then waits until the loading dialogs are closed. Robolectric's setSelection reports the pick at once
     * and the next layout reports it again, so a pick may send its request twice.
     */
    private void choose(Spinner spinner, String entry) {
        // Requires an index above 0, so the spinner's first entry is never picked this way; the
        // wait also covers the reply that fills the adapter.
        h.waitUntil(() -> spinner.getAdapter() != null && indexOf(spinner, entry) > 0);
        spinner.setSelection(indexOf(spinner, entry));
        h.waitUntil(() -> !h.progressShowing());
    }

    private static int indexOf(Spinner spinner, String entry) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Compares with equals, so adapter items have to be Strings equal to the text; no
            // match returns -1.
            if (entry.equals(spinner.getAdapter().getItem(i))) return i;
        }
        return -1;
    }
}
