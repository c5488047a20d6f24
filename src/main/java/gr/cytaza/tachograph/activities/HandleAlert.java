/*
 * A bare Activity whose onCreate only calls the superclass and sets no content view.
 */
package gr.cytaza.tachograph.activities;

import android.app.Activity;
import android.os.Bundle;

public class HandleAlert extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
