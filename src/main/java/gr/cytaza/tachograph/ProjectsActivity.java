/*
 * Fetches the project list from the configured API, caches the JSON response in default shared
 * preferences under "ProjectsTable", then rebuilds the list view from that cache and deletes it.
 * onCreateView starts the asynchronous POST and, before any response is handled, removes the keys
 * of any previously chosen project. The success listener calls showProjects with the inflated
 * view, so the list fills only after a response. On an error the dialog closes and the list stays
 * empty. The request's Basic credentials are read from secure storage when it is sent.
 */
package gr.cytaza.tachograph;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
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
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectsActivity extends MyFragment {
    
    /**
     * Parsed copy of the last cached response, replaced on each showProjects call.
     */
    JSONObject projects_json;
    /**
     * Same list instance handed to ProjectsAdapter, so clearing it here also empties the adapter's
     * data.
     */
    List<Projects> projects = new ArrayList<>();
    
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        final View view = layoutInflater.inflate(R.layout.activity_projects, container, false);

        // The request is asynchronous, so the preference clearing below finishes before its
        // response is handled.
        getProjects(view);

        // Removes the selection that ProjectsAdapter's click handler stores, so this screen starts
        // with no chosen project; commit writes synchronously.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("ProjectID");
        editor.remove("ProjectLogo");
        editor.remove("ProjectLabel");
        editor.remove("ProjectInvoiceLogo");
        editor.remove("ProjectWhiteLogo");
        editor.remove("ProjectLat");
        editor.remove("ProjectLng");
        editor.commit();

        return view;
    }

    public void getProjects(final View v) {
        // Both the success and error listeners dismiss this dialog, so it stays up until the
        // request ends either way.
        final ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
        final String saved_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
        String request_url = saved_url + "/api/project";
        JSONObject params = new JSONObject();
        try {
            params.put("exclude", "3");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, request_url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.dismiss();
                try {
                    // Only a non-zero count is cached. With count "0" nothing is written, so
                    // showProjects parses its "0" default, which is not a JSON object; that
                    // throws, is caught, and no new adapter is set.
                    if (!response.getString("count").toString().equals("0")) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            	        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("ProjectsTable",response.toString()); 
                        editor.apply();        
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Called even when count was zero or "count" was missing, relying on showProjects
                // to cope with an absent cache.
                showProjects(v);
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
                    final String username_global = SecurePreferences.getStringValue(getContext(), "api_username_global", "");
                    final String password_global = SecurePreferences.getStringValue(getContext(), "api_password_global", "");
                    String credentials = username_global + ":" + password_global;
                    String auth_header = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth_header);
                    return headers;
                }
            };
        // The queue is stopped once its request is done, so that its threads end.
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * Reads the cached table, turns each entry into a Projects row and sets a new adapter, then
     * deletes the cache whatever the outcome, so each call shows only what the latest successful
     * response stored.
     */
    public void showProjects(View v) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String json_data = preferences.getString("ProjectsTable", "0");
        try {
            // Clearing first keeps repeated calls from appending duplicates to the shared list.
            projects.clear();
            projects_json = new JSONObject(json_data);
            ListView listView_temp_projects = v.findViewById(R.id.projects_list);
            // The loop trusts "count", parsed again on each pass; if it exceeds the length of
            // "projects", getJSONObject throws and the catch skips setAdapter.
            for (int x = 0; x < Integer.parseInt(projects_json.getString("count")); x++) {
                String project_id = projects_json.getJSONArray("projects").getJSONObject(x).getString("id");
                String project_label = projects_json.getJSONArray("projects").getJSONObject(x).getString("label");
                String project_logo = projects_json.getJSONArray("projects").getJSONObject(x).getString("logo");
                String project_invoice_logo = projects_json.getJSONArray("projects").getJSONObject(x).getString("white_logo");
                String project_white_logo = projects_json.getJSONArray("projects").getJSONObject(x).getString("white_logo");
                String project_color = projects_json.getJSONArray("projects").getJSONObject(x).getString("color");
                String project_lat = projects_json.getJSONArray("projects").getJSONObject(x).getString("lat");
                String project_lng = projects_json.getJSONArray("projects").getJSONObject(x).getString("lng");
                Projects temp_projects = new Projects(project_id, project_label, project_logo, project_invoice_logo, project_white_logo, project_color, project_lat, project_lng);
                projects.add(temp_projects);               
            }
            listView_temp_projects.setAdapter(new ProjectsAdapter(projects, ProjectsActivity.this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after both success and failure, so a failed parse also discards the cached table.
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("ProjectsTable");
        editor.commit();
    }
    
    /**
     * These lifecycle overrides only call the superclass.
     */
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

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    
}
