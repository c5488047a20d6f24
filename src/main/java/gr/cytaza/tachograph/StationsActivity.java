/*
 * Fetches stations from the server and lists them in a ListView. onCreateView shows a dialog when
 * no network is connected, but it still calls getStations. getStations posts the locale, driver id
 * and stored coordinates as JSON, with a Basic auth header. A successful reply with a nonzero
 * count is cached in the default SharedPreferences under "StationsTable". showStations then reads
 * that key, builds Stations objects, binds a fresh StationsAdapter and removes the key, so each
 * cached reply is shown only once.
 */
package gr.cytaza.tachograph;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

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
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StationsActivity extends MyFragment {
    /**
     * Reused across loads; showStations clears it before refilling it, and the adapter is given
     * this same list.
     */
    List<Stations> stations = new ArrayList<>();
    JSONObject stations_json;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        View v;
        v = inflater.inflate(R.layout.activity_stations,container,false);

        // The dialog only informs the user; the fetch below is still attempted without a
        // connection.
        if(!isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialog);
            builder.setPositiveButton(getResources().getString(R.string.code_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            hideMenuItems();
                            getFragmentManager().beginTransaction()
                                    .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.setTitle(getResources().getString(R.string.code_connection_error));
            alert.setMessage(getResources().getString(R.string.code_need_internet_to_see_stations));
            alert.setIcon(R.drawable.logo);
            alert.show();
        }

        getStations(v);

        return v;
    }

    public void getStations(final View v) {

        // Shown before the request goes out and dismissed by both the success and the error
        // listener.
        final ProgressDialog progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
        progress.setTitle(getResources().getString(R.string.code_loading));
        progress.setMessage(getResources().getString(R.string.code_please_wait));
        progress.show();

        // The endpoint is the stored api_url followed by "/api/station".
        String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "")+"/api";
        String stations_url = api_url + "/station";
        // Locale.toString gives language and country joined by an underscore, for example "en_US".
        Locale current = getResources().getConfiguration().locale;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String driverId = prefs.getString("UserID", "");
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("locale", current.toString());
            jsonObject.put("type", "1");
            jsonObject.put("driver_id", driverId.toString());
            // Coordinates are sent as the stored strings, or "0" when no location has been saved.
            String coords_lat = prefs.getString("latitude", "0");
            String coords_lng = prefs.getString("longitude", "0");
            jsonObject.put("lat", coords_lat);
            jsonObject.put("lng", coords_lng);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, stations_url, jsonObject, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject _response) {
                        progress.dismiss();
                        if (getContext() == null) return; // the screen was left before the reply
                        try {
                            // The count is compared as text, so "0" skips caching. A reply without
                            // "count" throws, which the catch below handles, and nothing is cached
                            // either.
                            if(!_response.getString("count").toString().equals("0")) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor prefsEditor = prefs.edit();
                                prefsEditor.putString("StationsTable", _response.toString());
                                prefsEditor.apply();
                            }
                         } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // showStations runs after every successful response while the screen is still
                        // attached, even when nothing was cached, and then finds no table. On error it
                        // is not called, so the list keeps its old content.
                        showStations(v);
                    }
                },
                        new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // Nothing is cached on failure, and showStations is not
                                        // called.
                                        progress.dismiss();
                                        error.printStackTrace();
                                        }
                                    }) {
                                    @Override
                                    public Map<String, String> getHeaders() throws AuthFailureError {
                                        Map<String, String> params = new HashMap<String, String>();
                                        // Encodes "username:password" in Base64 with NO_WRAP, so
                                        // the header value stays on one line.
                                        String auth = "Basic "
                                                + Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(),
                                                Base64.NO_WRAP);
                                        params.put("Content-Type", "application/json");
                                        params.put("Authorization", auth);

                                        return params;
                                        }
                                    };

    // A 20-second timeout with zero retries, so the first timeout goes straight to the error
    // listener.
    jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    // The queue is stopped once its request is done, so that its threads end.
    RequestQueue requestQueue = Volley.newRequestQueue(getContext());
    // Runs after the request finishes, whether it succeeded or failed.
    requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
    requestQueue.add(jsObjRequest);

    }

    /**
     * Expects {"count":"N","stations":[{"id","label","client":{"name"},"lat","lng","address"},
     * ...]}. The loop is driven by count and not by the array length. For example, count "3" with
     * only 2 stations throws JSONException at index 2, so the adapter is not replaced.
     */
    public void showStations(View v) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String s_table = prefs.getString("StationsTable", "0");
        Log.wtf("StationsTable", s_table);
        try {
            stations.clear();
            // With no cached table the default "0" fails to parse here, and the list keeps its
            // previous adapter.
            stations_json = new JSONObject(s_table);
            for(int i=0; i<Integer.parseInt(stations_json.getString("count")); i++) {
                String s_station_id = stations_json.getJSONArray("stations").getJSONObject(i).getString("id");
                String s_station_label = stations_json.getJSONArray("stations").getJSONObject(i).getString("label");
                String s_client = "";
                // client may be absent or JSON null; either case leaves the client name as "".
                if(stations_json.getJSONArray("stations").getJSONObject(i).has("client")) {
                    if(!stations_json.getJSONArray("stations").getJSONObject(i).isNull("client")) {
                        s_client = stations_json.getJSONArray("stations").getJSONObject(i).getJSONObject("client").getString("name");
                    }
                }
                String s_lat = stations_json.getJSONArray("stations").getJSONObject(i).getString("lat");
                String s_lng = stations_json.getJSONArray("stations").getJSONObject(i).getString("lng");
                String s_address = stations_json.getJSONArray("stations").getJSONObject(i).getString("address");

                // Available vehicles is fixed at "1" and favourite at "0"; neither is read from
                // the reply.
                Stations station = new Stations(s_station_id, s_station_label, s_client, "1", s_lat, s_lng, "0", s_address);
                stations.add(station);
            }
            ListView list_view = v.findViewById(R.id.stations_list);
            // Each load builds a new adapter over the refilled list and passes this fragment to
            // it.
            StationsAdapter adapter = new StationsAdapter(stations, this);
            list_view.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The key is removed even when parsing failed, so a bad reply is not parsed again on the
        // next call; commit writes synchronously.
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("StationsTable");
        editor.commit();
    }

    @Override
    public void onResume(){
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

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(getContext().CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
