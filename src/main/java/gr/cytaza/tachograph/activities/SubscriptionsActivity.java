/*
 * Shows the stored user's subscriptions one page at a time in a list, with a no-data panel and a
 * pager. onCreateView sets up the paging state, asks for the first page and wires four pager
 * buttons. Each button changes currentPage and orientation, then asks again. getSubscriptions
 * sends a GET to a path built from those fields and caches the reply's "result" object under the
 * SubscriptionsTable preference key. It then copies the paging numbers from "parameters" and calls
 * showSubscriptions, which parses that cached object into Subscription objects, sets the list
 * adapter and deletes the key. toggleDataFound gives the screen space either to the data holder or
 * to the no-data layout.
 */
package gr.cytaza.tachograph.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import gr.cytaza.tachograph.Helpers;
import gr.cytaza.tachograph.MyFragment;
import gr.cytaza.tachograph.R;
import gr.cytaza.tachograph.adapters.SubscriptionsAdapter;
import gr.cytaza.tachograph.models.Payments;
import gr.cytaza.tachograph.models.Subscription;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SubscriptionsActivity extends MyFragment {

    /**
     * Reused for every page: showSubscriptions clears it and refills it before handing it to a new
     * adapter.
     */
    List<Subscription> subscriptions = new ArrayList<>();
    /**
     * Holds the last cached result that was parsed; it is overwritten on each show.
     */
    JSONObject subscriptions_json;
    private View rootView;
    /**
     * Sent as a path segment, either "next" or "previous", depending on which pager button was
     * pressed last.
     */
    private String orientation;
    /**
     * currentPage starts at 1 and perPage at 5; both are later replaced by the server's
     * current_page and per_page. maxPage stays 0 until a reply with a max_page above 0 arrives.
     */
    private int currentPage,maxPage,minPage,perPage;
    private TextView currentPageTextView;
    private Button firstButton,previousButton,nextButton,lastButton;
    private LinearLayout dataHolder;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        ApiHelper.setupContext(getActivity());
        View rootView = inflater.inflate(
                R.layout.subscriptions, container, false);
        // Kept in a field because toggleDataFound looks up no_data_layout through it.
        this.rootView = rootView;
        dataHolder = rootView.findViewById(R.id.subscriptions_data);
        orientation = "next";
        currentPage = 1;
        perPage = 5;
        final SharedPreferences  SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Without a network, a non-cancelable dialog is shown; its button hides the menu items and
        // redirects to DriverAccountActivity. The request on the next lines is sent in both cases.
        if(!isNetworkAvailable()){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.MyDialog);
            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    hideMenuItems();
                    redirectFragment(new DriverAccountActivity(),100);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.setTitle(getResources().getString(R.string.code_connection_error));
            dialog.setMessage(getResources().getString(R.string.code_need_internet_to_see_subscription_pricings));
            dialog.setIcon(R.drawable.odobox_logo);
            dialog.setCancelable(false);
            dialog.show();
        }
        // The user id comes from the default preferences, and "0" is sent when no UserID is
        // stored.
        getSubscriptions(rootView,SP.getString("UserID","0"));

        currentPageTextView=rootView.findViewById(R.id.pagination_current_page);
        firstButton =rootView.findViewById(R.id.pagination_first_button);
        previousButton=rootView.findViewById(R.id.pagination_previous_button);
        nextButton =rootView.findViewById(R.id.pagination_next_button);
        lastButton =rootView.findViewById(R.id.pagination_last_button);

        // The pager starts hidden and not clickable; only a reply with max_page above 1 shows it.
        currentPageTextView.setVisibility(View.INVISIBLE);
        firstButton.setVisibility(View.INVISIBLE);
        previousButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
        lastButton.setVisibility(View.INVISIBLE);

        firstButton.setClickable(false);
        previousButton.setClickable(false);
        nextButton.setClickable(false);
        lastButton.setClickable(false);

        // The last button gets no fixed label here, because each data reply sets it to the max
        // page number.
        previousButton.setText("<");
        nextButton.setText(">");

        currentPageTextView.setText(String.valueOf(currentPage));
        // Restarts from page 1 in the "next" direction.
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orientation = "next";
                currentPage = 1;
                getSubscriptions(rootView,SP.getString("UserID","0"));
            }
        });
        // Steps back one page but never below 1, so on page 1 the same page is simply asked for
        // again with orientation "previous".
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orientation = "previous";
                if(currentPage == 1){
                    currentPage = 1;
                }else {
                    currentPage--;
                }
                getSubscriptions(rootView,SP.getString("UserID","0"));
            }
        });

        // Steps forward but stops at maxPage: with maxPage 4 and currentPage 4, page 4 is asked
        // for again.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orientation = "next";
                if(currentPage == maxPage){
                    currentPage = maxPage;
                }else {
                    currentPage++;
                }
                getSubscriptions(rootView,SP.getString("UserID","0"));
            }
        });
        // Jumps straight to maxPage and sends orientation "previous".
        lastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orientation = "previous";
                currentPage = maxPage;
                getSubscriptions(rootView,SP.getString("UserID","0"));
            }
        });
        return rootView;
    }

    /**
     * Each call opens a loader dialog, which both reply paths close. With user id 42, page 1 and 5
     * per page, the path is api_url + "/api/subscriptions/next/42/1/5". When no api_url is stored,
     * it falls back to "".
     */
    private void getSubscriptions(final View v,String user_id){
        /* Show loader */
        final ProgressDialog progress = new ProgressDialog(getContext(),R.style.MyProgressDialog);
        progress.setTitle(getResources().getString(R.string.code_loading));
        progress.setMessage(getResources().getString(R.string.code_please_wait));
        progress.show();
        String apiURL = SecurePreferences.getStringValue(getContext(), "api_url", "");
        String url = apiURL+"/api/subscriptions/"+orientation+"/"+user_id + "/"+currentPage+"/"+perPage;
        // An empty JSON object is passed as the body of the GET request.
        JSONObject body = new JSONObject();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                url, body,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The loader is closed first, so it goes away even when the fragment is no
                        // longer attached.
                        progress.dismiss();
                        if (getActivity() == null) return; // the screen was left before the reply
                        try {
                            // A max_page of 0 shows the no-data layout and caches nothing.
                            // showSubscriptions still runs afterwards and finds no
                            // SubscriptionsTable (each show removes it), so it sets no adapter.
                            if(response.getJSONObject("parameters").getInt("max_page") == 0){
                                toggleDataFound(false);
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.MyDialog);
                                builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        hideMenuItems();
                                    }
                                });
                            }else {
                                // The result is handed to showSubscriptions through preferences.
                                // apply updates the in-memory values at once, so the read in
                                // showSubscriptions already sees it.
                                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor eSP = SP.edit();
                                eSP.putString("SubscriptionsTable", response.getJSONObject("result").toString());
                                eSP.apply();
                                // The server's paging values replace the local ones, so the page
                                // shown is the one the server returned, not necessarily the one
                                // requested.
                                currentPage = response.getJSONObject("parameters").getInt("current_page");
                                maxPage = response.getJSONObject("parameters").getInt("max_page");
                                perPage = response.getJSONObject("parameters").getInt("per_page");
                                // The last button shows the page count: with max_page 7 its text
                                // becomes "7".
                                lastButton.setText(String.valueOf(maxPage));
                                currentPageTextView.setText(String.valueOf(currentPage));
                                eSP.apply();
                                /* Display data, hide nodata */
                                toggleDataFound(true);
                                // The pager is shown only when there is more than one page; with
                                // max_page 1 it is hidden and disabled again.
                                if(response.getJSONObject("parameters").getInt("max_page") > 1){
                                    currentPageTextView.setVisibility(View.VISIBLE);
                                    firstButton.setVisibility(View.VISIBLE);
                                    previousButton.setVisibility(View.VISIBLE);
                                    nextButton.setVisibility(View.VISIBLE);
                                    lastButton.setVisibility(View.VISIBLE);
                                    firstButton.setClickable(true);
                                    previousButton.setClickable(true);
                                    nextButton.setClickable(true);
                                    lastButton.setClickable(true);
                                    currentPageTextView.setClickable(true);
                                }else{
                                    currentPageTextView.setVisibility(View.INVISIBLE);
                                    firstButton.setVisibility(View.INVISIBLE);
                                    previousButton.setVisibility(View.INVISIBLE);
                                    nextButton.setVisibility(View.INVISIBLE);
                                    lastButton.setVisibility(View.INVISIBLE);
                                    firstButton.setClickable(false);
                                    previousButton.setClickable(false);
                                    nextButton.setClickable(false);
                                    lastButton.setClickable(false);
                                }
                            }
                        } catch (Exception e) {
                            // Any JSON error in the reply, such as a missing "parameters" object,
                            // shows the no-data layout. showSubscriptions is still called just
                            // after.
                            toggleDataFound(false);
                            e.printStackTrace();
                        }
                        // Runs after every successful reply, whatever branch was taken above.
                        showSubscriptions(v);
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // On a network or HTTP error, showSubscriptions is not called, so the list keeps
                // its previous adapter while the data holder is hidden.
                if(progress.isShowing()){ progress.dismiss();}
                /* Hide data, show nodata */
                toggleDataFound(false);
                error.printStackTrace();

            }
        }

        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                // Every request carries the headers built by Helpers.getCommonHeaders.
                return Helpers.getCommonHeaders();
            }
        };
        // A 20-second timeout with 0 retries means only one attempt is made before the error
        // listener runs.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // A new request queue is created on every call.
        // The queue is stopped once its request is done, so that its threads end.
        RequestQueue queue = Volley.newRequestQueue(getContext());
        queue.addRequestFinishedListener(request -> queue.stop());
        queue.add(jsonObjectRequest);
    }

    /**
     * Builds the list from the cached SubscriptionsTable JSON and not from the response directly,
     * so it depends on getSubscriptions having just stored the key.
     */
    public void showSubscriptions(View view){
        Context context = SubscriptionsActivity.this.getContext();
        SharedPreferences  SP = PreferenceManager.getDefaultSharedPreferences(context);
        // The fallback "0" is not a JSON object, so the JSONObject constructor throws, the catch
        // below runs and the adapter is left as it was.
        String subscriptionsJSONString = SP.getString("SubscriptionsTable", "0");
        try {
            /* Clear the list */
            subscriptions.clear();

            /* Get subscriptions */
            subscriptions_json = new JSONObject(subscriptionsJSONString);
            // The loop bound is the "count" field parsed as an int, not an array length. The
            // "subscriptions", "remainders" and "users" arrays are matched by index and need at
            // least count entries. A shorter array throws, and then no adapter is set for that
            // page.
            for(int i=0; i<Integer.parseInt(subscriptions_json.getString("count")); i++){
                String final_id = subscriptions_json.getJSONArray("subscriptions").getJSONObject(i).getString("id");
                String final_user_id = subscriptions_json.getJSONArray("subscriptions").getJSONObject(i).getString("user_id");
                String final_start = subscriptions_json.getJSONArray("subscriptions").getJSONObject(i).getString("start");
                String final_end = subscriptions_json.getJSONArray("subscriptions").getJSONObject(i).getString("end");
                String final_type = subscriptions_json.getJSONArray("subscriptions").getJSONObject(i).getString("type");
                String final_status = subscriptions_json.getJSONArray("subscriptions").getJSONObject(i).getString("status");
                String final_reloaded = subscriptions_json.getJSONArray("subscriptions").getJSONObject(i).getString("reloaded");
                String final_created_at = subscriptions_json.getJSONArray("subscriptions").getJSONObject(i).getString("created_at");
                String final_updated_at = subscriptions_json.getJSONArray("subscriptions").getJSONObject(i).getString("updated_at");
                String final_deleted_at = subscriptions_json.getJSONArray("subscriptions").getJSONObject(i).getString("deleted_at");
                Subscription subscr = new Subscription(final_id,final_user_id,final_start,final_end,final_type,final_status,final_reloaded,final_created_at,final_updated_at,final_deleted_at);

                String payment_id = subscriptions_json.getJSONArray("subscriptions").getJSONObject(i).getJSONObject("payment").getString("id");
                // A payment id of "-1" means no payment is attached, so the payment fields are not
                // read and none is set.
                if(!payment_id.equals("-1")){
                    String payment_date = subscriptions_json.getJSONArray("subscriptions").getJSONObject(i).getJSONObject("payment").getString("date");
                    String payment_order = subscriptions_json.getJSONArray("subscriptions").getJSONObject(i).getJSONObject("payment").getString("order");
                    String payment_amount = subscriptions_json.getJSONArray("subscriptions").getJSONObject(i).getJSONObject("payment").getString("amount");
                    String payment_reference_id = subscriptions_json.getJSONArray("subscriptions").getJSONObject(i).getJSONObject("payment").getString("reference_id");
                    Payments c_payment = new Payments(payment_id,payment_date,payment_order,payment_amount,payment_reference_id);
                    subscr.setPayment(c_payment);
                }

                /* Remainder */
                JSONObject remainder_json = subscriptions_json.getJSONArray("remainders").getJSONObject(i);
                // Joins the parts with localized units: days "3" and hours "5" give "3 " + days
                // text + " 5 " + hours text.
                subscr.setRemainder(remainder_json.getString("days") + " "+getResources().getString(R.string.days)+" "+remainder_json.getString("hours")+" "+getResources().getString(R.string.hours));

                /* User */
                JSONObject user_json = subscriptions_json.getJSONArray("users").getJSONObject(i);
                // The name shown is the first name and last name with one space between them.
                String final_username = user_json.getString("first_name") + " "+user_json.getString("last_name");
                subscr.setUsername(final_username);

                subscriptions.add(subscr);
            }
            // The list view is found inside the view passed in, which is the root view given to
            // getSubscriptions.
            final ListView listView = view.findViewById(R.id.subscriptions_list);
            listView.setAdapter(new SubscriptionsAdapter(subscriptions, this, getLayoutInflater()));

        }catch (Exception e){
            e.printStackTrace();
        }
        // The key is removed after every show, whether parsing worked or not. commit writes it at
        // once, so a later show can only see data from a newer reply.
        Log.i("i","subscription adapter has been set");
        SharedPreferences.Editor eSP = SP.edit();
        eSP.remove("SubscriptionsTable");
        eSP.commit();
    }

    /**
     * Switches between the two panels by layout weight: the shown panel gets weight 80 and the
     * hidden one gets weight 0 with zero height, so the shown one takes the space. found true
     * shows the data holder, and false shows no_data_layout.
     */
    private void toggleDataFound(boolean found){
        if(found){
            LinearLayout.LayoutParams dataHolderLayoutParam = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, 0, 80.0f);
            dataHolder.setVisibility(View.VISIBLE);
            dataHolder.setEnabled(true);
            dataHolder.setClickable(true);
            dataHolder.setLayoutParams(dataHolderLayoutParam);

            // Hide nodata
            LinearLayout nodata = rootView.findViewById(R.id.no_data_layout);
            LinearLayout.LayoutParams nodataLayoutParam = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.0f);
            nodata.setLayoutParams(nodataLayoutParam);
            nodata.setVisibility(View.INVISIBLE);
        }else{
            LinearLayout.LayoutParams dataHolderLayoutParam = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.0f);
            dataHolder.setVisibility(View.INVISIBLE);
            dataHolder.setEnabled(false);
            dataHolder.setClickable(false);
            dataHolder.setLayoutParams(dataHolderLayoutParam);

            // Show nodata
            LinearLayout nodata = rootView.findViewById(R.id.no_data_layout);
            LinearLayout.LayoutParams nodataLayoutParam = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, 0, 80.0f);
            nodata.setLayoutParams(nodataLayoutParam);
            nodata.setVisibility(View.VISIBLE);
        }
    }
}
