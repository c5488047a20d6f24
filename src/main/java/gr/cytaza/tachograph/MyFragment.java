/*
 * A Fragment that bundles helpers for the app's screens. Most of its state lives in the default
 * SharedPreferences, under keys such as UserID, UserType, UserMobileVerified, latitude/longitude
 * and CheckSubTimestamp, which location listeners, Volley callbacks and dialogs write and later
 * read. Network calls build their URL from the "api_url" entry in SecurePreferences, send Basic or
 * common headers, and on success store fields into preferences, show dialogs, or replace the
 * fragment in R.id.content_fragment. onCreate must run first: it builds the subscription and
 * backup dialogs that the later check and show methods use, and it starts a timer that re-checks
 * the subscription every fifteen minutes.
 */
package gr.cytaza.tachograph;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.navigation.NavigationView;
import com.stripe.android.PaymentSession;
import com.stripe.android.PaymentSessionData;
import com.stripe.android.Stripe;
import com.stripe.android.model.Customer;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import gr.cytaza.tachograph.activities.BackupsActivity;
import gr.cytaza.tachograph.activities.CompanyHome;
import gr.cytaza.tachograph.activities.DisplayDemoDataActivity;
import gr.cytaza.tachograph.activities.DriverAccountActivity;
import gr.cytaza.tachograph.activities.HomeActivityDriver;
import gr.cytaza.tachograph.activities.LoginActivity;
import gr.cytaza.tachograph.activities.SubscriptionPricingsActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFragment extends Fragment {
    private static final int CARSHARING_PROFILE_DISCONNECTED = 21;
    /**
     * String flag that stays "0" until either location listener from getGPSPermissions receives a
     * fix, then becomes "1".
     */
    String got_location = "0";
    /**
     * Static, so one reference is shared by every instance of this class and its subclasses rather
     * than held per fragment.
     */
    public static View view;
    private int mState = CARSHARING_PROFILE_DISCONNECTED;
    /**
     * Request code for the fine-location permission request made in getGPSPermissions, so the
     * permission result can be matched to that request.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 3;
    /**
     * Set from LocationManager in getGPSPermissions. Together with network_enabled it decides
     * which listeners are registered and whether the no-GPS alert is shown.
     */
    boolean gps_enabled = false;
    boolean network_enabled = false;
    /**
     * Both listeners are created together in getGPSPermissions. onDestroy treats a non-null
     * locationListenerGps as the sign that both exist and may need removing.
     */
    LocationListener locationListenerGps;
    LocationListener locationListenerNetwork;
    private static final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 1;
    private static final int MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN = 2;
    private static final int CONNECT_NONE = 1;
    public static final String TAG = "MyFragment";
    public static final String RETURN_URL = "http://carshare.example/";
    PaymentSession mPaymentSession;
    PaymentSessionData mPaymentSessionData;
    Customer mCustomer;
    boolean paymentSessionInitialized;
    public Stripe stripe;
    private PaymentSession paymentSession;

    /**
     * Disables and hides each top-level item of the given menu, so the items can neither be seen
     * nor triggered. Any exception, such as a null context after detach, is printed and swallowed,
     * which can leave the loop part-way done. The UserID read here is only logged.
     */
    public void deactivateMenuItems(NavigationView navigationView) {
        try {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            Log.wtf("UserID",SP.getString("UserID","0"));
            Menu m = navigationView.getMenu();
            for (int i = 0; i < m.size(); i++) {
                MenuItem item = m.getItem(i);
                item.setEnabled(false);
                item.setVisible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the drawer's NavigationView in the host activity, so it needs the fragment to be
     * attached; a detached fragment has no activity and the lookup fails.
     */
    public void closeMenu() {
        Activity activity = getActivity();
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        navigationView.getMenu().close();
    }

    /**
     * Unlike deactivateMenuItems, this only hides items and leaves them enabled. It finds the
     * NavigationView itself through the host activity, and any failure, including a detached
     * fragment, is printed and ignored.
     */
    public void hideMenuItems() {
        try {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
            Log.wtf("UserID",SP.getString("UserID","0"));
            Activity activity = getActivity();
            NavigationView navigationView = activity.findViewById(R.id.nav_view);
            Menu m = navigationView.getMenu();
            for (int i = 0; i < m.size(); i++) {
                MenuItem item = m.getItem(i);
                item.setVisible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one user record and, when the server returns a real user, hands the whole response
     * to Helpers.setDefaultsForUser to store in preferences. The driver id is appended to the URL
     * as given, so an id of 42 requests <api_url>/api/user/42. Errors are only printed, so callers
     * get no signal of failure.
     */
    public void getDriver(final View v, String driver_id) {
        final String finalDriverId = driver_id;
        String API_URL = SecurePreferences.getStringValue(getContext(),"api_url","") + "/api/user/" + finalDriverId;
        // The queue is stopped once its request is done, so that its threads end.
        RequestQueue queue = Volley.newRequestQueue(getContext());
        // The listener fires after the request finishes, whether it succeeded or failed, so each
        // call starts and then stops its own queue.
        queue.addRequestFinishedListener(request -> queue.stop());
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, API_URL, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Reads users[0].id. An empty or missing "users" array throws
                            // JSONException, which the catch below swallows, and an id of "0" is
                            // treated as no user, so preferences are left unchanged.
                            if (!response.getJSONArray("users").getJSONObject(0).getString("id").toString().equals("0")) {
                                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                Helpers.setDefaultsForUser(response, SP);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Credentials are joined as "user:password" and Base64-encoded without line
                // wrapping so the header stays on one line; for example "a:b" becomes "Basic
                // YTpi".
                String creds = String.format("%s:%s", ApiHelper.getAPI_username(), ApiHelper.getAPI_password());
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type","application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };
        // Twenty-second timeout with zero retries, so each call makes exactly one attempt; the
        // backoff multiplier only matters for retries and has no effect here.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsObjRequest);
    }

    public void getGPSPermissions() {
        // If fine location is not granted, this only requests it and returns without registering
        // listeners, so the method has to be called again once permission is given.
        if (getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        } else {
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // With both providers off the user is asked to open location settings. Listeners are
            // still created below but registered for neither provider.
            if (!gps_enabled && !network_enabled) {
                buildAlertMessageNoGps();
            }
            locationListenerNetwork = new LocationListener() {
                // The editor is created once, when the listener object is built, and reused for
                // every fix. Each apply persists asynchronously, so a read right after a fix can
                // still see the old coordinates.
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor edit = SP.edit();

                @Override
                public void onLocationChanged(Location loc) {
                    loc.getAccuracy();
                    // Coordinates are stored as decimal strings, for example "22.940685".
                    // checkUserStatus later reads them back under these keys, with "0" as the
                    // default.
                    String longitude = String.valueOf(loc.getLongitude());
                    String latitude = String.valueOf(loc.getLatitude());
                    // Edit shared preferences
                    edit.putString("longitude", longitude.toString());
                    edit.putString("latitude", latitude.toString());
                    edit.apply();

                    got_location = "1";

                }

                @Override
                public void onProviderDisabled(String provider) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };

            locationListenerGps = new LocationListener() {
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor edit = SP.edit();

                @Override
                public void onLocationChanged(Location loc) {
                    loc.getAccuracy();
                    String longitude = String.valueOf(loc.getLongitude());
                    String latitude = String.valueOf(loc.getLatitude());
                    // Edit shared preferences
                    edit.putString("longitude", longitude.toString());
                    edit.putString("latitude", latitude.toString());
                    edit.apply();

                    got_location = "1";
                }

                @Override
                public void onProviderDisabled(String provider) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };

            // Network fixes are requested at most every 1500 ms and GPS fixes every 5000 ms. A
            // minimum distance of 0 means even a stationary device keeps reporting at those
            // intervals.
            if (network_enabled == true) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1500, 0, locationListenerNetwork);
            }
            if (gps_enabled == true) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, locationListenerGps);
            }
        }
    }

    public void redirectFragment(MyFragment fragment, long milliseconds) {
        // Posting to the main looper lets a background thread call this. The transaction runs when
        // the delay ends, so the fragment must still be attached then or there is no fragment
        // manager to use.
        Looper looper = Looper.getMainLooper();
        new Handler(looper).postDelayed(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                // addToBackStack lets Back return to the replaced screen. The four animations
                // cover enter, exit and their reverse on pop.
                ft.replace(R.id.content_fragment, fragment).addToBackStack(null);
                ft.commit();
            }
        }, milliseconds);
    }

    /**
     * Both dialogs are built in onCreate. checkLatestBackup, showSubscriptionExpiringDialog and
     * showBackupExpiringDialog dereference them, so those methods must run after onCreate.
     */
    private Dialog subscriptionDialog;
    private Dialog backupDialog;

    /**
     * Seeds fixed project settings, sets the drawer avatar, checks the blocked state, rebuilds the
     * drawer menu by user type, prepares the two reusable alert dialogs and starts the periodic
     * subscription check. It uses getActivity() directly, so the host activity's layout must
     * already contain edit_avatar and nav_view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor edit = SP.edit();
        String UserID = SP.getString("UserID", "0");

        // These project values are overwritten on every creation, so any other value stored under
        // these keys is replaced here.
        edit.putString("ProjectID", "1");
        edit.putString("ProjectLogo", "logo.png");
        edit.putString("ProjectLabel", "e-Vplus");
        edit.putString("ProjectInvoiceLogo", "logo.png");
        edit.putString("ProjectWhiteLogo", "logo600white.png");
        edit.putString("ProjectColor", "rgba(0,173,227,1)");
        edit.putString("ProjectLat", "40.632896");
        edit.putString("ProjectLng", "22.940685");
        edit.apply();

        ((ImageView)getActivity().findViewById(R.id.edit_avatar)).setImageResource(R.drawable.odobox_logo);

        hideMenuItems();
        // Shows a non-cancelable blocked-account dialog when UserDisability is "1"; otherwise it
        // does nothing.
        checkDisability();
        // Update the menu to merge the already logged in menu.
        Activity activity = getActivity();
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        String UserMobileVerified = SP.getString("UserMobileVerified", "0");

        // A missing UserMobileVerified defaults to "0", so a user who never verified is treated as
        // unverified.
        if (UserMobileVerified.equals("0")) {
            deactivateMenuItems(navigationView);
        }

        Menu menu = navigationView.getMenu();
        menu.clear();
        // UserType mapping: "0" gives the driver menu, "1" the company menu, "2" or "3" the admin
        // menu, and anything else, including a missing key read as "-1", the logged-out menu.
        // updateNavigationView uses the same mapping.
        if (SP.getString("UserType", "-1").equals("0")) {
            navigationView.inflateMenu(R.menu.menu_driver);
        } else if (SP.getString("UserType", "-1").equals("1")) {
            navigationView.inflateMenu(R.menu.menu_company);
        } else if (SP.getString("UserType", "-1").equals("2") || SP.getString("UserType", "-1").equals("3")) {
            navigationView.inflateMenu(R.menu.menu_admin);
        } else {
            navigationView.inflateMenu(R.menu.menu_logged_out);
        }

        String UUID = SP.getString("UserID","");

       // Subscription Expiry dialog
        subscriptionDialog = new Dialog(getContext());
        // The title feature has to be requested before setContentView, because Android rejects
        // window feature requests once content has been added.
        subscriptionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        subscriptionDialog.setContentView(R.layout.general_alert);
        subscriptionDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog){
                // commit writes synchronously, so SubDialogOpen is "0" on disk by the time the
                // dismiss callback returns.
                SP.edit().putString("SubDialogOpen","0").commit();
            }
        });

        // Backup Download dialog
        backupDialog = new Dialog(getContext());
        // Uses the same general_alert layout as the subscription dialog. showBackupExpiringDialog
        // fills its text and button each time it is shown.
        backupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        backupDialog.setContentView(R.layout.general_alert);
        backupDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog){
                // Dismissing the backup dialog resets BackupDialogOpen, which checkLatestBackup
                // sets to "1" when it shows the dialog.
                SP.edit().putString("BackupDialogOpen","0").commit();
            }
        });

        // Runs on its own background thread. The first check comes 5 seconds after creation and
        // later ones every 900 seconds, whether or not the fragment is still visible.
        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutorService.scheduleAtFixedRate(new Runnable(){
            @Override
            public void run() {
                // In this class CheckSubTimestamp is written by getLatestSubscription and
                // checkLatestBackup. With no stored timestamp, timeDiff stays -1 and the request
                // below is skipped.
                String CheckSubTimestamp = SP.getString("CheckSubTimestamp", "");
                String UUID = SP.getString("UserID","");
                long timeDiff = -1;
                // The pattern matches the one used when the timestamp is saved, and both use the
                // default time zone, so the difference is taken in consistent local time.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                try {
                    if (!CheckSubTimestamp.equals("")){
                        Date date1 = format.parse(CheckSubTimestamp);

                        Date date2 = new Date();
                        // Example: stored 10:00:00 and now 10:16:40 gives 1,000,000 ms, that is
                        // timeDiff 1000 s, which passes the 900 s threshold.
                        long difference = date2.getTime() - date1.getTime();
                        timeDiff = difference/1000;
                    }

                    // The request needs at least fifteen minutes since the last recorded check and
                    // a non-empty UserID. A malformed timestamp throws ParseException, is printed,
                    // and skips this run.
                    if (timeDiff >= (60 * 15) && !UUID.equals("")){
                        // Called from the executor thread. Volley sends the request on its own
                        // threads and delivers the response callback on the main thread.
                        getLatestSubscription(getContext(), UUID);
                    }
                }catch (ParseException e){
                    e.printStackTrace();
                }
            }
        }, 5, 60*15, TimeUnit.SECONDS);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Any stored value other than "0" counts as verified. A missing key reads as "0", so it counts
     * as unverified.
     */
    protected boolean userMobileIsVerified(SharedPreferences SP){
        String userMobileVerified = SP.getString("UserMobileVerified", "0");
        return !userMobileVerified.equals("0")? true : false;
    }

    protected void checkIfUserIsVerified(String userMobileVerified){
        if (userMobileVerified.equals("0")){
            // A delay of 0 still posts the replacement to the main looper, so it runs after the
            // current main-thread work finishes.
            redirectFragment(new VerificationActivity(),0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding the menu on every resume picks up a UserType that changed while this screen
        // was in the background.
        NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
        updateNavigationView(navigationView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the location updates getGPSPermissions asked for (it makes both listeners together).
        if (locationListenerGps != null) {
            // Both listeners are removed together because getGPSPermissions creates both. If
            // permission was missing when that ran, the listeners are null and this block is
            // skipped.
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(locationListenerNetwork);
            locationManager.removeUpdates(locationListenerGps);
        }
    }

    /**
     * Requests the user's latest subscription state and stores the returned "info" code as
     * "status". The timestamp is saved before the request goes out, so a failed or slow request
     * still resets the fifteen-minute window the onCreate timer measures.
     */
    protected void getLatestSubscription(Context context, final String UUID){
        String API_URL = SecurePreferences.getStringValue(getContext(), "api_url", "");

        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

        Date dateTime = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDateTime = dateFormat.format(dateTime);

        // Saves the current datetime of the subscription check.
        SP.edit().putString("CheckSubTimestamp", currentDateTime).apply();

        // The UUID is appended as given, so an empty id produces a URL ending in
        // "/latest_subscription/".
        API_URL += "/api/user/latest_subscription/" + UUID;
        RequestQueue queue = Volley.newRequestQueue(getContext());
        queue.addRequestFinishedListener(request -> queue.stop());
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, API_URL, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String info = response.getString("info").toString();
                            String info_response = "";

                            // "-1" means no subscription. For any other code, days, hours and
                            // minutes are read first, and if one is missing getString throws, so
                            // "status" is not saved for that response.
                            if (info.equals("-1"))
                                info_response = getString(R.string.no_subscription);
                            else {
                                String days, hours, minutes;
                                days = response.getString("days").toString();
                                hours = response.getString("hours").toString();
                                minutes = response.getString("minutes").toString();
                                if (info.equals("1"))
                                    info_response = getString(R.string.subscription_expiring);
                                if (info.equals("2"))
                                    info_response = getString(R.string.subscription_expired);
                            }
                            // commit writes synchronously, so the new status is on disk before the
                            // callback returns.
                            SP.edit().putString("status", info).commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                String creds = String.format("%s:%s", ApiHelper.getAPI_username(), ApiHelper.getAPI_password());
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type","application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };
        queue.add(jsObjRequest);
    }

    /**
     * Requests the latest backup state, stores its "info" code as "status_backup" and, when the
     * conditions below hold, shows both alert dialogs. It writes the same CheckSubTimestamp key as
     * getLatestSubscription, so a backup check also postpones the next periodic subscription
     * check.
     */
    protected void checkLatestBackup(Context context, final String UUID){
        String API_URL = SecurePreferences.getStringValue(getContext(), "api_url", "");

        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

        Date dateTime = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDateTime = dateFormat.format(dateTime);

        // Saves the current datetime of the check.
        SP.edit().putString("CheckSubTimestamp", currentDateTime).apply();

        API_URL += "/api/user/latest_backup/" + UUID;
        RequestQueue queue = Volley.newRequestQueue(getContext());
        queue.addRequestFinishedListener(request -> queue.stop());
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, API_URL, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String info = response.getString("info").toString();
                            // A response without "count" is treated as count "0", which later
                            // keeps the dialogs hidden.
                            String count = response.has("count") ? response.getString("count") : "0";
                            String info_response = "";
                            if (info.equals("-1"))
                                info_response = getString(R.string.backup_not_downloaded);
                            // For code "1", days, hours and minutes must all be present; if any is
                            // missing, getString throws and the status is not saved.
                            if (info.equals("1")){
                                info_response = getString(R.string.backup_should_download_soon);
                                String days = response.getString("days").toString();
                                String hours = response.getString("hours").toString();
                                String minutes = response.getString("minutes").toString();
                            }
                            // The value saved here equals info, so the check below compares info
                            // itself against "0".
                            SP.edit().putString("status_backup", info).commit();

                            if (!SP.getString("status_backup", "").equals("0") && !SP.getString("UserID", "").equals("")) {
                                if (info != null) {
                                    String DialogOpen = SP.getString("BackupDialogOpen","");
                                    // Dialogs appear when the backup dialog is not already
                                    // showing, info is not "-2", count is not "0" and the mobile
                                    // number is verified. Example: info "1" with count "3" for a
                                    // verified user shows them; info "-1" with no count does not.
                                    if (!backupDialog.isShowing() && !info.equals("-2") && !count.equals("0") && userMobileIsVerified(SP)) {
                                        // Both dialogs receive the same backup code, and each maps
                                        // it with its own table: "-1" and "1" have texts in both,
                                        // while "2" has a text only in the subscription dialog.
                                        showSubscriptionExpiringDialog(info);
                                        showBackupExpiringDialog(info);
                                        // Records that the backup dialog is open. Its dismiss
                                        // listener set in onCreate resets the key to "0".
                                        SP.edit().putString("BackupDialogOpen","1").commit();
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                String creds = String.format("%s:%s", ApiHelper.getAPI_username(), ApiHelper.getAPI_password());
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                headers.put("Content-Type","application/json");
                headers.put("Authorization", auth);
                return headers;
            }
        };
        queue.add(jsObjRequest);
    }

    /**
     * Maps a status code to a message: "-1" gives no_subscription, "1" subscription_expiring, "2"
     * subscription_expired. Any other code leaves the message null, which the TextView shows as
     * empty. It then wires the button to open SubscriptionPricingsActivity.
     */
    public void showSubscriptionExpiringDialog(String status){
        String buttonText = this.getResources().getString(R.string.subscription_renew);
        String message = null;

        if (status.equals("-1")){
            message  = this.getResources().getString(R.string.no_subscription);
        } else if (status.equals("1")){
            message = this.getResources().getString(R.string.subscription_expiring);
        } else if (status.equals("2")){
            message = this.getResources().getString(R.string.subscription_expired);
        }

        // Looks inside the dialog whose content was set in onCreate, so calling this before
        // onCreate fails on a null dialog.
        View notificationLayout = subscriptionDialog.findViewById(R.id.general_alert_container);
        TextView messageText = notificationLayout.findViewById((R.id.alarm_message));
        Button actionButton = notificationLayout.findViewById((R.id.alarm_action));
        messageText.setText(message);
        actionButton.setText(buttonText);
        // The click listener is replaced on every call, so only the latest one is active. The
        // button closes the dialog before replacing the content fragment.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscriptionDialog.dismiss();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                ft.replace(R.id.content_fragment, new SubscriptionPricingsActivity()).addToBackStack(null);
                ft.commit();
            }
        });
        // A dialog that is already open is not shown a second time, and status "0" never opens it,
        // though its text is still updated.
        if (!subscriptionDialog.isShowing()) {
            if (!status.equals("0"))
            subscriptionDialog.show();
        }
    }

    public void showBackupExpiringDialog(String status){
        String buttonText = this.getResources().getString(R.string.backup_download);
        String message = null;

        // Only "-1" and "1" have messages. Other codes, such as "2", leave the message null and
        // the text empty.
        if (status.equals("-1")){
            message  = this.getResources().getString(R.string.backup_not_downloaded);
        } else if (status.equals("1")){
            message = this.getResources().getString(R.string.backup_should_download_soon);
        }

        View notificationLayout = backupDialog.findViewById(R.id.general_alert_container);
        TextView messageText = notificationLayout.findViewById((R.id.alarm_message));
        Button actionButton = notificationLayout.findViewById((R.id.alarm_action));
        messageText.setText(message);
        actionButton.setText(buttonText);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backupDialog.dismiss();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                ft.replace(R.id.content_fragment, new BackupsActivity()).addToBackStack(null);
                ft.commit();
            }
        });
        // Same guard as the subscription dialog: no duplicate show, and status "0" keeps it
        // closed.
        if (!backupDialog.isShowing()) {
            if (!status.equals("0"))
            backupDialog.show();
        }
    }

    /**
     * Checks the user type and updates the navigation menu.
     * @param navigationView
     */
    public void updateNavigationView(NavigationView navigationView) {
        // Clears and reinflates the drawer menu and sets the header avatar according to UserType,
        // using the same mapping as onCreate. A null NavigationView or a missing header makes it a
        // no-op. The first header view is cast to LinearLayout, so a different root type would
        // throw ClassCastException.
        Log.wtf("updateNavigationView", "RunCardReader");
        // Load the shared preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String userid = sharedPref.getString("UserID", "0");

        if(navigationView != null) {
            LinearLayout headerView = (LinearLayout)navigationView.getHeaderView(0);
            if(headerView != null) {
                ImageView avatar = headerView.findViewById(R.id.edit_avatar);
                if(sharedPref.getString("UserType", "-1").equals("0")) {
                    navigationView.getMenu().clear(); //clear old inflated items.
                    navigationView.inflateMenu(R.menu.menu_driver);
                    avatar.setImageResource(R.drawable.user_solid);
                } else if(sharedPref.getString("UserType", "-1").equals("1")) {
                    navigationView.getMenu().clear(); //clear old inflated items.
                    navigationView.inflateMenu(R.menu.menu_company);
                    avatar.setImageResource(R.drawable.company);
                } else if(sharedPref.getString("UserType", "-1").equals("2") || sharedPref.getString("UserType", "-1").equals("3")) {
                    navigationView.getMenu().clear(); //clear old inflated items.
                    navigationView.inflateMenu(R.menu.menu_admin);
                    avatar.setImageResource(R.drawable.admin);
                } else {
                    navigationView.getMenu().clear(); //clear old inflated items.
                    navigationView.inflateMenu(R.menu.menu_logged_out);
                    avatar.setImageResource(R.drawable.odobox_logo);
                }
                TextView info = headerView.findViewById(R.id.TheName);
            }
        }
    }

    /**
     * Creates an alert that asks the user to enable the GPS.
     */
    void buildAlertMessageNoGps() {
        // Builds a non-cancelable dialog, so the user has to pick Yes or No.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.MyDialog);
        builder.setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.code_yes), new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        // Request code 12321 ties this settings screen to onActivityResult, which
                        // re-shows this alert if GPS is still off when the user returns.
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),12321);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.code_no), new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        // No closes the alert and hides the drawer items, leaving the user on the
                        // current screen.
                        dialog.cancel();
                        hideMenuItems();
                        getFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    }
                });
        final AlertDialog alert = builder.create();
        alert.setTitle(getResources().getString(R.string.code_gps_request));
        alert.setMessage(getResources().getString(R.string.code_gps_request_text));
        alert.setIcon(R.drawable.odobox_logo);
        alert.show();
    }

    /**
     * Creates a custom dialog of standard size having parameter values as dialog dimensions
     * @param layout
     * @param dialogWidth Width of the dialog
     * @param dialogHeight Height of the dialog
     */
    protected Dialog customDialog(int layout, int dialogWidth, int dialogHeight) {

        // Resolves each dimension before use. -1 means the stored device size from preferences and
        // 0 means WRAP_CONTENT; any other value is taken as pixels. Because -1 equals
        // MATCH_PARENT, passing that constant gives the stored device size, not a match-parent
        // window.
        Dialog dialog = new Dialog(getActivity());
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

        if (dialogWidth==-1) {
            // Device sizes are stored as float strings, so "1080.0" parses to 1080. A missing key
            // reads as "0" and then falls through to WRAP_CONTENT below.
            dialogWidth = (int)Float.parseFloat(sharedPref.getString("DEVICE_WIDTH", "0"));
        }

        if (dialogWidth==0) {
            dialogWidth = WindowManager.LayoutParams.WRAP_CONTENT;
        }

        if (dialogHeight==-1) {
            dialogHeight = (int)Float.parseFloat(sharedPref.getString("DEVICE_HEIGHT", "0"));
        }

        if (dialogHeight==0) {
            dialogHeight = WindowManager.LayoutParams.WRAP_CONTENT;
        }

        // The title feature has to be requested before setContentView below, because Android
        // rejects feature requests after content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = dialogWidth - (int) (dialogWidth * 0);
        // The height is reduced to 30 percent of the resolved value, rounded up; the width
        // subtracts zero and stays as resolved. Example: a stored height of 2000 gives ceil(2000 -
        // 1400) = 600 px. WRAP_CONTENT is kept as it is.
        lp.height = dialogHeight == WindowManager.LayoutParams.WRAP_CONTENT ? dialogHeight : (int)Math.ceil(dialogHeight - dialogHeight * 0.7);
        // A tap outside the dialog or the Back key closes it.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(layout);
        // The layout parameters are applied after the content is set, so the computed width and
        // height replace the window defaults copied above.
        dialog.getWindow().setAttributes(lp);

        return dialog;

    }

    protected boolean appropriateBatteryLevel(int threshold) {
        BatteryManager mBatteryManager = (BatteryManager)getContext().getSystemService(Context.BATTERY_SERVICE);
        // CAPACITY is the remaining charge as a percentage from 0 to 100.
        int level = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        // The threshold is inclusive: a level of 20 with a threshold of 20 returns true, and 19
        // returns false.
        return ( level >= threshold ) ? true : false;
    }

    /**
     * Handles the return from the location settings screen opened by buildAlertMessageNoGps. Other
     * request codes fall through to the superclass only.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // check for the results of the start activity for result from the GPS popup.
        if(requestCode == 12321) {
            // Only the GPS provider is checked. A device with just network location enabled still
            // gets the alert again.
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
                buildAlertMessageNoGps();
            }
        }
    }

    void checkDisability() {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Any value other than "1", including a missing key, skips the dialog entirely.
        if(SP.getString("UserDisability","0").equals("1")) {
            AlertDialog.Builder builder = new
                    AlertDialog.Builder(getActivity(), R.style.MyDialog);
            // The empty listener is replaced after show() through getButton, because a builder
            // listener makes AlertDialog close on click, while the replacement keeps it open so
            // the call can be retried.
            builder.setNeutralButton(getResources().getString(R.string.code_call_support),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            // Logout clears the stored user profile and navigates to the login screen.
            builder.setNegativeButton(getResources().getString(R.string.code_logout), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                    final SharedPreferences.Editor edit = SP.edit();
                    String UserID = SP.getString("UserID", "0");
                    edit.putString("PaymentAmount","");
                    edit.remove("UserID");
                    edit.remove("UserFirstname");
                    edit.remove("UserLastname");
                    edit.remove("UserEmail");
                    edit.remove("UserMobile");
                    edit.remove("UserMobileMain");
                    edit.remove("UserMobilePrefix");
                    edit.remove("UserMobileNameCode");
                    edit.remove("UserMobileVerified");
                    edit.remove("UserPaymentVerified");
                    edit.remove("UserLicenceVerified");
                    edit.remove("UserBalance");
                    edit.remove("UserNotifications");
                    edit.remove("UserType");
                    edit.remove("UserVIP");
                    edit.remove("UserAvatar");
                    edit.remove("UserLicenceImages");
                    edit.remove("RentalsTable");
                    edit.remove("PaymentsTable");
                    edit.remove("PaymentAmount");
                    edit.remove("UserDisability");
                    edit.remove("UserSubscriptionExpiry");
                    // commit is synchronous, so the cleared keys are already gone when
                    // hideMenuItems and the login screen read preferences.
                    edit.commit();
                    hideMenuItems();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    ft.replace(R.id.content_fragment, new LoginActivity()).addToBackStack(null);
                    ft.commit();
                }
            });
            // setCancelable(false) below blocks Back and outside taps, so one of the buttons has
            // to be used.
            final AlertDialog dialogDis = builder.create();
            dialogDis.setTitle(getResources().getString(R.string.code_blocked));
            dialogDis.setMessage(getResources().getString(R.string.code_blocked_text));
            dialogDis.setIcon(R.drawable.odobox_logo);
            dialogDis.setCancelable(false);
            dialogDis.show();
            // getButton returns the real button only once the dialog has been shown, so this
            // lookup must stay after show().
            Button b = dialogDis.getButton(AlertDialog.BUTTON_NEUTRAL);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean telResult = false;
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:+300000000000"));

                    // Without CALL_PHONE, the first tap asks for the permission under request code
                    // 10 and makes no call; a later tap after granting places it.
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED){
                        ActivityCompat.requestPermissions(
                                getActivity(),
                                new String[] {Manifest.permission.CALL_PHONE},
                                10
                        );
                    } else {
                        try {
                            // SecurityException is caught in case the permission is revoked
                            // between the check and the call.
                            startActivity(callIntent);
                        } catch(SecurityException e) {
                            e.printStackTrace();
                        }
                    }
                    if (telResult == true){
                        dialogDis.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Converts minutes to a readable text for client.
     * @param minutes Minutes
     */
    public String calcTime(int minutes) {
        // Splits a minute count into hours and minutes and joins them with localized singular or
        // plural words. Example: 125 gives 2 hours and 5 minutes, 60 gives "1 hour", and 0 gives
        // "0 minutes".
        int hours = 0;
        String toReturn = "";
        Log.wtf("Minutes Balance", String.valueOf(minutes));
        // Integer division already truncates, so Math.floor does not change the result. For
        // negative input Java truncates toward zero, so -5 gives 0 hours and -5 minutes.
        hours = (int)Math.floor(minutes/60);
        minutes = (int)Math.floor(minutes%60);
        Log.wtf("Hours", String.valueOf(hours));
        Log.wtf("Minutes", String.valueOf(minutes));
        String hour = getResources().getString(R.string.text_hour);
        String hours_ = getResources().getString(R.string.text_hours);
        String minute = getResources().getString(R.string.text_minute);
        String minutes_ = getResources().getString(R.string.text_minutes);
        String and = getResources().getString(R.string.text_and);
        // Zero minutes are dropped only when there are hours; with no hours the minute count is
        // always printed, even when it is 0.
        if (hours>0) {
            if (hours==1) {
                // hour
                if (minutes==0) {
                    // no minutes - single hour
                    toReturn = hours + " " + hour;
                } else if (minutes==1) {
                    // single minute
                    toReturn = hours + " " + hour + " " + and + " " + minutes+ " " + minute;
                } else {
                    // multiple minutes
                    toReturn = hours + " " + hour + " " + and + " " + minutes+ " " + minutes_;
                }
            } else {
                // hours
                if (minutes==0) {
                    // no minutes - multiple hours
                    toReturn = hours + " " + hours_;
                } else if (minutes==1) {
                    // single minute
                    toReturn = hours + " " + hours_+ " " + and + " " + minutes+ " " + minute;
                } else {
                    // multiple minutes
                    toReturn = hours + " " + hours_+ " " + and + " " + minutes+ " " + minutes_;
                }
            }
        } else {
            // no hours
            if (minutes==1) {
                // single minute
                toReturn = minutes + " " + minute;
            } else {
                // multiple minutes
                toReturn = minutes + " " + minutes_;
            }
        }

        Log.wtf("To return",String.valueOf(toReturn));
        return toReturn;
    }

    public String daysToText(int days) {
        String toReturn = "";
        // Years count as 365 days and months as 30 days, so these are approximations and not
        // calendar dates. Example: 400 becomes 1 year and 35 days, then 1 month and 5 days.
        int years = (int)Math.floor(days/365);
        days -= years*365;
        int months = (int)Math.floor(days/30);
        days -= months*30;
        String day = getResources().getString(R.string.text_day);
        String days_ = getResources().getString(R.string.text_days);
        String month = getResources().getString(R.string.text_month);
        String months_ = getResources().getString(R.string.text_months);
        String year = getResources().getString(R.string.text_year);
        String years_ = getResources().getString(R.string.text_years);
        String and = getResources().getString(R.string.text_and);

        String yearString = "";
        String monthString = "";
        String daysString = "";

        if (years>0) {
            // year
            if (years==1) {
                yearString = years + " " + year;
            } else {
                yearString = years + " " + years_;
            }
        }

        if (months>0) {
            // month
            if (months==1) {
                monthString = months + " " + month;
            } else {
                monthString = months + " " + months_;
            }
        }

        if (days>0) {
            // days
            if (days==1) {
                daysString = days + " " + day;
            } else {
                daysString = days + " " + days_;
            }
        }


        // With years and months present, a trailing day count turns the year separator into a
        // comma. Example: 400 gives "1 year, 1 month and 5 days", while 395 gives "1 year and 1
        // month".
        if (months>0 && years>0) {
            if (months > 0 && years > 0 && days > 0) {
                yearString = yearString + ", ";
            } else {
                yearString = yearString + " " + and + " ";
            }
        }

        toReturn = yearString + monthString;

        // "and" goes before the day part only when some larger unit precedes it. Example: 370
        // gives "1 year and 5 days", while 5 gives just "5 days".
        if (days>0 && (years>0 || months>0)) {
            toReturn = toReturn + " " + and + " ";
        }

        // An input of 0 leaves every part empty, so the result is an empty string.
        toReturn = toReturn + daysString;

        return toReturn;
    }

    public boolean isNetworkAvailable() {

        boolean status = false;
        ConnectivityManager check;

        try {
            check = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network means no connection. Any exception, such as a null context
            // after detach, also yields false.
            NetworkInfo networkInfo = check.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                status = true;
            }
            return status;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void connectionError(){
        // A single OK button; setCancelable(false) below means the user has to press it to close
        // the alert.
        AlertDialog.Builder builder = new
                AlertDialog.Builder(getActivity(), R.style.MyDialog);
        builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // Δημιουργία αντικειμένου διαλόγου
        AlertDialog alert = builder.create();
        alert.setTitle(getResources().getString(R.string.code_connection_error));
        alert.setMessage(getResources().getString(R.string.check_internet_connection));
        // Εμφάνιση διαλόγου
        alert.setIcon(R.drawable.odobox_logo);
        alert.setCancelable(false);
        alert.show();
    }

    public String checkUserLoginVerifications(){
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Missing keys and stored "0" are treated the same, so each check below sees "0" for
        // absent data.
        String userID = SP.contains("UserID") ? SP.getString("UserID", "0") : "0";
        String userMobileVerified  = SP.contains("UserMobileVerified") ? SP.getString("UserMobileVerified", "0"):"0";
        String userPaymentVerified  = SP.contains("UserPaymentVerified") ? SP.getString("UserPaymentVerified", "0"):"0";
        String userLicenceVerified  = SP.contains("UserLicenceVerified") ? SP.getString("UserLicenceVerified", "0"):"0";

        String response = "OK";

        // Checks run in order, so the first unmet step decides the result: no user gives
        // "LoginActivity", then an unverified mobile gives "VerificationActivity", then an
        // unverified payment gives "PaymentMethodsActivity", and otherwise the result is "OK".
        // Licence verification is read but does not affect the result.
        if (userID.equals("0"))
            response = "LoginActivity";
        else {
            if (userMobileVerified.equals("0"))
                response = "VerificationActivity";
                else {
                if(userPaymentVerified.equals("0"))
                    response = "PaymentMethodsActivity";
            }
        }

        return response;
    }

    public void goToActivity(String chk){
        // Takes a result of checkUserLoginVerifications. "LoginActivity" first shows a
        // non-cancelable notice and replaces the content with the login screen only after OK is
        // pressed; "OK" and unknown values do nothing.
        if (chk.equals("LoginActivity")) {
            AlertDialog.Builder builder = new
                    AlertDialog.Builder(getContext(), R.style.MyDialog);
            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    ft.replace(R.id.content_fragment, new LoginActivity()).addToBackStack(null);
                    ft.commit();
                }
            });

            // Δημιουργία αντικειμένου διαλόγου
            final AlertDialog alert = builder.create();
            alert.setTitle(getResources().getString(R.string.not_logged));
            alert.setMessage(getResources().getString(R.string.not_logged_text));
            // Εμφάνιση διαλόγου
            alert.setIcon(R.drawable.odobox_logo);
            alert.setCancelable(false);
            alert.show();
        } else if (chk.equals("VerificationActivity")) {
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
        } else if (chk.equals("PaymentMethodsActivity")) {
            // The payment step opens SubscriptionPricingsActivity, the same transaction
            // handleNoActiveSubscription performs.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            ft.replace(R.id.content_fragment, new SubscriptionPricingsActivity()).addToBackStack(null);
            ft.commit();
        } else if (chk.equals("LicenceActivity")) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        } else if (chk.equals("LicencePendingActivity")) {

        }
    }

    public void checkUserStatus() {
        Log.wtf("checkUserStatus", "RunCardReader");
        // Check Internet Connection.
        if (isNetworkAvailable()) {
            // Load the shared preferences
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Does nothing when offline. The status request uses the stored UserID, so a missing
            // id sends "0" in the URL.
            String UserID = sharedPref.getString("UserID","0");

            String API_URL = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/driver/"+ UserID +"/status";
            RequestQueue queue = Volley.newRequestQueue(getContext());
            queue.addRequestFinishedListener(request -> queue.stop());
            JSONObject jsonBody = new JSONObject();

            try {
                // Coordinates come from the location listeners in getGPSPermissions. Before the
                // first fix both default to the string "0".
                jsonBody.put("lat", sharedPref.getString("latitude","0"));
                jsonBody.put("lng", sharedPref.getString("longitude","0"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, API_URL, jsonBody, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                                final SharedPreferences.Editor edit = sharedPref.edit();
                                // count "1" with responseValue "1" to "4" chooses the action; any
                                // other value, or a count other than "1", stores TheUserStatus
                                // "1". Numbers are compared as strings, so "1.0" would not match
                                // "1".
                                if (response.getString("count").toString().equals("1")) {
                                    if (response.getString("responseValue").toString().equals("1")) {
                                        // User is not doing anything
                                        edit.putString("TheUserStatus", "1");
                                        edit.apply();
                                    } else if (response.getString("responseValue").toString().equals("2")) {
                                        // User has made a reservation for a rental.
                                        edit.putString("TheUserStatus", "2");
                                        // If any reservation field is missing, getString throws
                                        // before apply is reached. The pending edits, including
                                        // the status "2" put above, are then dropped and
                                        // preferences keep their old values.
                                        edit.putString("TheReservationID", response.getJSONObject("reservation").getString("id").toString());
                                        edit.putString("TheReservationConnectorID", response.getJSONObject("reservation").getString("connector_id").toString());
                                        edit.putString("TheReservationConnectorStationID", response.getJSONObject("reservation").getString("station_id").toString());
                                        edit.putString("TheReservationConnectorStationLabel", response.getJSONObject("reservation").getString("station_label").toString());
                                        edit.putString("TheReservationConnectorClientLabel", response.getJSONObject("reservation").getString("client_label").toString());
                                        edit.putString("TheReservationConnectorLat", response.getJSONObject("reservation").getString("station_lat").toString());
                                        edit.putString("TheReservationConnectorLng", response.getJSONObject("reservation").getString("station_lng").toString());
                                        edit.putString("TheReservationEndDate", response.getJSONObject("reservation").getString("end_date").toString());
                                        edit.putString("TheReservationRemaingSeconds", response.getJSONObject("reservation").getString("remaining_seconds").toString());
                                        edit.apply();
                                    } else if (response.getString("responseValue").toString().equals("3")) {
                                        // User has made a rental.
                                        edit.putString("TheUserStatus", "3");
                                        // Rental fields follow the same pattern: all must be
                                        // present or none are saved.
                                        edit.putString("TheRentalID", response.getJSONObject("rental").getString("id").toString());
                                        edit.putString("TheRentalConnectorID", response.getJSONObject("rental").getString("connector_id").toString());
                                        edit.putString("TheRentalConnectorLabel", response.getJSONObject("rental").getString("connector_label").toString());
                                        edit.putString("TheRentalConnectorType", response.getJSONObject("rental").getString("connector_type").toString());
                                        edit.putString("TheRentalConnectorTypeLabel", response.getJSONObject("rental").getString("connector_type_label").toString());
                                        edit.putString("TheRentalConnectorPlates", response.getJSONObject("rental").getString("connector_plates").toString());
                                        edit.putString("TheRentalConnectorImage", response.getJSONObject("rental").getString("connector_image").toString());
                                        edit.putString("TheRentalStartDate", response.getJSONObject("rental").getString("start_date").toString());
                                        edit.apply();
                                    } else if (response.getString("responseValue").toString().equals("4")) {
                                        // Status "4" ends the session. The stored profile keys are
                                        // cleared and the user is sent to the login screen.
                                        String UserID = sharedPref.getString("UserID", "0");
                                        edit.putString("PaymentAmount", "");
                                        edit.remove("UserID");
                                        edit.remove("UserFirstname");
                                        edit.remove("UserLastname");
                                        edit.remove("UserEmail");
                                        edit.remove("UserMobile");
                                        edit.remove("UserMobileMain");
                                        edit.remove("UserMobilePrefix");
                                        edit.remove("UserMobileNameCode");
                                        edit.remove("UserMobileVerified");
                                        edit.remove("UserPaymentVerified");
                                        edit.remove("UserLicenceVerified");
                                        edit.remove("UserBalance");
                                        edit.remove("UserType");
                                        edit.remove("UserVIP");
                                        edit.remove("UserAvatar");
                                        edit.remove("UserLicenceImages");
                                        edit.remove("RentalsTable");
                                        edit.remove("PaymentsTable");
                                        edit.remove("PaymentAmount");
                                        edit.remove("UserDisability");
                                        edit.remove("ViewedInfo");
                                        edit.remove("UserSubscriptionExpiry");
                                        edit.remove("UserNotifications");
                                        // commit writes synchronously, so the login screen opened
                                        // next cannot see the removed keys.
                                        edit.commit();

                                        // Go to login
                                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                                        // The transaction runs inside the Volley callback on the
                                        // main thread; a fragment detached by then has no fragment
                                        // manager and the catch below takes the exception.
                                        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                        ft.replace(R.id.content_fragment, new LoginActivity()).addToBackStack(null);
                                        ft.commit();
                                    } else {
                                        edit.putString("TheUserStatus", "1");
                                        edit.apply();
                                    }
                                } else {
                                    edit.putString("TheUserStatus", "1");
                                    edit.apply();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }
                    }) {

                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    String creds = String.format("%s:%s", ApiHelper.getAPI_username(), ApiHelper.getAPI_password());
                    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                    headers.put("Content-Type","application/json");
                    headers.put("Authorization", auth);
                    return headers;
                }
            };
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(jsObjRequest);
        }
    }

    /**
     * @param pixel Input Pixels
     */
    public int pxToDp(int pixel) {
        // Adding 0.5 before the int cast rounds positive results to the nearest whole number.
        // Example: 100 px at density 3.0 is 33.33, plus 0.5 is 33.83, giving 33 dp.
        return (int) ((pixel / getContext().getResources().getDisplayMetrics().density) + 0.5);
    }
    /**
     * @param dp Input dp.
     */
    public int dpToPx(int dp) {
        // Example: 10 dp at density 2.625 is 26.25, plus 0.5 is 26.75, giving 26 px. Negative
        // inputs are not rounded symmetrically, because the cast truncates toward zero.
        return (int) ((dp * getContext().getResources().getDisplayMetrics().density) + 0.5);
    }

    public int getDeviceWidth() {
        // Load the shared preferences
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The stored size may be a float string such as "1080.0"; a missing key gives 0, and a
        // non-numeric value throws NumberFormatException.
        double width = Double.parseDouble(SP.getString("DEVICE_WIDTH","0"));
        return (int)width;
    }

    public int getDeviceHeight() {
        // Load the shared preferences
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        double height = Double.parseDouble(SP.getString("DEVICE_HEIGHT","0"));
        return (int)height;
    }

    /**
     * Returns a color filter that lays a translucent white or black layer over the content
     * @param factor Brightness Level Factor (range 0 - 200) 100=normal, 200=fully white 0=fully black
     */
    public static PorterDuffColorFilter setBrightness(int factor) {
        // Worked values: factor 150 gives a white layer with alpha 50*255/100 = 127, factor 200
        // gives alpha 255, and factor 40 gives a black layer with alpha 60*255/100 = 153. Factor
        // 100 gives alpha 0, so nothing changes.
        PorterDuffColorFilter filter = null;
        // range is 0 to 200
        // 100=normal
        // 200=fully white
        // 000=fully black
        if (factor >= 100) {
            // For factors of 100 and above, 100 - factor is negated to get the distance above
            // normal; for example 150 becomes -50, then 50.
            factor = 100 - factor;
            factor*=-1;
            int value = factor * 255 / 100;
            int modulator = Color.argb(value, 255, 255, 255);
            // set brightness level
            filter = new PorterDuffColorFilter(modulator, PorterDuff.Mode.SRC_OVER);
        } else {
            // Below 100, the black layer uses SRC_ATOP, so it darkens only where the content is
            // already drawn, while the white layer uses SRC_OVER.
            factor = 100 - factor;
            int value = factor * 255 / 100;
            int modulator = Color.argb(value, 0, 0, 0);
            // set brightness level
            filter = new PorterDuffColorFilter(modulator, PorterDuff.Mode.SRC_ATOP);
        }
        return filter;
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp a value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent px equivalent to dp depending on device density
     */
    public static float convertDpToPixel(float dp, Context context){
        // Uses the densityDpi bucket over the 160 dpi baseline with no rounding. Example: 480 dpi
        // gives a factor of 3, so 10 dp becomes 30.0 px. dpToPx above uses density and rounds, so
        // the two can differ slightly.
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }
    /**
     * This method converts device specific pixels to density independent pixels.
     *
     * @param px A value in px (pixels) unit. Which we need to convert into db
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent dp equivalent to px value
     */
    public static float convertPixelsToDp(float px, Context context){
        // The inverse of convertDpToPixel. Example: 30 px at 480 dpi becomes 10.0 dp.
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    public void handleNoActiveSubscription() {
        // Opens the pricing screen with a back-stack entry, so Back returns to the current screen.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        ft.replace(R.id.content_fragment, new SubscriptionPricingsActivity()).addToBackStack(null);
        ft.commit();
    }

    private void setNextBackupDate() {
    }

    private void checkForBackup() {
    }

    private void setSubscriptionFrom() {
    }

     private void setSubscriptionRemainder() {
    }

    private void setBackupDaysLeft(LinearLayout backupDaysLeftLayout,String status, String count){
        // Only the codes "-1", "0" and "1" are handled; any other status leaves the row untouched.
        // In each row child 0 holds the title and child 2 the value, and child 1 is not changed
        // here.
        if (Helpers.stringInValues(status, new String[]{"-1", "0", "1"})) {
            TextView title = (TextView) backupDaysLeftLayout.getChildAt(0);
            TextView value = (TextView) backupDaysLeftLayout.getChildAt(2);

            if (status.equals("-1")) {

            }
            // Status "1" shows the count in red followed directly by the expiry word in
            // parentheses, with no space; for example count "3" reads "3(" + expires + ")".
            if (status.equals("1")) {

                title.setText(getResources().getString(R.string.days_left));
                value.setTextColor(ContextCompat.getColor(getContext(), R.color.red));

                value.setText(count + "(" + getResources().getString(R.string.expiration_expires) + ")");
            }
            // Status "0" shows the plain count with its default colour. Status "-1" passes the
            // check above but changes nothing.
            if (status.equals("0")) {
                String backupDaysLeftText = getResources().getString(R.string.days_left);
                title.setText(backupDaysLeftText);
                TextView value_ = (TextView)backupDaysLeftLayout.getChildAt(2);
                value_.setText(count);
            }
        }
    }

    protected Dialog createExpirationsPopup2(){
        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        Dialog dialog = new Dialog(getActivity());
        // A missing DEVICE_WIDTH parses to 0, which makes the window width 0, so the size has to
        // be stored before this is called.
        int dialogWidth = (int)Float.parseFloat(SP.getString("DEVICE_WIDTH", "0"));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // The width is 90 percent of the stored device width; for example 1080 becomes 972 px.
        lp.width = (int) (dialogWidth - dialogWidth * 0.1);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Back and outside taps are ignored, so the back button wired below is the way to close
        // the popup.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.expiring_info_general);
        dialog.getWindow().setAttributes(lp);

        // Populate popup layout
        TextView backupTitle = dialog.findViewById(R.id.last_backup_title);
        // Each row is a LinearLayout whose child 0 is the title and child 2 the value; the casts
        // below assume that layout.
        LinearLayout daysLeftNextBackupLayout = dialog.findViewById(R.id.days_left_next_backup);
        TextView daysLeftNextBackup_title = (TextView) daysLeftNextBackupLayout.getChildAt(0);
        TextView daysLeftNextBackup_count = (TextView) daysLeftNextBackupLayout.getChildAt(2);
        LinearLayout dateNextBackupLayout = dialog.findViewById(R.id.date_next_backup);
        TextView dateNextBackup_title = (TextView) dateNextBackupLayout.getChildAt(0);
        TextView dateNextBackup_date = (TextView) dateNextBackupLayout.getChildAt(2);

        TextView activeSubscriptionTitle = dialog.findViewById(R.id.active_subscription_title);
        LinearLayout subFromLayout = dialog.findViewById(R.id.sub_from);
        TextView subFrom_title = (TextView) subFromLayout.getChildAt(0);
        TextView subFrom_date = (TextView) subFromLayout.getChildAt(2);
        LinearLayout subToLayout = dialog.findViewById(R.id.sub_to);
        TextView subTo_title = (TextView) subToLayout.getChildAt(0);
        TextView subTo_date = (TextView) subToLayout.getChildAt(2);
        LinearLayout subReminderLayout = dialog.findViewById(R.id.sub_remainder);
        TextView subRemainder_title = (TextView) subReminderLayout.getChildAt(0);
        TextView subRemainder_date = (TextView) subReminderLayout.getChildAt(2);

        String backupTitleText = getResources().getString(R.string.expiration_backup_title);
        String subscriptionTitleText = getResources().getString(R.string.expiration_subscription_title);
        String backupNotExistsText = getResources().getString(R.string.expiration_backup_not_exists);
        String subscriptionNotExistsText = getResources().getString(R.string.expiration_subscription_not_exists);
        String expiredText = getResources().getString(R.string.expiration_expired);
        String expiresText = getResources().getString(R.string.expiration_expires);
        String atText = getResources().getString(R.string.expiration_at);
        String beforeText = getResources().getString(R.string.expiration_before);
        String afterText = getResources().getString(R.string.expiration_after);
        String daysLeftText = getResources().getString(R.string.calendar_daysLeftText);
        String daysText = getResources().getString(R.string.calendar_days);
        String hoursText = getResources().getString(R.string.calendar_hours);
        String notExistsText = getResources().getString(R.string.expiration_not_exists);
        String fromText = getResources().getString(R.string.expiration_from);
        String toText = getResources().getString(R.string.expiration_to);
        String nextBackupText = getResources().getString(R.string.expiration_next_backup);
        String remainderText = getResources().getString(R.string.expiration_remainder);
        String soonPossibleText = getResources().getString(R.string.expiration_soon_possible);

        backupTitle.setText(backupTitleText);
        activeSubscriptionTitle.setText(subscriptionTitleText);

        Button managePaymentsBackButton = dialog.findViewById(R.id.expiring_info_general_back_button);
        managePaymentsBackButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        // The backup section picks one of four states from the Helpers checks: no backup, expired,
        // expiring soon, or current.
        if (Helpers.hasBackup(SP)) {
            if (Helpers.backupExpired(SP)) {
                //backup exists but is expired
                daysLeftNextBackup_title.setText(expiredText);
                // An expired backup's remainder is negated for display, so a remainder of -4 reads
                // as "4 days before", and the next-backup date is replaced by the
                // as-soon-as-possible text in red.
                daysLeftNextBackup_count.setText(String.valueOf(Helpers.backupRemainderDays(SP)* -1) + " " + daysText + " " + beforeText);
                daysLeftNextBackup_count.setTextColor(Color.RED);
                dateNextBackup_title.setText(nextBackupText);
                dateNextBackup_date.setText(soonPossibleText);
                dateNextBackup_date.setTextColor(Color.RED);
            } else {
                // Expiring soon and current show the same texts; only the red colour on the count
                // differs.
                if (Helpers.backupExpiresSoon(SP)) {
                    // backup expires soon
                    daysLeftNextBackup_title.setText(remainderText);
                    daysLeftNextBackup_count.setText(String.valueOf(Helpers.backupRemainderDays(SP)) + " " + daysText);
                    daysLeftNextBackup_count.setTextColor(Color.RED);
                    dateNextBackup_title.setText(nextBackupText);
                    dateNextBackup_date.setText(Helpers.getNextBackupDate(SP));
                } else {
                    // backup exists
                    daysLeftNextBackup_title.setText(remainderText);
                    daysLeftNextBackup_count.setText(String.valueOf(Helpers.backupRemainderDays(SP)) + " " + daysText);
                    dateNextBackup_title.setText(nextBackupText);
                    dateNextBackup_date.setText(Helpers.getNextBackupDate(SP));
                }
            }
        } else {
            // backup does not exist
            backupTitle.setText(backupNotExistsText);
            backupTitle.setTextColor(Color.RED);

            // With no backup, every text in both backup rows is cleared and only the red section
            // title remains.
            emptyLabels(new LinearLayout[]{daysLeftNextBackupLayout, dateNextBackupLayout});

        }

        // The subscription section follows the same scheme: none, expired, expiring soon, or
        // active.
        if (Helpers.hasSubscription(SP)) {
            if (Helpers.subscriptionExpired(SP)){
                // subscription exists but is expired..
                subFrom_title.setText(fromText);
                subFrom_date.setText(Helpers.getSubscriptionFrom(SP));
                subTo_title.setText(toText);
                subTo_date.setText(Helpers.getSubscriptionTo(SP));
                subRemainder_title.setText(expiredText);
                // Negated as for the backup, so a remainder of -2 reads as "2 days before", in
                // red.
                subRemainder_date.setText(String.valueOf(Helpers.subscriptionRemainderDays(SP) *-1) + " " + daysText + " " + beforeText);
                subRemainder_date.setTextColor(Color.RED);
            } else {
                if (Helpers.subscriptionExpiresSoon(SP)) {
                    subFrom_title.setText(fromText);
                    subFrom_date.setText(Helpers.getSubscriptionFrom(SP));
                    subTo_title.setText(toText);
                    subTo_date.setText(Helpers.getSubscriptionTo(SP));
                    subRemainder_title.setText(expiresText);
                    subRemainder_date.setText(String.valueOf(Helpers.subscriptionRemainderDays(SP)) + " " + daysText);
                    subRemainder_date.setTextColor(Color.RED);
                } else {
                    // subscription exists
                    subFrom_title.setText(fromText);
                    subFrom_date.setText(Helpers.getSubscriptionFrom(SP));
                    subTo_title.setText(toText);
                    subTo_date.setText(Helpers.getSubscriptionTo(SP));
                    subRemainder_title.setText(remainderText);
                    // Only an active subscription that is not expiring soon shows hours as well as
                    // days, for example "12 days , 5 hours".
                    subRemainder_date.setText(String.valueOf(Helpers.subscriptionRemainderDays(SP)) + " " + daysText + " , " + String.valueOf(Helpers.subscriptionRemainderHours(SP)) + " " + hoursText);
                }
            }

        } else {
            // subscription does not exist
            activeSubscriptionTitle.setText(subscriptionNotExistsText);
            activeSubscriptionTitle.setTextColor(Color.RED);

            // With no subscription, the from, to and remainder rows are all cleared.
            emptyLabels(new LinearLayout[]{subFromLayout, subToLayout, subReminderLayout});
        }

        return dialog;
    }

    protected void emptyLabels(LinearLayout[] layoutsArray){
        LinearLayout layout;
        // Every child of every row is cast to TextView, so a row containing any other view type
        // throws ClassCastException.
        for (int i = 0; i < layoutsArray.length; i++){
            layout = layoutsArray[i];
            for (int ii = 0; ii < layout.getChildCount(); ii++){
                ((TextView) layout.getChildAt(ii)).setText("");
            }
        }
    }

    protected Dialog createExpirationsPopup(LayoutInflater inflater, String[] expirationData){
        // The array must hold at least two entries: index 0 is the days until the next backup and
        // index 1 the text of the next backup date.
        final String daysLeftResponse = expirationData[0];
        final String dateBackupTextResponse = expirationData[1];

        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

        Dialog dialog = new Dialog(getActivity());
        // Width is 90 percent of the stored device width, as in createExpirationsPopup2; a missing
        // value gives a 0 width.
        int dialogWidth = (int)Float.parseFloat(SP.getString("DEVICE_WIDTH", "0"));
        int dialogHeight = (int)Float.parseFloat(SP.getString("DEVICE_HEIGHT", "0"));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = (int) (dialogWidth - dialogWidth * 0.1);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.expiring_info_general);
        dialog.getWindow().setAttributes(lp);

        // Populate popup layout
        LinearLayout daysLeftNextBackupLayout = dialog.findViewById(R.id.days_left_next_backup);
        // A positive day count such as "7" fills both backup rows. Null, empty, zero or negative
        // switches to the expired layout. A non-numeric string such as "7 days" throws
        // NumberFormatException out of this method.
        if (daysLeftResponse != null && !daysLeftResponse.equals("") && Integer.parseInt(daysLeftResponse) > 0) {
            ((TextView) daysLeftNextBackupLayout.getChildAt(0)).setText(getResources().getString(R.string.days_left));
            ((TextView) daysLeftNextBackupLayout.getChildAt(2)).setText(daysLeftResponse);

            LinearLayout dateNextBackupLayout = dialog.findViewById(R.id.date_next_backup);
            ((TextView) dateNextBackupLayout.getChildAt(0)).setText(getResources().getString(R.string.next_backup) + " ");
            ((TextView) dateNextBackupLayout.getChildAt(2)).setText(dateBackupTextResponse);
        } else {
            ((TextView)daysLeftNextBackupLayout.getChildAt(0)).setText( getResources().getString(R.string.expired));
            ((TextView)daysLeftNextBackupLayout.getChildAt(1)).setText("");
            ((TextView)daysLeftNextBackupLayout.getChildAt(2)).setText("");

            // In the expired layout the middle child is cleared too, so both backup rows show only
            // their titles.
            LinearLayout dateNextBackupLayout = dialog.findViewById(R.id.date_next_backup);
            ((TextView) dateNextBackupLayout.getChildAt(0)).setText(getResources().getString(R.string.backup_now));
            ((TextView) dateNextBackupLayout.getChildAt(1)).setText("");
            ((TextView) dateNextBackupLayout.getChildAt(2)).setText("");
        }
        Button managePaymentsBackButton = dialog.findViewById(R.id.expiring_info_general_back_button);
        managePaymentsBackButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        TextView activeSubscriptionTitle = dialog.findViewById(R.id.active_subscription_title);

        // Subscription details are shown for stored status "-1", "0" or "1"; any other value,
        // including a missing key, shows the red no-subscription title and clears the rows.
        if (Helpers.stringInValues(SP.getString("SubscriptionStatus",""),new String[]{"-1", "0", "1"})) {
            String UserSubscriptionExpiryFrom = SP.getString("SubscriptionFrom", "");
            // The stored dates are converted from UTC to local time and then reformatted for
            // display; the displayed end date is also what the remainder below is computed from.
            UserSubscriptionExpiryFrom = Helpers.convertUTCToLocal(UserSubscriptionExpiryFrom, "yyyy-MM-dd HH:mm:ss");
            UserSubscriptionExpiryFrom = Helpers.greekDateFormat(UserSubscriptionExpiryFrom);

            String UserSubscriptionExpiryTo = SP.getString("SubscriptionTo", "");
            UserSubscriptionExpiryTo = Helpers.convertUTCToLocal(UserSubscriptionExpiryTo, "yyyy-MM-dd HH:mm:ss");
            UserSubscriptionExpiryTo = Helpers.greekDateFormat(UserSubscriptionExpiryTo);

            // Calculate days remainder for the active subscription
            String datetimeFormat = "dd-MM-yyyy HH:mm:ss";

            // The current time is formatted with the same pattern passed to Helpers.dateDifference
            // together with the end date, and both strings are compared using that one pattern.
            SimpleDateFormat sdf = new SimpleDateFormat(datetimeFormat);
            Date date = new Date();
            String currentDate = sdf.format(date);
            // From their use here, index 0 carries the sign, index 1 the days and index 2 the
            // hours. A negative sign adds the "before" prefix and turns the value red.
            long[] differences = Helpers.dateDifference(currentDate, UserSubscriptionExpiryTo, datetimeFormat);

            String UserSubscriptionText = differences[1] + " " + getResources().getString(R.string.days) + " & " + differences[2] + " " + getResources().getString(R.string.hours);
            if (differences[0] < 0)
                UserSubscriptionText = getResources().getString(R.string.before) + " " + UserSubscriptionText;

            activeSubscriptionTitle.setText(R.string.active_subscription_exists);

            LinearLayout subFromLayout = dialog.findViewById(R.id.sub_from);
            ((TextView) subFromLayout.getChildAt(0)).setText(R.string.subscription_from);
            ((TextView) subFromLayout.getChildAt(2)).setText(UserSubscriptionExpiryFrom);

            LinearLayout subToLayout = dialog.findViewById(R.id.sub_to);
            ((TextView) subToLayout.getChildAt(0)).setText(R.string.subscription_to);
            ((TextView) subToLayout.getChildAt(2)).setText(UserSubscriptionExpiryTo);

            LinearLayout subRemainderLayout = dialog.findViewById(R.id.sub_remainder);
            ((TextView) subRemainderLayout.getChildAt(0)).setText(R.string.subscription_remainder);
            if (differences[0]<0) {
                ((TextView) subRemainderLayout.getChildAt(2)).setTextColor(Color.RED);
            }
            ((TextView) subRemainderLayout.getChildAt(2)).setText(UserSubscriptionText);
        } else {
            activeSubscriptionTitle.setTextColor(Color.RED);
            activeSubscriptionTitle.setText(R.string.active_subscription_not_exists);

            LinearLayout subFromLayout = dialog.findViewById(R.id.sub_from);
            ((TextView)subFromLayout.getChildAt(0)).setText("");
            ((TextView)subFromLayout.getChildAt(1)).setText("");
            ((TextView) subFromLayout.getChildAt(2)).setText("");

            LinearLayout subToLayout = dialog.findViewById(R.id.sub_to);
            ((TextView)subToLayout.getChildAt(0)).setText("");
            ((TextView)subToLayout.getChildAt(1)).setText("");
            ((TextView) subToLayout.getChildAt(2)).setText("");

            LinearLayout subRemainderLayout = dialog.findViewById(R.id.sub_remainder);
            ((TextView)subRemainderLayout.getChildAt(0)).setText("");
            ((TextView)subRemainderLayout.getChildAt(1)).setText("");
            ((TextView) subRemainderLayout.getChildAt(2)).setText("");

        }

        System.out.println("Expiration popup created!");
        return dialog;
    }

    public void VivaAlert() {
    }

    public void updateExpirationInformation() {
        if (isNetworkAvailable()) {
            Log.d("login", "Login account function running!");

            // Load shared preferences.
            final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

            final ProgressDialog progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
            progress.setTitle(getResources().getString(R.string.code_loading));
            progress.setMessage(getResources().getString(R.string.code_please_wait));
            progress.show();

            // The user id comes from preferences; a missing id leaves the URL ending in
            // "/expiration_info/".
            String API_URL = SecurePreferences.getStringValue(getContext(),"api_url","") + "/api/user/expiration_info/" + SP.getString("UserID","");
            JSONObject jsonBody = new JSONObject();

            RequestQueue queue = Volley.newRequestQueue(getContext());
            queue.addRequestFinishedListener(request -> queue.stop());
            // The empty JSON body is attached to a GET request.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.GET, API_URL, jsonBody, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // loading dismiss, response array
                            if(progress.isShowing()) {
                                progress.dismiss();
                            }
                            try {
                                // getInt accepts a number or a numeric string, so 1 and "1" both
                                // pass. Any other count stores nothing and shows no message.
                                if (response.getInt("count") == 1) {
                                    Helpers.setDefaultsForBackup(response, SP);
                                    Helpers.setDefaultsForSubscription(response, SP);
                                }
                            } catch (Exception e) {
                                // A parsing failure shows an alert that closes itself after 2
                                // seconds, while a network error below stays for 3 seconds.
                                final AlertDialog alert = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                                alert.setTitle(getResources().getString(R.string.code_login_failure));
                                alert.setMessage(getResources().getString(R.string.code_insert_correct_info));
                                alert.setIcon(R.drawable.odobox_logo);
                                alert.show();
                                // A Handler made without a Looper binds to the calling thread,
                                // which here is the main thread where Volley delivers callbacks.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        alert.dismiss();
                                    }
                                }, 2000); // 2000 milliseconds delay
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if(progress.isShowing()) {
                                progress.dismiss();
                            }
                            final AlertDialog alert = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                            alert.setTitle(getResources().getString(R.string.code_login_failure));
                            alert.setMessage(getResources().getString(R.string.code_error_network));
                            alert.setIcon(R.drawable.odobox_logo);
                            alert.show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    alert.dismiss();
                                }
                            }, 3000); // 3000 milliseconds delay
                            error.printStackTrace();

                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Unlike the earlier requests, the headers come from Helpers.getCommonHeaders
                    // instead of being built inline.
                    Map<String, String> headers = Helpers.getCommonHeaders();
                    return headers;
                }
            };
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(jsObjRequest);

        }
        return;
    }

    public void loginAccount(String username, String password) {
        if (isNetworkAvailable()) {
            Log.d("login", "Login account function running!");

            // Load shared preferences.
            final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

            final ProgressDialog progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
            progress.setTitle(getResources().getString(R.string.code_loading));
            progress.setMessage(getResources().getString(R.string.code_please_wait));
            progress.show();

            // Does nothing when offline. Otherwise it shows a progress dialog and posts the email
            // and password as JSON.
            String API_URL = SecurePreferences.getStringValue(getContext(),"api_url","") + "/api/user/auth";
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("email", username);
                jsonBody.put("password", password);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            RequestQueue queue = Volley.newRequestQueue(getContext());
            queue.addRequestFinishedListener(request -> queue.stop());
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, API_URL, jsonBody, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // loading dismiss, response array
                            if(progress.isShowing()) {
                                progress.dismiss();
                            }
                            try {
                                // user_group above 1 is refused with an alert, and the demo screen
                                // opens 100 ms later. A non-numeric group throws into the catch
                                // below, which reports a login failure.
                                if (Integer.parseInt(response.getJSONObject("user").getString("user_group").toString()) > 1) {
                                    AlertDialog alert = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                                    alert.setTitle(getResources().getString(R.string.code_login_failure));
                                    alert.setMessage(getResources().getString(R.string.not_available_for_admins));
                                    alert.setIcon(R.drawable.odobox_logo);
                                    alert.show();
                                    // Login failure because user is admin.
                                    System.out.println("loginaccount will go to displaydemo");
                                    redirectFragment(new DisplayDemoDataActivity(), 100);
                                } else {
                                    // An id of "0" does nothing further, so after the progress
                                    // dialog closes the user stays on the current screen.
                                    if (!response.getJSONObject("user").getString("id").toString().equals("0")) {
                                        // Helpers.loginDefaults stores the response in
                                        // preferences; UserID and UserGroup are read back from
                                        // there afterwards, so they depend on what that helper
                                        // writes.
                                        Helpers.loginDefaults(response, SP);

                                        final String userID = SP.getString("UserID","-1");
                                        // Get active subscription
                                        getLatestSubscription(getContext(),userID);

                                        // login access.
                                        if(response.getJSONObject("user").getString("mobile_verified").toString().equals("0")) {
                                            // An unverified mobile takes precedence over the
                                            // group-based home screen; group values other than "0"
                                            // and "1" open no screen.
                                            System.out.println("loginaccount will go to verification");
                                            hideMenuItems();
                                            redirectFragment(new VerificationActivity(), 100);
                                        } else {
                                            if (SP.getString("UserGroup","").equals("0")) {
                                                System.out.println("loginaccount will go to home driver");
                                                redirectFragment(new HomeActivityDriver(), 100);

                                            } else if (SP.getString("UserGroup","").equals("1")) {
                                                System.out.println("loginaccount will go to home company");
                                                redirectFragment(new CompanyHome(), 100);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Login failure because info is not correct
                                if(progress.isShowing()) {
                                    progress.dismiss();
                                }
                                final AlertDialog alert = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                                alert.setTitle(getResources().getString(R.string.code_login_failure));
                                alert.setMessage(getResources().getString(R.string.code_insert_correct_info));
                                alert.setIcon(R.drawable.odobox_logo);
                                alert.show();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        alert.dismiss();
                                    }
                                }, 2000); // 2000 milliseconds delay
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if(progress.isShowing()) {
                                progress.dismiss();
                            }
                            final AlertDialog alert = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                            alert.setTitle(getResources().getString(R.string.code_login_failure));
                            alert.setMessage(getResources().getString(R.string.code_error_network));
                            alert.setIcon(R.drawable.odobox_logo);
                            alert.show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    alert.dismiss();
                                }
                            }, 3000); // 3000 milliseconds delay
                            error.printStackTrace();

                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return Helpers.getCommonHeaders();
                }
            };
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(jsObjRequest);

        }
        return;
    }


    public void updateAccountInfo(final String UserID) {
        if (isNetworkAvailable()) {
            // Load shared preferences.
            final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

            final ProgressDialog progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
            progress.setTitle(getResources().getString(R.string.code_loading));
            progress.setMessage(getResources().getString(R.string.code_please_wait));
            progress.show();

            // Like loginAccount, but the user record is fetched with a GET by id instead of with
            // credentials, and a backup check is added.
            String API_URL = SecurePreferences.getStringValue(getContext(),"api_url","") + "/api/user/" + UserID;
            JSONObject jsonBody = new JSONObject();

            RequestQueue queue = Volley.newRequestQueue(getContext());
            queue.addRequestFinishedListener(request -> queue.stop());
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.GET, API_URL, jsonBody, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // loading dismiss, response array
                            if(progress.isShowing()) {
                                progress.dismiss();
                            }
                            try {
                                if (Integer.parseInt(response.getJSONObject("user").getString("user_group").toString()) > 1) {
                                    AlertDialog alert = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                                    alert.setTitle(getResources().getString(R.string.code_login_failure));
                                    alert.setMessage(getResources().getString(R.string.not_available_for_admins));
                                    alert.setIcon(R.drawable.odobox_logo);
                                    alert.show();
                                    // Login failure because user is admin.
                                    redirectFragment(new DisplayDemoDataActivity(), 100);
                                } else {
                                    if (!response.getJSONObject("user").getString("id").toString().equals("0")) {
                                        Helpers.loginDefaults(response, SP);

                                        final String userID = SP.getString("UserID","-1");
                                        // Get active subscription
                                        getLatestSubscription(getContext(),userID);
                                        // The backup check runs now and again 5 seconds later on a
                                        // separate thread. The isShowing guard in
                                        // checkLatestBackup keeps the second response from opening
                                        // the backup dialog a second time while it is still open.
                                        Executors.newSingleThreadScheduledExecutor().schedule(new Runnable(){
                                            @Override
                                            public void run(){
                                                checkLatestBackup(getContext(), userID);
                                            }
                                        }, 5, TimeUnit.SECONDS);

                                        checkLatestBackup(getContext(),userID);
                                        // login access.
                                        if (SP.getString("UserGroup","").equals("0")) {
                                            // Both redirects below use a 100 ms delay and run in
                                            // posting order, so for an unverified user the
                                            // verification screen replaces the home screen and
                                            // home stays one step back.
                                            redirectFragment(new HomeActivityDriver(), 100);

                                        } else if (SP.getString("UserGroup","").equals("1")) {
                                            redirectFragment(new CompanyHome(), 100);
                                        }
                                        if(response.getJSONObject("user").getString("mobile_verified").toString().equals("0")) {
                                            hideMenuItems();
                                            redirectFragment(new VerificationActivity(), 100);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Login failure because info is not correct
                                if(progress.isShowing()) {
                                    progress.dismiss();
                                }
                                final AlertDialog alert = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                                alert.setTitle(getResources().getString(R.string.code_login_failure));
                                alert.setMessage(getResources().getString(R.string.code_insert_correct_info));
                                alert.setIcon(R.drawable.odobox_logo);
                                alert.show();
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        alert.dismiss();
                                    }
                                }, 2000); // 2000 milliseconds delay
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if(progress.isShowing()) {
                                progress.dismiss();
                            }
                            final AlertDialog alert = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                            alert.setTitle(getResources().getString(R.string.code_login_failure));
                            alert.setMessage(getResources().getString(R.string.code_error_network));
                            alert.setIcon(R.drawable.odobox_logo);
                            alert.show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    alert.dismiss();
                                }
                            }, 3000); // 3000 milliseconds delay
                            error.printStackTrace();

                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return Helpers.getCommonHeaders();
                }
            };
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(jsObjRequest);

        }
        return;
    }

    public void dismissDialogs(){
        dismissAllDialogs(getFragmentManager());
    }

    public void dismissAllDialogs(FragmentManager fm) {

        // Walks fragments recursively, including nested child managers, so dialogs hosted inside
        // child fragments are closed as well.
        List<Fragment> fragments = fm.getFragments();
        if (fragments == null)
            return;

        for (Fragment fragment : fragments) {
            if (fragment instanceof DialogFragment) {
                DialogFragment dialogFragment = (DialogFragment) fragment;
                // dismissAllowingStateLoss avoids the IllegalStateException a plain dismiss throws
                // after the activity has saved its state.
                dialogFragment.dismissAllowingStateLoss();
            }
            FragmentManager childFragmentManager = fragment.getChildFragmentManager();
            if (childFragmentManager != null)
                dismissAllDialogs(childFragmentManager);
        }
    }

    public void handleNoNetworkConnection(){
        // Logged-in users go to the account screen and others to the demo screen, each after 100
        // ms.
        if (isUserLoggedIn())
            redirectFragment(new DriverAccountActivity(),100);
        else {
            redirectFragment(new DisplayDemoDataActivity(),100);
        }
    }

    public boolean isUserLoggedIn(){
        String UserID = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("UserID","");
        // An empty id, "0" or a negative id counts as logged out. For example "42" returns true,
        // while a non-numeric value throws NumberFormatException.
        return UserID.equals("") || Integer.parseInt(UserID)<=0 ? false : true;
    }

    public static void delayedDismissDialog(Dialog dialog){
        // The Handler binds to the calling thread's looper, so the caller needs a looper, as the
        // main thread has. The dialog closes after 3 seconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 3000); // 3000 milliseconds delay
    }

    protected void handlePermissions(){
        // Requests Bluetooth connect/scan and both location permissions together under request
        // code 100 if any one of the four is missing.
        final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

        boolean permissionCoarse = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        boolean permissionConnect = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        boolean permissionLocationFine = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean permissionLocationCoarse = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // All four must be granted; a single denial triggers a request for the whole set, and the
        // system dialog asks only for those not yet granted.
        boolean isPermitted = permissionCoarse && permissionConnect && permissionLocationFine && permissionLocationCoarse;

        if (!isPermitted) {
            System.out.println("Permission not granted");
            ActivityCompat.requestPermissions(
                    getActivity(),
                    PERMISSIONS,
                    100
            );
        }
    }
}
