/*
 * Shows one rental's charging details. The rental id from the fragment arguments is posted with
 * the device locale to /api/rental/<id>/get. The first rental in the reply fills the connector,
 * station, start date, duration, consumption and cost views and loads the connector image. When
 * its chargingStatus is "1" the waiting panel gives way to the graphs list, which gets three
 * Graphs items built from the same data string and shown horizontally through
 * SingleRentalGraphsAdapter. The request uses Basic auth from ApiHelper and a single 20-second
 * attempt, and failures are only printed.
 */
package gr.cytaza.tachograph;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SingleRentalActivity extends MyFragment {
    TextView connector_label, connector_type, connector_power,
            connector_station, connector_start_date,
            rental_minutes, rental_consumption, rental_cost;

    ImageView connector_type_image;

    SingleRentalGraphsAdapter graphsAdapter;

    /**
     * Handed to SingleRentalGraphsAdapter, and cleared before each refill so a repeated reply does
     * not add to it.
     */
    List<Graphs> graphs = new ArrayList<>();

    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());

        View v = inflater.inflate(R.layout.activity_single_rental, container, false);

        // Stays "" without arguments; with arguments but no "rentalID" it becomes "0". Either way
        // it goes straight into the URL path.
        String rental_id = "";

        Bundle arguments = getArguments();
        if (arguments != null) {
            rental_id = arguments.getString("rentalID", "0");
        }

        connector_label = v.findViewById(R.id.connector_label);
        connector_type = v.findViewById(R.id.connector_type);
        connector_power = v.findViewById(R.id.connector_power);
        connector_station = v.findViewById(R.id.connector_station);
        connector_start_date = v.findViewById(R.id.connector_start_date);
        connector_type_image = v.findViewById(R.id.connector_type_image);
        rental_minutes = v.findViewById(R.id.rental_minutes);
        rental_consumption = v.findViewById(R.id.rental_consumption);
        rental_cost = v.findViewById(R.id.rental_cost);

        // The root view is passed in because its context and child views are used both now and
        // when the reply arrives.
        getChargingData(v,rental_id);

        return v;
    }

    public void getChargingData(final View v, final String rental_id) {
        String URL = SecurePreferences.getStringValue(v.getContext(),"api_url","")+"/api/rental/"+rental_id+"/get";

        // Get the user's current locale
        Locale current = v.getResources().getConfiguration().locale;

        JSONObject jsonBody = new JSONObject();
        try {
            // The locale goes in its toString form, for example "el_GR" for Greek in Greece.
            jsonBody.put("locale", current.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, URL, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Logs the full reply before any parsing.
                Log.wtf("response",String.valueOf(response));
                try {
                    if (!response.getString("count").toString().equals("0")) {
                        // Only a chargingStatus of exactly "1" swaps the waiting panel for the
                        // graphs list; otherwise both keep the visibility the layout gives them.
                        if (response.getJSONArray("rentals").getJSONObject(0).getString("chargingStatus").equals("1")) {
                            LinearLayout waiting_data = v.findViewById(R.id.waiting_data);
                            waiting_data.setVisibility(View.GONE);

                            RecyclerView recyclerViewX = v.findViewById(R.id.graphs);
                            recyclerViewX.setVisibility(View.VISIBLE);
                        }
                        String connector_label_code = response.getJSONArray("rentals").getJSONObject(0).getJSONObject("connector").getString("label");
                        connector_label.setText(connector_label_code);

                        String connector_type_text = response.getJSONArray("rentals").getJSONObject(0).getJSONObject("connector").getString("typeText");
                        connector_type.setText(connector_type_text);

                        String power = response.getJSONArray("rentals").getJSONObject(0).getJSONObject("connector").getString("power");
                        connector_power.setText(power);

                        String charging_station = response.getJSONArray("rentals").getJSONObject(0).getString("startStationLabel");
                        connector_station.setText(charging_station);

                        String start_date = response.getJSONArray("rentals").getJSONObject(0).getString("start_date");
                        connector_start_date.setText(start_date);

                        String image = response.getJSONArray("rentals").getJSONObject(0).getJSONObject("connector").getString("image");
                        // Double quotes are stripped from the image URL before Picasso loads it
                        // into connector_type_image.
                        Picasso.get().load(image.replace("\"","")).into(connector_type_image);

                        String currentTotalDurationSecsText = response.getJSONArray("rentals").getJSONObject(0).getString("currentTotalDurationSecsText");
                        rental_minutes.setText(currentTotalDurationSecsText);

                        String currentTotalConsumptionWhText = response.getJSONArray("rentals").getJSONObject(0).getString("currentTotalConsumptionWhText");
                        rental_consumption.setText(currentTotalConsumptionWhText);

                        String currentTotalCostText = response.getJSONArray("rentals").getJSONObject(0).getString("currentTotalCostText");
                        rental_cost.setText(currentTotalCostText);

                        // The inner catch lets the adapter still be set up with whatever items
                        // were added if reading data fails.
                        try {
                            graphs.clear();
                            // Three items with ids "1", "2" and "3" are made, each with the same
                            // data string from the first rental.
                            for (int i=1;i<=3;i++) {
                                String data = response.getJSONArray("rentals").getJSONObject(0).getString("data");

                                Graphs graph_item = new Graphs(String.valueOf(i),data);
                                graphs.add(graph_item);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The list is found through the activity rather than v, then laid out
                        // horizontally with a new adapter on every reply.
                        RecyclerView recyclerView = getActivity().findViewById(R.id.graphs);
                        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL, false));
                        graphsAdapter = new SingleRentalGraphsAdapter(graphs, SingleRentalActivity.this);
                        recyclerView.setAdapter(graphsAdapter);
                    }

                } catch (Exception e) {
                    // Any failure ends here, including a missing field or getActivity() returning
                    // null, and the views already filled keep their text.
                    e.printStackTrace();
                }



            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No message is shown on failure; the screen keeps its initial content.
                error.printStackTrace();
            }
        }) {

            // Same Basic scheme as the vehicle requests: Base64 of "user:pass" without line
            // wrapping.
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

        // One attempt with a 20000 ms timeout and no retries.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The queue is stopped once its request is done, so that its threads end.
        RequestQueue queue = Volley.newRequestQueue(v.getContext());
        queue.addRequestFinishedListener(request -> queue.stop());
        queue.add(jsonRequest);
    }

    /**
     * These lifecycle overrides only delegate to MyFragment.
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

    public void onDestroyView() {
        super.onDestroyView();
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * True only for an active, connected network. It dereferences getContext(), so it needs an
     * attached fragment.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
