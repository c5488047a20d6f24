/*
 * Lists the users visible to the stored user and lets three filter buttons reload that list.
 * onCreateView warns when offline, wires the buttons and starts a fetch with filter 2. Each fetch
 * goes through getUsers. Its Volley reply is written to the default preferences under UsersTable,
 * then read back, parsed and removed by showUsers. The fields firstCall, userListAdapter and
 * users_list are shared by all fetches: the first reply builds the adapter and later replies
 * refill the same list. Each fetch is independent, so the reply that arrives last is the one
 * shown.
 */
package gr.cytaza.tachograph.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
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

import gr.cytaza.tachograph.ApiHelper;
import gr.cytaza.tachograph.MyFragment;
import gr.cytaza.tachograph.R;
import gr.cytaza.tachograph.UserListAdapter;
import gr.cytaza.tachograph.models.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DisplayUsersActivity extends MyFragment {
    /**
     * True until the first reply reaches showUsers, where it decides whether the adapter is
     * created or refilled. It is set to true again on each onCreateView, so a new view gets a new
     * adapter.
     */
    boolean firstCall;
    UserListAdapter userListAdapter;
    /**
     * Reused by every fetch: showUsers clears it and adds the parsed users before handing it to
     * the adapter.
     */
    ArrayList<User> users_list = new ArrayList<>();
    /**
     * Holds the last parsed reply and keeps it after showUsers returns.
     */
    JSONObject users_json;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initialize application context
        ApiHelper.setupContext(getActivity());

        View rootView = inflater.inflate(R.layout.activity_users_display, container, false);
        firstCall = true;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The dialog does not stop the code below, so a fetch is still sent. If it fails, the
        // error listener only dismisses the progress dialog.
        if (!isNetworkAvailable()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialog);
            builder.setPositiveButton(getResources().getString(R.string.code_ok),
                    new DialogInterface.OnClickListener() {
                        // The dialog is not cancelable, so this button is the only way out. It
                        // replaces content_fragment with UserActivity and puts the transaction on
                        // the back stack, so back returns here.
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            hideMenuItems();
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.enter,R.anim.exit,R.anim.pop_enter,R.anim.pop_exit);
                            fragmentTransaction.replace(
                                    R.id.content_fragment,
                                    new UserActivity()
                            ).addToBackStack(null);
                            fragmentTransaction.commit();
                        }
                    }
            );

            AlertDialog dialog = builder.create();
            dialog.setTitle(getResources().getString(R.string.code_connection_error));
            dialog.setMessage(getResources().getString(R.string.code_need_internet_to_see_subscription_pricings));
            dialog.setIcon(R.drawable.odobox_logo);
            dialog.setCancelable(false);
            dialog.show();
        }

        // Both values come from the same key. The integer parse throws NumberFormatException when
        // the stored text is not a whole number, for example "12a", and that happens before any
        // listener is set.
        int    int_user_id     = Integer.parseInt(sp.getString("UserID", "0"));
        String str_user_id     = sp.getString("UserID", "0");

        //set button listeners
        setButtonListeners(rootView, int_user_id);

        //call users API with the "all" filter
        getUsers(rootView,str_user_id,2);

        return rootView;
    }

    /**
     * Each button marks itself selected with a color_8 background and black text, resets the other
     * two to appMainColor and white_trans, then fetches with its own filter: drivers 0, companies
     * 1, all 2. The id arrives as an int and is turned back into text, so a stored "007" is sent
     * as "7" by the buttons but as "007" by the first fetch in onCreateView.
     */
    private void setButtonListeners(View root_view,int user_id){

        final Button btn_show_drivers   = root_view.findViewById(R.id.search_drivers_filter_button);
        final Button btn_show_companies = root_view.findViewById(R.id.search_companies_filter_button);
        final Button btn_show_all       = root_view.findViewById(R.id.search_all_filter_button);

        btn_show_drivers.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        btn_show_drivers.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.color_8));
                        btn_show_drivers.setTextColor(ContextCompat.getColor(view.getContext(), R.color.black));

                        Button[] array_buttons = new Button[]{btn_show_companies, btn_show_all};

                        // The bound 2 matches the two other buttons held in array_buttons.
                        for (int k = 0; k < 2; k++) {
                            Button temp_btn = array_buttons[k];
                            temp_btn.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.appMainColor));
                            temp_btn.setTextColor(ContextCompat.getColor(view.getContext(), R.color.white_trans));
                        }

                        getUsers(root_view, String.valueOf(user_id),0);
                    }
                }
        );

        btn_show_companies.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        btn_show_companies.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.color_8));
                        btn_show_companies.setTextColor(ContextCompat.getColor(view.getContext(), R.color.black));

                        Button[] array_buttons = new Button[]{btn_show_drivers, btn_show_all};

                        for (int k = 0; k < 2; k++) {
                            Button temp_btn = array_buttons[k];
                            temp_btn.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.appMainColor));
                            temp_btn.setTextColor(ContextCompat.getColor(view.getContext(), R.color.white_trans));
                        }

                        getUsers(root_view, String.valueOf(user_id),1);
                    }
                }
        );

        btn_show_all.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        btn_show_all.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.color_8));
                        btn_show_all.setTextColor(ContextCompat.getColor(view.getContext(), R.color.black));

                        Button[] array_buttons = new Button[]{btn_show_companies, btn_show_drivers};

                        for (int k = 0; k < 2; k++) {
                            Button temp_btn = array_buttons[k];
                            temp_btn.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.appMainColor));
                            temp_btn.setTextColor(ContextCompat.getColor(view.getContext(), R.color.white_trans));
                        }

                        getUsers(root_view, String.valueOf(user_id),2);
                    }
                }
        );
    }

    /**
     * Builds and sends one GET request and returns nothing; the reply reaches showUsers through
     * preferences. Each call opens its own progress dialog and its own request queue, so quick
     * button presses send parallel requests. Example: filter_type 1 with user_id "7" gives api_url
     * + "/api/users/1?viewer=7".
     */
    private void getUsers(final View v, final String user_id, int filter_type) {

        //showing a progress dialog while our app fetches data from url
        final ProgressDialog progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
        progress.setTitle(getResources().getString(R.string.code_loading));
        progress.setMessage(getResources().getString(R.string.code_please_wait));
        progress.show();

        String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
        String str_request = api_url + "/api/users/" + filter_type +
                "?viewer=" + user_id;
        JSONObject object = new JSONObject();

        // The empty JSONObject is passed as the request body even though the method is GET.
        JsonObjectRequest webServiceRequest = new JsonObjectRequest (
                Request.Method.GET,
                str_request,
                object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response ) {
                        progress.dismiss();
                        if (getContext() == null) return; // the screen was left before the reply

                        try {
                            // An empty list is stored too, so that it replaces the previous filter's users.
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor editor = sharedPref.edit();
                            // showUsers reads this key straight after and removes it, so the value
                            // lives only between these two steps.
                            editor.putString("UsersTable", response.toString());
                            editor.apply();
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }

                        // show users
                        showUsers(v);
                    }
                },
                new Response.ErrorListener() {
                    // A failure only dismisses the dialog and prints the trace. The list keeps
                    // what it showed before, and the button colours have already changed.
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();
                        error.printStackTrace();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<>();
                String auth_pass_base64 =  Base64.encodeToString(
                        (ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(),
                        Base64.NO_WRAP
                );
                String credentials = "Basic " + auth_pass_base64;

                headers.put("Content-Type" , "application/json");
                headers.put("Authorization", credentials);

                return headers;
            }
        };

        // A 20000 ms timeout with 0 retries means a slow server reaches the error listener after a
        // single attempt.
        webServiceRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        20000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );

        // The queue is stopped once its request is done, so that its threads end.
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        requestQueue.add(webServiceRequest);
    }

    /**
     * Reads the reply stored under UsersTable, turns each entry of its users array into a User and
     * shows them in list_users. Parse failures are caught. If the key is missing, the default "0"
     * is not a JSON object, so parsing throws and the list view stays as it was, although
     * users_list has already been cleared.
     */
    public void showUsers(View v){

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String str_users_json = sharedPref.getString("UsersTable", "0");

        try {
            users_list.clear();
            users_json = new JSONObject(str_users_json);

            // The bound comes from the reply's count field, not the array length. With count 3 and
            // only two entries, the third getJSONObject throws: the first two users stay in
            // users_list, but the adapter is not updated. Every field is read with getString, so a
            // missing key also throws.
            for (int i = 0; i < Integer.parseInt(users_json.getString("count")); i++) {
                String strId = users_json.getJSONArray("users").getJSONObject(i).getString("id");
                String strName = users_json.getJSONArray("users").getJSONObject(i).getString("first_name");
                String strLastName = users_json.getJSONArray("users").getJSONObject(i).getString("last_name");
                String strEmail = users_json.getJSONArray("users").getJSONObject(i).getString("email");
                String strMobile = users_json.getJSONArray("users").getJSONObject(i).getString("mobile");
                String strUserGroup = users_json.getJSONArray("users").getJSONObject(i).getString("user_group");

                User user = new User(strId,strName,strLastName,strEmail,strMobile,strUserGroup);

                users_list.add(user);
            }

            final ListView simpleListView = v.findViewById(R.id.list_users);

            // The first reply builds the adapter over users_list; later replies pass the refilled
            // list through setData. setAdapter runs either way.
            if (firstCall) {
                userListAdapter = new UserListAdapter(getContext(), users_list);
                firstCall = false;
            }
            else {
                userListAdapter.setData(users_list);
            }
            simpleListView.setAdapter(userListAdapter);

        } catch (Exception e){
            e.printStackTrace();
        }

        Log.i("i", "backups adapter has been set");

        // The key is removed even when parsing failed. commit writes synchronously, so a later
        // showUsers cannot read this reply again.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("UsersTable");
        editor.commit();
    }
}
