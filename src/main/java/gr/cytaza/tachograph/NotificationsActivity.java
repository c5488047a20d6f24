/*
 * Screen fragment that shows three notification switches, sets them from a JSON string cached in
 * default shared preferences, and posts their states to the API when the apply button is pressed.
 * The three String fields hold the cached flags, and each defaults to "1". onCreateView overwrites
 * them from the cache and then unchecks only the switches whose flag is "0". The click handler
 * reads the switches, builds a nested JSON body and sends it once through a new Volley queue with
 * basic-auth headers. If the reply's "count" is not "0", the sent flags are written back to the
 * same cache key and UserActivity replaces this screen; any other outcome shows a failure dialog
 * that closes itself.
 */
package gr.cytaza.tachograph;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;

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

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import gr.cytaza.tachograph.activities.UserActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends MyFragment {

    Switch notifications_charging_progress_switch;
    Switch notifications_new_chargers_switch;
    Switch notifications_news_switch;
    /**
     * These hold "1" or "0" for the cached keys charging_progress, new_chargers and news. A flag
     * keeps "1" when its key is missing from the cache or the cache cannot be parsed.
     */
    String notifications_charging_progress="1";
    String notifications_new_chargers="1";
    String notifications_news="1";

    public NotificationsActivity() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_notifications, container, false);

        notifications_charging_progress_switch = rootView.findViewById(R.id.notifications_charging_progress);
        notifications_new_chargers_switch = rootView.findViewById(R.id.notifications_new_chargers);
        notifications_news_switch = rootView.findViewById(R.id.notifications_news);

        //get user notifications 
        String prefUserNotifications = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("UserNotifications", "-");
        // The default "-" is not valid JSON, so with nothing cached the constructor throws, the
        // catch swallows the exception and all three flags stay "1". Keys are read in order, so if
        // new_chargers is missing, the parsed charging_progress is kept but new_chargers and news
        // stay "1".
        try {
            JSONObject jsonObject = new JSONObject(prefUserNotifications);
            notifications_charging_progress = jsonObject.getString("charging_progress");
            notifications_new_chargers = jsonObject.getString("new_chargers");
            notifications_news = jsonObject.getString("news");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //set switches state based on user notifications
        if (notifications_charging_progress.equals("0")) notifications_charging_progress_switch.setChecked(false);
        // As with charging progress above, only a stored "0" unchecks a switch; any other value
        // leaves the state the inflated layout gives it.
        if (notifications_new_chargers.equals("0")) notifications_new_chargers_switch.setChecked(false);
        if (notifications_news.equals("0")) notifications_news_switch.setChecked(false);

        Button btn_apply = rootView.findViewById(R.id.btn_apply);
        // The switches are read when the button is clicked, not from the flag fields, so the body
        // reflects any toggling done since the screen opened.
        btn_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //get user id 
                String prefUserId = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("UserID", "");

                //get request url
                String request = SecurePreferences.getStringValue(getContext(), "api_url", "");
                // The base URL comes from secure storage and defaults to an empty string. With no
                // stored UserID the id segment is empty, which gives
                // <api_url>/api/driver//edit/notifications.
                request = request + "/api/driver/" + prefUserId + "/edit/notifications";

                //show progress dialog
                final ProgressDialog progressDialog = new ProgressDialog(getContext(), R.style.MyProgressDialog);
                progressDialog.setTitle(getResources().getString(R.string.code_loading));
                progressDialog.setMessage(getResources().getString(R.string.code_please_wait));
                // Both listeners dismiss this dialog before the detached-screen check, so it
                // closes even when the screen has been left.
                progressDialog.show();

                //prepare data object
                JSONObject dataObject = new JSONObject();
                try {
                    // A checked switch maps to "1" and an unchecked one to "0", using the same
                    // keys and string values that onCreateView parses back from the cache.
                    if (notifications_charging_progress_switch.isChecked()) dataObject.put("charging_progress", "1");
                    else dataObject.put("charging_progress", "0");
                    if (notifications_new_chargers_switch.isChecked()) dataObject.put("new_chargers", "1");
                    else dataObject.put("new_chargers", "0");
                    if (notifications_news_switch.isChecked()) dataObject.put("news", "1");
                    else dataObject.put("news", "0");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //add object 
                JSONObject jsonObject = new JSONObject();
                try {
                    // With the first and third switches on, the body is
                    // {"notifications":{"charging_progress":"1","new_chargers":"0","news":"1"}}.
                    jsonObject.put("notifications", dataObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //initiate json object request 
                JsonObjectRequest mRequestObject = new JsonObjectRequest(Request.Method.POST, request, jsonObject,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Handle Response
                                progressDialog.dismiss();
                                if (getContext() == null) return; // the screen was left before the reply

                                try {
                                    JSONObject jsonObject = new JSONObject(response.toString());
                                    // A reply without a "count" key throws here and falls into the
                                    // catch below, which shows the same failure dialog as a count
                                    // of "0".
                                    String output = jsonObject.getString("count");
                                    // Any count other than the string "0" counts as success, for
                                    // example "1" or "3". A numeric 0 in the reply also reads as
                                    // "0" through getString.
                                    if (!output.toString().equals("0")) {

                                        // The sent body is cached, not the reply, so the next
                                        // onCreateView reads back exactly the flags just posted.
                                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("UserNotifications", dataObject.toString()).apply();

                                        hideMenuItems();

                                        //return to UserActivity 
                                        FragmentManager fragmentManager = getFragmentManager();
                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                        // UserActivity replaces the content_fragment container and
                                        // the transaction goes on the back stack, so the back
                                        // button returns to this screen.
                                        fragmentTransaction.replace(R.id.content_fragment, new UserActivity()).addToBackStack(null);
                                        fragmentTransaction.commit();
                                    }else{
                                        //update fail dialog
                                        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                                        dialog.setTitle(getResources().getString(R.string.code_update_notifications_fail));
                                        dialog.setMessage(getResources().getString(R.string.code_error_network));
                                        dialog.setIcon(R.drawable.logo);
                                        dialog.show();
                                        // The alert closes itself after 3000 ms. The Handler binds
                                        // to the thread running this listener, which for Volley is
                                        // by default the main thread.
                                        new Handler().postDelayed(new Runnable() {
                                            public void run() {
                                                dialog.dismiss();
                                            }
                                        }, 3000);
                                    }
                                } catch (Exception e){
                                    //update fail dialog
                                    final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                                    dialog.setTitle(getResources().getString(R.string.code_update_notifications_fail));
                                    dialog.setMessage(getResources().getString(R.string.code_error_network));
                                    dialog.setIcon(R.drawable.logo);
                                    dialog.show();
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            dialog.dismiss();
                                        }
                                    }, 3000);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Handle Error
                                progressDialog.dismiss();
                                if (getContext() == null) return; // the screen was left before the reply

                                //update fail dialog
                                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                                dialog.setTitle(getResources().getString(R.string.code_update_notifications_fail));
                                dialog.setMessage(getResources().getString(R.string.code_error_network));
                                dialog.setIcon(R.drawable.logo);
                                dialog.show();
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        dialog.dismiss();
                                    }
                                }, 3000);
                            }
                        }
                ) {
                    /** Passing some request headers * */
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<String, String>();
                        // The "user:pass" pair is sent as Basic auth and Base64-encoded with
                        // NO_WRAP, so the header value carries no trailing newline. getBytes uses
                        // the platform default charset.
                        String creds = String.format("%s:%s", ApiHelper.getAPI_username(), ApiHelper.getAPI_password());
                        String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                        headers.put("Content-Type", "application/json");
                        headers.put("Authorization", auth);
                        return headers;
                    }
                };
                // The timeout is 20000 ms with zero retries, so the POST is sent at most once. A
                // slow server ends in onErrorResponse after about 20 seconds.
                mRequestObject.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // The queue is stopped once its request is done, so that its threads end.
                RequestQueue queue = Volley.newRequestQueue(getContext());
                queue.addRequestFinishedListener(finished -> queue.stop());
                queue.add(mRequestObject);
            }
        });

        return rootView;
    }

    /**
     * The lifecycle overrides only delegate to MyFragment.
     */
    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

    @Override
    public boolean isNetworkAvailable() {
        // Returns true only when an active network exists and reports itself connected;
        // getActiveNetworkInfo gives null when no network is active.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

}
