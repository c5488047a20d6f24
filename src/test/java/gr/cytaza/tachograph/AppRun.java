/*
 * Runs the app once so its first screen can be inspected by hand. It starts the Backend with the
 * API credentials and with the port taken from the api_url resource, then builds MainActivity and
 * lets the main looper run the queued work. It then prints the current screen's class, every
 * visible text view in that screen and each drawer menu title, and stops the backend.
 */
package gr.cytaza.tachograph;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app (README): the stand-in backend on the port of the api_url setting, then MainActivity,
 * and prints what its first screen holds. Not part of the test run (its name doesn't end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Backend backend = new Backend(context.getString(R.string.api_username), context.getString(R.string.api_password));
        // Only the port of api_url is used, so the app's requests to that URL reach this backend.
        backend.start(Uri.parse(context.getString(R.string.api_url)).getPort());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the posted work so the first screen's fragment is in place before findFragmentById
        // looks it up.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment).getClass().getSimpleName());
        print(activity.findViewById(R.id.content_fragment));
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        backend.stop();
    }

    private void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            // An empty text view prints its hint in brackets instead, so empty form fields still
            // show their labels.
            System.out.println(view.getClass().getSimpleName() + ": " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            // Walks child views depth first, so the text views print in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
