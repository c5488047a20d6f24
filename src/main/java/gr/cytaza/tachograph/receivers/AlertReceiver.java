/*
 * Reacts to each received broadcast by showing a long toast with the fixed text "Subscription
 * expiration" in the given context.
 */
package gr.cytaza.tachograph.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class AlertReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // getExtras() returns null for an intent without extras, so such a broadcast throws
        // NullPointerException on the next line.
        Bundle bundle = intent.getExtras();

        String message = bundle.getString("message");
        String action = bundle.getString("action");
        long currentTime = System.currentTimeMillis();

        Toast.makeText(context, "Subscription expiration", Toast.LENGTH_LONG).show();
    }
}
