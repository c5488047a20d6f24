/*
 * Keeps the backend address and the Basic-auth credentials in SecurePreferences. setupContext
 * seeds each key from a string resource only when its stored value is empty, so a value written
 * there later survives app restarts. The getters read the stored values back on every call.
 * setupContext must run before any getter, because the static context stays null until then.
 */
package gr.cytaza.tachograph;

import android.content.Context;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

/**
 * The backend's address and the app's API credentials. setupContext stores them in SecurePreferences
 * from the app's settings (res/values/settings.xml) where none is stored yet; every request reads
 * them from there.
 */
public class ApiHelper {
    private static Context context;

    public static void setupContext(Context c) {
        // The application context is kept rather than the caller's, so the static field never
        // holds on to an activity.
        context = c.getApplicationContext();
        storeSetting("api_url", R.string.api_url);
        storeSetting("api_username", R.string.api_username);
        storeSetting("api_password", R.string.api_password);
        // The global pair starts out equal to the per-user pair, read from the same resources, but
        // it is stored under its own keys and can change separately.
        storeSetting("api_username_global", R.string.api_username);
        storeSetting("api_password_global", R.string.api_password);
    }

    private static void storeSetting(String key, int setting) {
        if (SecurePreferences.getStringValue(context, key, "").isEmpty()) {
            SecurePreferences.setValue(context, key, context.getString(setting));
        }
    }

    public static String getAPI_username() {
        return SecurePreferences.getStringValue(context, "api_username", "");
    }

    public static String getAPI_password() {
        return SecurePreferences.getStringValue(context, "api_password", "");
    }

    public static String getAPI_payment_url() {
        // The path resource is appended on every call, so a changed api_url takes effect at once.
        return SecurePreferences.getStringValue(context, "api_url", "") + context.getString(R.string.api_payment_path);
    }
}
