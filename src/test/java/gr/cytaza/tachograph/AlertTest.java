/*
 * Sends the alert receiver a broadcast with a message and checks the toast it shows. It then
 * builds AlertActivity directly with a message and an action and checks the text in its dialog.
 * The Harness is created inside the test, and tearDown stops it.
 */
package gr.cytaza.tachograph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import gr.cytaza.tachograph.activities.AlertActivity;
import gr.cytaza.tachograph.receivers.AlertReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J28: the alert receiver's toast for a broadcast with "message", and AlertActivity's dialog. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    Harness h;

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void aBroadcastWithAMessageShowsTheToastAndTheAlertShowsItsDialog() throws Exception {
        h = new Harness();
        h.start();
        h.activity.sendBroadcast(new Intent(h.activity, AlertReceiver.class).putExtra("message", "Your subscription ends in 3 days"));
        // The receiver runs only when the looper runs, so the toast is read after idle.
        h.idle();
        // The toast shows a fixed title, not the broadcast's message text.
        assertEquals("Subscription expiration", ShadowToast.getTextOfLatestToast());

        // AlertActivity is built on its own, apart from the app started above; setup takes it to
        // the resumed state, so its dialog is already showing.
        Robolectric.buildActivity(AlertActivity.class, new Intent().putExtra("message", "Your subscription ends in 3 days").putExtra("action", "Renew")).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Your subscription ends in 3 days", ((TextView) dialog.findViewById(R.id.alarm_message)).getText().toString());
        assertEquals("Renew", ((TextView) dialog.findViewById(R.id.alarm_action)).getText().toString());
    }
}
