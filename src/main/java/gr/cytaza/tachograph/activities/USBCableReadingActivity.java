/*
 * An empty Activity subclass that adds nothing to Activity.
 */
package gr.cytaza.tachograph.activities;

import android.app.Activity;

public class USBCableReadingActivity extends Activity {
}
