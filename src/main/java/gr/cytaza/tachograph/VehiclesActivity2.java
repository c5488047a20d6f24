/*
 * Shows the vehicles of the driver whose UserID is in default SharedPreferences. onCreateView
 * warns when there is no network, then getVehicles posts the driver id to the my-vehicles
 * endpoint. A reply with a non-zero count is parked under the VehiclesTable key. showVehicles
 * reads that key back, fills the vehicles list and binds it to the ListView through
 * VehiclesAdapter. It removes the key at the end of each run, so the stored JSON only carries one
 * response to the next read. The add button and the offline dialog's OK button both replace this
 * fragment in content_fragment and add a back-stack entry.
 */
package gr.cytaza.tachograph;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VehiclesActivity2 extends MyFragment {

    //Variables
    JSONObject vehicles_json;
    /**
     * Filled by showVehicles and handed to VehiclesAdapter as the same list object, so the
     * adapter's rows are exactly these entries.
     */
    List<Vehicles> vehicles = new ArrayList<>();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Sets up ApiHelper before getVehicles, whose getHeaders builds the Basic credentials from
        // ApiHelper's username and password.
        ApiHelper.setupContext(getActivity());

        final View v = inflater.inflate(R.layout.activity_vehicles, container, false);


        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());


        // The dialog cannot be cancelled, so only its OK button closes it, and that button moves
        // the user to UserActivity.
        if (!isNetworkAvailable()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialog);
            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    hideMenuItems();

                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                    fragmentTransaction.replace(R.id.content_fragment, new UserActivity()).addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.setTitle(getResources().getString(R.string.code_connection_error));
            alertDialog.setMessage(getResources().getString(R.string.code_need_internet_to_see_vehicles));
            alertDialog.setIcon(R.drawable.logo);
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
        // This runs whether or not the offline dialog was shown. When no UserID is stored, the
        // default "0" is posted as the driver id.
        getVehicles(v, sharedPreferences.getString("UserID", "0"));

        //Add new vehicle
        Button btn_add_vehicle = v.findViewById(R.id.btn_add_vehicle);
        // Opens SelectVehicleActivity in the same container, with a back-stack entry so Back
        // returns here.
        btn_add_vehicle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                hideMenuItems();

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                fragmentTransaction.replace(R.id.content_fragment, new SelectVehicleActivity()).addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        return v;
    }

    /**
     * Posts {"driver_id": driver_id} and shows a progress dialog until the reply or an error
     * arrives. The view v is passed on to showVehicles so it can find the ListView.
     */
    public void getVehicles(final View v, String driver_id) {

        final ProgressDialog progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
        progress.setTitle(getResources().getString(R.string.code_loading));
        progress.setMessage(getResources().getString(R.string.code_please_wait));
        progress.show();

        // The base URL comes from secure storage. If api_url is unset, the empty default leaves
        // only "/api/my-vehicles".
        String URL = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/my-vehicles";

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("driver_id", driver_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, URL, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        progress.dismiss();
                        try {

                            // The count is compared as text. With "0", nothing is stored, and
                            // showVehicles then finds no VehiclesTable key. A reply without count
                            // throws, but the catch still lets showVehicles run.
                            if (!response.getString("count").toString().equals("0")) {
                                //Put JSON to sharedpreferences
                                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("VehiclesTable", response.toString());
                                editor.apply();

                            }

                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                        //Show vehicles
                        showVehicles(v);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error only the progress dialog is closed. showVehicles is
                // not called, so the list stays empty.
                progress.dismiss();
                error.printStackTrace();
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                String myAuth = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();

                // NO_WRAP keeps Base64 from adding a line break, which would otherwise end up
                // inside the Authorization header value.
                String base64 = (Base64.encodeToString(myAuth.getBytes(), Base64.NO_WRAP));
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "Basic " + base64);
                return headers;
            }
        };
        // Gives a 20000 ms timeout and 0 retries, so each call makes exactly one attempt.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // A new queue is created for every call.
        // The queue is stopped once its request is done, so that its threads end.
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        requestQueue.add(jsonRequest);
    }

    /**
     * Rebuilds the vehicles list from the JSON saved by getVehicles, attaches a new adapter and
     * then deletes the saved JSON. A missing key, a bad count or a missing field sends control to
     * the catch, which skips the adapter step.
     */
    public void showVehicles(View v) {

        //Load items from sharedpreferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // When the key is absent, the default "0" is not a JSON object, so new JSONObject throws
        // and no adapter is set.
        String vehicles_table = sharedPreferences.getString("VehiclesTable", "0");

        //Get Active vehicles
        try {
            // Clearing first keeps entries from an earlier call from being shown twice.
            vehicles.clear();
            vehicles_json = new JSONObject(vehicles_table);
            //Loop in all my_vehicles array and create vehicles
            for (int i = 0; i < Integer.parseInt(vehicles_json.getString("count")); i++) {
                String vehicle_id = vehicles_json.getJSONArray("my_vehicles").getJSONObject(i).getString("id");
                String vehicle_make = vehicles_json.getJSONArray("my_vehicles").getJSONObject(i).getJSONObject("vehicle").getString("make");
                String vehicle_model = vehicles_json.getJSONArray("my_vehicles").getJSONObject(i).getJSONObject("vehicle").getString("model");
                String vehicle_model_version = vehicles_json.getJSONArray("my_vehicles").getJSONObject(i).getJSONObject("vehicle").getString("model_version");
                String vehicle_range = vehicles_json.getJSONArray("my_vehicles").getJSONObject(i).getJSONObject("vehicle").getString("range");
                String vehicle_plug = vehicles_json.getJSONArray("my_vehicles").getJSONObject(i).getJSONObject("vehicle").getString("plug");
                String vehicle_image = vehicles_json.getJSONArray("my_vehicles").getJSONObject(i).getJSONObject("vehicle").getString("image");
                String vehicle_ev_db_id = vehicles_json.getJSONArray("my_vehicles").getJSONObject(i).getJSONObject("vehicle").getString("ev_db_id");

                Vehicles vehicle = new Vehicles(vehicle_id,vehicle_make, vehicle_model, vehicle_model_version, vehicle_range, vehicle_plug, vehicle_image, vehicle_ev_db_id);
                vehicles.add(vehicle);

            }

            // An empty 250-pixel TextView is added as a footer to leave space below the last row.
            // A new footer is added on each call.
            ListView vehicles_list = v.findViewById(R.id.vehicles_list);
            VehiclesAdapter vehiclesAdapter = new VehiclesAdapter(vehicles, VehiclesActivity2.this);
            TextView footer = new TextView(getContext());
            footer.setHeight(250);
            vehicles_list.addFooterView(footer);

            vehicles_list.setAdapter(vehiclesAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Remove sharedpreferences
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        // commit writes synchronously, so the key is gone before this method returns.
        preferencesEditor.remove("VehiclesTable");
        preferencesEditor.commit();
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    /**
     * Returns true only when there is an active network and it reports that it is connected. A
     * null NetworkInfo means offline.
     */
    @Override
    public boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
