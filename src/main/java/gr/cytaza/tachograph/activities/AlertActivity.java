/*
 * Shows a dialog with a message and an action label taken from the launching intent's "message"
 * and "action" extras, over the subscriptions layout.
 */
package gr.cytaza.tachograph.activities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import gr.cytaza.tachograph.R;

public class AlertActivity extends Activity {

    private String actionText;
    private String message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The activity shows the subscriptions layout behind the dialog.
        setContentView(R.layout.subscriptions);
        message = getIntent().getStringExtra("message");
        actionText = getIntent().getStringExtra("action");

        final Dialog dialog = new Dialog(this);
        // Both TextViews are looked up in the dialog's own layout, not the activity's, which is
        // why findViewById is called on the dialog.
        dialog.setContentView(R.layout.general_alert);

        TextView alarmMessage = dialog.findViewById(R.id.alarm_message);
        alarmMessage.setText(message);

        TextView alarmAction = dialog.findViewById(R.id.alarm_action);
        alarmAction.setText(actionText);

        dialog.show();
    }

}
