/*
 * Lets a driver pick a vehicle through three chained dropdowns (make, then model, then model
 * version) and link it to their account. Each step POSTs JSON to the same /api/vehicles endpoint
 * with a growing filter: nothing, then make, then make and model. It fills the next spinner from
 * the reply and reveals that spinner's area, while picking the leading "-" entry hides the later
 * areas and the add button. The chosen version's id ends up in selected_vehicle_id, which
 * addVehicle sends to /api/my-vehicles/add before opening VehiclesActivity2. Every request uses
 * Basic auth from ApiHelper, a progress dialog, a single 20-second attempt and its own short-lived
 * Volley queue.
 */
package gr.cytaza.tachograph;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectVehicleActivity extends MyFragment {
    /**
     * Three spinners filled in order from server replies; a spinner becomes usable only when its
     * surrounding area is made visible.
     */
    Spinner spinner_make, spinner_model, spinner_model_version;
    Button btn_add_vehicle;

    /**
     * Containers for the spinners; the code only toggles their visibility, so a later step stays
     * hidden until its data has loaded.
     */
    LinearLayout make_area, model_area, model_version_area;

    /**
     * Vehicle id that addVehicle posts. It is set only in getModelVersions, from the sole or first
     * version in the reply or from the spinner choice, and it is left unchanged when a selection
     * goes back to "-".
     */
    String selected_vehicle_id;

    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // ApiHelper is given the host activity before any request here builds its headers from
        // ApiHelper's credentials.
        ApiHelper.setupContext(getActivity());

        View v = inflater.inflate(R.layout.activity_select_vehicle, container, false);

        spinner_make = v.findViewById(R.id.select_make);
        spinner_model = v.findViewById(R.id.select_model);
        spinner_model_version = v.findViewById(R.id.select_model_version);
        make_area = v.findViewById(R.id.make_area);
        model_area = v.findViewById(R.id.model_area);
        model_version_area = v.findViewById(R.id.model_version_area);

        btn_add_vehicle = v.findViewById(R.id.btn_add_vehicle);
        btn_add_vehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addVehicle();
            }
        });

        // Starts the chain: only makes are loaded now, and models and versions are fetched as the
        // user picks from each spinner.
        getMakes();

        return v;
    }


    /**
     * Reached only from the add button, which becomes visible only after getModelVersions has set
     * an id. With no connected network nothing is sent and nothing is shown to the user.
     */
    public void addVehicle() {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The driver id comes from the default shared preferences under "UserID"; an empty string
        // is sent when none is stored.
        String driver_id = mSharedPreferences.getString("UserID","");

        if (isNetworkAvailable()) {
            final ProgressDialog progress;
            progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
            progress.setTitle(getResources().getString(R.string.code_loading));
            progress.setMessage(getResources().getString(R.string.code_please_wait));
            progress.show();

            // The base URL is read from secure storage under "api_url" and the endpoint path is
            // appended to it.
            String URL = SecurePreferences.getStringValue(getContext(),"api_url","") + "/api/my-vehicles/add";
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("driver_id", driver_id);
                jsonBody.put("vehicle_id", selected_vehicle_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Volley delivers both listeners on the main thread after the single attempt; each
            // closes the progress dialog first so it never outlives the request.
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, URL, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    progress.dismiss();
                    if (getContext() == null) return; // the screen was left before the reply

                    try {
                        // count is compared as text, so a numeric 0 and the string "0" both mean
                        // nothing was added; then only the progress dialog closes and the screen
                        // stays.
                        if (!response.getString("count").toString().equals("0")) {
                            hideMenuItems();

                            // The vehicle list replaces this screen in content_fragment and the
                            // swap goes on the back stack, so Back returns here.
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                            fragmentTransaction.replace(R.id.content_fragment, new VehiclesActivity2()).addToBackStack(null);
                            fragmentTransaction.commit();
                        }

                    } catch (JSONException e) {
                        // Reached when the reply lacks a count field or it can't be read; the user
                        // sees the same timed failure dialog as on a network error.
                        e.printStackTrace();

                        final AlertDialog myQuittingDialogBox = new AlertDialog.Builder(
                                SelectVehicleActivity.this.getActivity(),R.style.MyDialog).create();

                        // set the dialog title
                        myQuittingDialogBox.setTitle(getResources().getString(R.string.add_vehicle_failed));
                        myQuittingDialogBox.setMessage(getResources().getString(R.string.code_error_network));
                        myQuittingDialogBox.setIcon(R.drawable.odobox_logo);

                        // show the dialog
                        myQuittingDialogBox.show();

                        // Handler() binds to the current thread's looper, here the main thread,
                        // and closes the dialog after 1600 ms without any user action.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                myQuittingDialogBox.dismiss();
                            }
                        }, 1600);

                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any Volley failure ends here, including the 20-second timeout or an HTTP
                    // error status.
                    progress.dismiss();
                    if (getContext() == null) return; // the screen was left before the reply

                    final AlertDialog myQuittingDialogBox = new AlertDialog.Builder(
                            SelectVehicleActivity.this.getActivity(),R.style.MyDialog).create();

                    // set the dialog title
                    myQuittingDialogBox.setTitle(getResources().getString(R.string.add_vehicle_failed));
                    myQuittingDialogBox.setMessage(getResources().getString(R.string.code_error_network));
                    myQuittingDialogBox.setIcon(R.drawable.odobox_logo);

                    // show the dialog
                    myQuittingDialogBox.show();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            myQuittingDialogBox.dismiss();
                        }
                    }, 1600);

                    error.printStackTrace();
                }
            }) {

                // Builds HTTP Basic auth: "user:pass" is Base64-encoded with NO_WRAP so no line
                // break lands inside the header; for example user "a" and password "b" give "Basic
                // YTpi".
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<String, String>();

                    String username = ApiHelper.getAPI_username();
                    String password = ApiHelper.getAPI_password();
                    String credentials = username + ":" + password;
                    String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                    // Content-Type is declared here to match the JSON body the request serializes.
                    params.put("Content-Type","application/json");
                    params.put("Authorization", auth);

                    return params;
                }

            };

            // 20000 ms timeout and 0 retries: one attempt, and after 20 s without a reply the
            // error listener runs.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // A new queue is created for every request.
            // The queue is stopped once its request is done, so that its threads end.
            RequestQueue queue = Volley.newRequestQueue(getContext());
            queue.addRequestFinishedListener(request -> queue.stop());
            queue.add(jsonRequest);

        }
    }

    /**
     * Loads all makes into spinner_make with "-" first. Unlike addVehicle it does not check
     * connectivity first, and on failure only the progress dialog closes.
     */
    public void getMakes() {
        final ProgressDialog progress;
        progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
        progress.setTitle(getResources().getString(R.string.code_loading));
        progress.setMessage(getResources().getString(R.string.code_please_wait));
        progress.show();

        String URL = SecurePreferences.getStringValue(getContext(),"api_url","")+"/api/vehicles";


        // An empty JSON object asks the endpoint for makes; getModels and getModelVersions add
        // make and model to the same endpoint's body.
        JSONObject jsonBody = new JSONObject();

        final JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, URL, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                if (getContext() == null) return; // the screen was left before the reply

                try {
                    // A count of "0" leaves make_area hidden, so the user sees no spinner at all.
                    if (!response.getString("count").toString().equals("0")) {
                        JSONArray makes = response.getJSONArray("makes");

                        ArrayList<String> stringArray = new ArrayList<String>();
                        // The "-" placeholder sits at position 0, so the spinner opens on it and
                        // its selection handler treats it as no make chosen.
                        stringArray.add("-");
                        for (int index = 0; index < makes.length(); index++) {
                            // Each entry of makes is read as a string; for example
                            // ["Ford","Iveco"] becomes "-", "Ford", "Iveco".
                            stringArray.add(String.valueOf(makes.getString(index)));
                        }

                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, stringArray);

                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        spinner_make.setAdapter(dataAdapter);

                        // The listener is set after the adapter and again on every successful
                        // reload, replacing the previous one.
                        spinner_make.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view,
                                                       int index, long id) {

                                final String make_selected = parent.getItemAtPosition(index).toString();

                                // Going back to "-" hides the model and version areas and the
                                // button; those spinners keep their old entries until a new make
                                // is chosen.
                                if (make_selected.equals("-")) {
                                    model_area.setVisibility(View.GONE);
                                    model_version_area.setVisibility(View.GONE);
                                    btn_add_vehicle.setVisibility(View.GONE);
                                } else {
                                    // Any real make triggers a fresh model request; the model area
                                    // is revealed only when that reply has a nonzero count.
                                    getModels(make_selected);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });

                        make_area.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();

                error.printStackTrace();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();

                String username = ApiHelper.getAPI_username();
                String password = ApiHelper.getAPI_password();
                String credentials = username + ":" + password;
                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                params.put("Content-Type","application/json");
                params.put("Authorization", auth);

                return params;
            }

        };

        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue queue = Volley.newRequestQueue(getContext());
        queue.addRequestFinishedListener(request -> queue.stop());
        queue.add(jsonRequest);
    }

    /**
     * Posts {"make": make_selected} to the same endpoint and fills spinner_model. make_selected is
     * kept for the version request that a model choice starts.
     */
    public void getModels(final String make_selected) {
        final ProgressDialog progress;
        progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
        progress.setTitle(getResources().getString(R.string.code_loading));
        progress.setMessage(getResources().getString(R.string.code_please_wait));
        progress.show();

        String URL = SecurePreferences.getStringValue(getContext(),"api_url","")+"/api/vehicles";

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("make", make_selected);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, URL, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                if (getContext() == null) return; // the screen was left before the reply

                try {
                    if (!response.getString("count").toString().equals("0")) {
                        JSONArray models = response.getJSONArray("models");

                        ArrayList<String> stringArray = new ArrayList<String>();
                        // Same layout as the makes list: placeholder first, then each model name
                        // in reply order.
                        stringArray.add("-");
                        for (int index = 0; index < models.length(); index++) {
                            stringArray.add(String.valueOf(models.getString(index)));
                        }

                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, stringArray);

                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        spinner_model.setAdapter(dataAdapter);

                        spinner_model.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view,
                                                       int index, long id) {

                                // Choosing "-" hides only the version area and the button; the
                                // make spinner is untouched.
                                if (parent.getItemAtPosition(index).toString().equals("-")) {
                                    model_version_area.setVisibility(View.GONE);
                                    btn_add_vehicle.setVisibility(View.GONE);
                                } else {
                                    // Both the make captured from the enclosing call and the
                                    // picked model are passed on, since the version request
                                    // filters by both.
                                    getModelVersions(make_selected,parent.getItemAtPosition(index).toString());
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                        model_area.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }



            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();

                error.printStackTrace();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();

                String username = ApiHelper.getAPI_username();
                String password = ApiHelper.getAPI_password();
                String credentials = username + ":" + password;
                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                params.put("Content-Type","application/json");
                params.put("Authorization", auth);

                return params;
            }

        };

        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue queue = Volley.newRequestQueue(getContext());
        queue.addRequestFinishedListener(request -> queue.stop());
        queue.add(jsonRequest);
    }

    /**
     * Requests the versions of one make and model; the reply decides whether a third spinner is
     * needed or the id can be taken directly.
     */
    public void getModelVersions(String make_selected, String model_selected) {
        final ProgressDialog progress;
        progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
        progress.setTitle(getResources().getString(R.string.code_loading));
        progress.setMessage(getResources().getString(R.string.code_please_wait));
        progress.show();

        String URL = SecurePreferences.getStringValue(getContext(),"api_url","")+"/api/vehicles";

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("make", make_selected);
            jsonBody.put("model", model_selected);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, URL, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                if (getContext() == null) return; // the screen was left before the reply

                try {
                    if (!response.getString("count").toString().equals("0")) {
                        // Compared as text like the outer check; "1" means exactly one version.
                        if (response.getString("count").toString().equals("1")) {
                            // Single version: its id is taken directly and the button is shown.
                            // The version area of an earlier model is hidden.
                            selected_vehicle_id = response.getJSONArray("model_versions").getJSONObject(0).getString("id");
                            model_version_area.setVisibility(View.GONE);
                            btn_add_vehicle.setVisibility(View.VISIBLE);
                        } else {
                            JSONArray modelVersions = response.getJSONArray("model_versions");

                            ArrayList<String> stringArray = new ArrayList<String>();
                            stringArray.add("-");

                            // arrayListIDS mirrors stringArray position by position, and both
                            // start with "-", so a spinner index maps straight to an id.
                            ArrayList<String> arrayListIDS = new ArrayList<String>();
                            arrayListIDS.add("-");

                            // versionsEmpty stays true only if every entry's model_version reads
                            // as the text "null", meaning no version carries a name to show.
                            boolean versionsEmpty = true;

                            for (int index = 0; index < modelVersions.length(); index++) {
                                if (!(modelVersions.getJSONObject(index).getString("model_version").equals("null") || modelVersions.getJSONObject(index).getString("model_version") == null)) {
                                    versionsEmpty = false;
                                }
                                stringArray.add(modelVersions.getJSONObject(index).getString("model_version"));
                                arrayListIDS.add(modelVersions.getJSONObject(index).getString("id"));
                            }

                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, stringArray);

                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                            spinner_model_version.setAdapter(dataAdapter);

                            spinner_model_version.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view,
                                                           int index, long id) {
                                    // Index 0 is the placeholder, so only the button is hidden;
                                    // selected_vehicle_id keeps its previous value.
                                    if (parent.getItemAtPosition(index).toString().equals("-")) {
                                        btn_add_vehicle.setVisibility(View.GONE);
                                    } else {
                                        // Example: versions "A","B" with ids "7","9" give spinner
                                        // entries "-","A","B"; picking index 2 stores
                                        // arrayListIDS[2] = "9".
                                        selected_vehicle_id = arrayListIDS.get(index);
                                        btn_add_vehicle.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });

                            // With at least one named version the user must pick from the spinner;
                            // otherwise the first version's id is used and only the button
                            // appears.
                            if (!versionsEmpty) {
                                model_version_area.setVisibility(View.VISIBLE);
                            } else {
                                selected_vehicle_id = response.getJSONArray("model_versions").getJSONObject(0).getString("id");

                                btn_add_vehicle.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                } catch (JSONException e) {
                    // A missing field such as model_versions or id ends here; the spinners and
                    // button are left as they were.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();

                error.printStackTrace();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();

                String username = ApiHelper.getAPI_username();
                String password = ApiHelper.getAPI_password();
                String credentials = username + ":" + password;
                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                params.put("Content-Type","application/json");
                params.put("Authorization", auth);

                return params;
            }

        };

        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue queue = Volley.newRequestQueue(getContext());
        queue.addRequestFinishedListener(request -> queue.stop());
        queue.add(jsonRequest);
    }

    /**
     * The lifecycle overrides below only delegate to MyFragment.
     */
    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * True only when an active network exists and reports itself connected. It dereferences
     * getContext(), so call it only while the fragment is attached.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
