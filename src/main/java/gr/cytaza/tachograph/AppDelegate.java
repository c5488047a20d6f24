/*
 * Stores the application context in a static field during onCreate, so code with no context of its
 * own can reach it; getContext returns null before that.
 */
package gr.cytaza.tachograph;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for the classes that have none of their own (Stripe/*).
 */
public class AppDelegate extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
