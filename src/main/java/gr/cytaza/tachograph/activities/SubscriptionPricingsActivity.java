/*
 * Lists the subscription pricings the server offers a user and lets the user pick one to pay for.
 * onCreateView wires a list tap to a confirm dialog whose approve button opens PaymentActivity
 * with the pricing's fee and id. It also warns when offline and requests the pricings.
 * getSubscriptionPricings uses the reply's count to switch between the list and a no-data layout,
 * and stores a non-empty reply under "SubscriptionPricingsTable". showSubscriptionPricings then
 * turns that stored JSON into SubscriptionPricing rows for the list and deletes it.
 */
package gr.cytaza.tachograph.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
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
import gr.cytaza.tachograph.SubscriptionPricing;
import gr.cytaza.tachograph.adapters.SubscriptionPricingsAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SubscriptionPricingsActivity extends MyFragment {
    /**
     * Variables
     */
    List<SubscriptionPricing> subscription_pricings = new ArrayList<>();
    /**
     * Last parsed reply; replaced on each showSubscriptionPricings call.
     */
    JSONObject subscription_pricings_json;
    private String selectedPricingAmount;

    /**
     * Kept from onCreateView; the request passes its own view reference to
     * showSubscriptionPricings instead.
     */
    View rootView;
    /**
     * The same payment_policy_list view that onCreateView's listView finds; toggleDataFound shows
     * or collapses it.
     */
    ListView dataHolderView;
    /**
     * Layout shown in place of the list when the server reports no pricings.
     */
    LinearLayout noDataIndication;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());

        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Float.parseFloat throws on a stored value that isn't a number, which would end
        // onCreateView; a missing key gives 0.
        final float device_width = Float.parseFloat(SP.getString("DEVICE_WIDTH", "0"));
        final float device_height = Float.parseFloat(SP.getString("DEVICE_HEIGHT", "0"));

        View view = inflater.inflate(R.layout.payment_policy, container, false);
        rootView = view;
        dataHolderView = view.findViewById(R.id.payment_policy_list);
        noDataIndication = view.findViewById(R.id.no_data_layout);

        ListView listView = view.findViewById(R.id.payment_policy_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long arg) {

                // The cast relies on the list's adapter returning SubscriptionPricing objects from
                // getItemAtPosition.
                final SubscriptionPricing itemClicked = (SubscriptionPricing) adapter.getItemAtPosition(position);

                final Dialog dialog = new Dialog(getContext());
                // Android requires the window feature to be requested before setContentView, or it
                // throws.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.confirm_buy_subscription);

                // Set dialog button data
                Button approveButton = (Button) dialog.findViewById(R.id.ok_buy_subscription);
                Button dismissButton = (Button) dialog.findViewById(R.id.cancel_buy_subscription);

                approveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the fee as the amount and then the id, matching
                        // startPaymentActivity's parameter order.
                        startPaymentActivity(itemClicked.getFee(), itemClicked.getId());
                        dialog.dismiss();
                    }
                });

                dismissButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // Unlike the offline alert, this dialog closes on back or an outside tap without
                // buying anything.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });

        // The title is made INVISIBLE, not GONE, so it keeps its space. The alert can't be
        // cancelled, so OK, which leaves for DriverAccountActivity, is its only exit; the request
        // below is still sent.
        if (!isNetworkAvailable()) {
            TextView title = view.findViewById(R.id.pricings_title);
            title.setVisibility(View.INVISIBLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialog);
            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();

                    hideMenuItems();

                    redirectFragment(new DriverAccountActivity(), 400);
                }
            });
            final AlertDialog alertDialog = builder.create();
            alertDialog.setTitle(getResources().getString(R.string.code_connection_error));
            alertDialog.setMessage(getResources().getString(R.string.code_need_internet_to_see_subscription_pricings));
            alertDialog.setIcon(R.drawable.odobox_logo);
            alertDialog.setCancelable(false);
            alertDialog.show();
        }

        // A missing UserID is sent as "0".
        getSubscriptionPricings(view, SP.getString("UserID", "0"));

        return view;
    }

    /**
     * @param selectedPricingAmount
     * @param selectedPricingId
     */
    private void startPaymentActivity(String selectedPricingAmount, String selectedPricingId) {
        // The new PaymentActivity receives the amount first and the id second.
        redirectFragment(new PaymentActivity(selectedPricingAmount, selectedPricingId), 100);
    }

    /**
     * Get subscription pricings.
     *
     * @param v
     * @param user_id
     */
    private void getSubscriptionPricings(final View v, String user_id) {
        final ProgressDialog progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
        progress.setTitle(getResources().getString(R.string.code_loading));
        progress.setMessage(getResources().getString(R.string.code_please_wait));
        progress.show();
        // For user "42" the path after api_url is "/api/subscription_pricings/42".
        String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/subscription_pricings/" + user_id;

        JSONObject json = new JSONObject();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                progress.dismiss();
                if (getActivity() == null) return; // the screen was left before the reply
                try {
                    // count is compared as text, so only the exact string "0" counts as empty; a
                    // missing count throws and skips both branches.
                    if (!response.getString("count").toString().equals("0")) {
                        toggleDataFound(true);
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                        // The whole reply is cached, since showSubscriptionPricings reads count
                        // and pricings from its top level. apply updates memory at once, so the
                        // read below already sees it.
                        editor.putString("SubscriptionPricingsTable", response.toString());
                        editor.apply();
                    } else {
                        toggleDataFound(false);
                        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                        dialog.setTitle(getResources().getString(R.string.not_available_pricings));
                        dialog.setMessage(getResources().getString(R.string.contact_admin_for_pricings));
                        dialog.setIcon(R.drawable.odobox_logo);
                        dialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after either branch and after a caught exception. When nothing was stored,
                // the default "0" fails to parse, so the list gets no new adapter.
                showSubscriptionPricings(v);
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
                return Helpers.getCommonHeaders();
            }
        };

        // 20-second timeout and no retries.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The queue is stopped once its request is done, so that its threads end.
        RequestQueue queue = Volley.newRequestQueue(getContext());
        queue.addRequestFinishedListener(request -> queue.stop());
        queue.add(jsonObjectRequest);
    }

    /**
     * Show subscription pricings.
     *
     * @param view
     */
    public void showSubscriptionPricings(View view) {
        // Expects "SubscriptionPricingsTable" to hold an object with "count" and a "pricings"
        // array at least that long, each entry having all nine fields read below. A missing one
        // throws, ends the loop early and leaves the list without a new adapter.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String subscriptionPricingsJSONString = preferences.getString("SubscriptionPricingsTable", "0");
        try {
            // Cleared before parsing, so a failed parse leaves it empty.
            subscription_pricings.clear();
            subscription_pricings_json = new JSONObject(subscriptionPricingsJSONString);
            for (int i = 0; i < Integer.parseInt(subscription_pricings_json.getString("count")); i++) {

                String id = subscription_pricings_json.getJSONArray("pricings").getJSONObject(i).getString("id");
                String label = subscription_pricings_json.getJSONArray("pricings").getJSONObject(i).getString("label");
                String months = subscription_pricings_json.getJSONArray("pricings").getJSONObject(i).getString("months");
                String discount_months = subscription_pricings_json.getJSONArray("pricings").getJSONObject(i).getString("discount_months");
                String fee = subscription_pricings_json.getJSONArray("pricings").getJSONObject(i).getString("fee");
                String subscriber_type = subscription_pricings_json.getJSONArray("pricings").getJSONObject(i).getString("subscriber_type");
                String created_at = subscription_pricings_json.getJSONArray("pricings").getJSONObject(i).getString("created_at");
                String updated_at = subscription_pricings_json.getJSONArray("pricings").getJSONObject(i).getString("updated_at");
                String deleted_at = subscription_pricings_json.getJSONArray("pricings").getJSONObject(i).getString("deleted_at");

                // The constructor takes fee before discount_months, the reverse of the reading
                // order, and a fixed "1" as its seventh argument.
                SubscriptionPricing subscription_pricing = new SubscriptionPricing(id, label, months, fee, discount_months, subscriber_type, "1", created_at, updated_at, deleted_at);

                subscription_pricings.add(subscription_pricing);
            }

            ListView listView = view.findViewById(R.id.payment_policy_list);
            // A new adapter is built and set on every successful call.
            SubscriptionPricingsAdapter adapter = new SubscriptionPricingsAdapter(subscription_pricings, this, getContext());

            listView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Logged even when the try block failed and no adapter was set.
        Log.i("i", "subscription pricings adapter has been set");
        // Clears cached subscription pricings data.
        SharedPreferences.Editor editor = preferences.edit();
        // Removed with a synchronous commit, even after a failure, so each stored reply is shown
        // at most once.
        editor.remove("SubscriptionPricingsTable");
        editor.commit();
    }

    /**
     * @param found
     */
    private void toggleDataFound(boolean found) {
        // true gives the list weight 6 and the no-data layout weight 0, and false does the
        // reverse. With a height of 0, the weight alone sets each view's share of its LinearLayout
        // parent, so the weight-0 view collapses while the other fills the space.
        if (found) {
            dataHolderView.setVisibility(View.VISIBLE);
            // Enabled and clickable follow visibility, so a hidden list can't take taps.
            dataHolderView.setEnabled(true);
            dataHolderView.setClickable(true);

            LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0,
                    6.0f);
            dataHolderView.setLayoutParams(lParam);

            lParam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0,
                    0f);
            noDataIndication.setLayoutParams(lParam);
            // Made INVISIBLE as well as given weight 0, so it neither shows nor takes space.
            noDataIndication.setVisibility(View.INVISIBLE);
        } else {
            dataHolderView.setVisibility(View.INVISIBLE);
            // Disabled along with being hidden, so the collapsed list ignores taps.
            dataHolderView.setEnabled(false);
            dataHolderView.setClickable(false);


            LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0,
                    0f);
            dataHolderView.setLayoutParams(lParam);

            lParam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0,
                    6f);
            noDataIndication.setLayoutParams(lParam);
            // The no-data layout now holds all the weighted space the list had.
            noDataIndication.setVisibility(View.VISIBLE);
        }
    }
}
