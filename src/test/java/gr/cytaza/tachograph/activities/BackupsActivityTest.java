/*
 * Drives the backups screen end to end through the Harness. open() registers a user, posts a
 * number of small uploads for them, signs in, navigates to the screen and waits until both the
 * list and the status line have filled. The tests then tap a row's download button, page with the
 * four pager buttons, or cut the network before navigating. shown() turns the visible page into
 * one string of page number and Backup ids, so page() can wait for a whole expected page after
 * each tap before the next one.
 */
package gr.cytaza.tachograph.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import gr.cytaza.tachograph.Harness;
import gr.cytaza.tachograph.R;
import gr.cytaza.tachograph.models.Backup;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J18: the user's uploads page by page, and a row's download. */
@RunWith(RobolectricTestRunner.class)
public class BackupsActivityTest {
    /**
     * Harness for one test; setUp builds it fresh and tearDown stops it.
     */
    Harness h;
    /**
     * Root view of the backups screen, set by open() and read afterwards by shown(), page() and
     * the download test.
     */
    View view;

    @Before
    public void setUp() throws Exception {
        h = new Harness();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    /**
     * The group is passed straight to addUser (0 in the download test, 1 in the paging test);
     * uploads is how many binaries are posted for the new user before sign-in.
     */
    ListAdapter open(int group, int uploads) throws Exception {
        int id = h.addUser(group, "user@example.gr", "secret12", true).get("id").getAsInt();
        // The last byte of each upload is its loop number, so no two files are equal; the single
        // upload in the download test ends in 1, which its assertion checks.
        for (int i = 1; i <= uploads; i++) h.postBinary(id, new byte[]{0x05, 0x04, 0x00, 0x00, 0x01, (byte) i});
        h.storeSession("user@example.gr", "secret12");
        h.start();
        h.menu(R.id.nav_backups);
        view = h.waitForScreen(BackupsActivity.class).getView();
        ListView list = view.findViewById(R.id.backups_list_view);
        // The status line is the first child of the display-info group, not a view with its own
        // id.
        TextView status = (TextView) ((ViewGroup) view.findViewById(R.id.backups_display_info)).getChildAt(0);
        // Both replies that the screen asks for at its start have landed: the page and the status line.
        h.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && status.length() > 0);
        return list.getAdapter();
    }

    @Test
    public void downloadsABackupUnderItsFilename() throws Exception {
        ListAdapter rows = open(0, 1);
        assertEquals(1, rows.getCount());
        // After the page has loaded, the shared preferences hold no BackupsTable key.
        assertFalse(h.prefs().contains("BackupsTable"));

        // getView with a null convertView builds a fresh row for position 0, and a click on its
        // button starts that row's download.
        rows.getView(0, null, view.findViewById(R.id.backups_list_view)).findViewById(R.id.download_backup_button).performClick();
        // The only backup has id 2 in the harness backend, so its file is backup_2.ddd in the
        // public Downloads folder.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "backup_2.ddd");
        // The bytes are read only once the completion toast has shown, so the assertion never sees
        // a file that is still being written.
        h.waitUntil(() -> h.context.getString(R.string.download_completed).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(new byte[]{0x05, 0x04, 0x00, 0x00, 0x01, 1}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void withoutANetworkTheAlertsOkLeadsToTheDemoData() throws Exception {
        h.addUser(0, "user@example.gr", "secret12", true);
        h.storeSession("user@example.gr", "secret12");
        h.start();
        // The network is removed after start() but before navigating, so the screen's connectivity
        // check at its start finds none.
        shadowOf(h.context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        h.menu(R.id.nav_backups);
        h.waitForAlert(R.string.check_internet_connection).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        h.waitForScreen(DisplayDemoDataActivity.class);
    }

    /** "page: ids" as the screen shows it. */
    String shown() {
        ListAdapter rows = ((ListView) view.findViewById(R.id.backups_list_view)).getAdapter();
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) ids.append(' ').append(((Backup) rows.getItem(i)).getId());
        return ((TextView) view.findViewById(R.id.backups_pagination_current_page)).getText() + ":" + ids;
    }

    /**
     * Taps a pager button and waits until its reply has landed, as a user must: until then the loading
     * dialog that the tap shows covers the pager, and a later tap's reply could land before this one.
     */
    void page(int button, String expected) {
        // The request count is taken before the tap, so the wait needs a new backend request and
        // not just a screen that already matches.
        int requests = h.backend.requests.size();
        view.findViewById(button).performClick();
        // The loading dialog is taken right after the click, while it is still the latest one.
        Dialog loading = ShadowDialog.getLatestDialog();
        h.waitUntil(() -> h.backend.requests.size() > requests && !loading.isShowing() && shown().equals(expected));
    }

    @Test
    public void pagesThroughACompanysBackupsNewestFirst() throws Exception {
        open(1, 7);
        // Seven uploads get ids 2 to 8 and a page holds five, newest first: page 1 is 8 to 4 and
        // page 2 is 3 and 2.
        assertEquals("1: 8 7 6 5 4", shown());
        page(R.id.backups_pagination_next_button, "2: 3 2");
        // Next on the last page still sends a request, which page() waits for, but the screen
        // stays on page 2.
        page(R.id.backups_pagination_next_button, "2: 3 2");
        page(R.id.backups_pagination_previous_button, "1: 8 7 6 5 4");
        page(R.id.backups_pagination_last_button, "2: 3 2");
        page(R.id.backups_pagination_first_button, "1: 8 7 6 5 4");
    }
}
