/*
 * Shows a driver's payments as a paged list fetched from the server. onCreateView resets paging to
 * page 1 with three rows per page. When offline it shows a warning whose only exit leads to
 * DriverAccountActivity, then requests the first page. The four pagination buttons only change
 * currentPage and orientation before asking again. getPayments sends a GET built from that shared
 * state, copies the server's paging values back into the fields, and hands the result to
 * showPayments through the "PaymentsTable" preference, which showPayments turns into Payments rows
 * for the list view and then deletes.
 */
package gr.cytaza.tachograph.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import gr.cytaza.tachograph.adapters.PaymentsAdapter;
import gr.cytaza.tachograph.models.Payments;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PaymentsActivity extends MyFragment {

    /**
     * Parent View.
     */
    private View parentView;

    /**
     * UI related properties
     */
    private Button firstButton;
    private Button previousButton;
    private TextView currentPageTextView;
    private Button nextButton;
    private Button lastButton;

    /**
     * Related data
     */
    List<Payments> payments = new ArrayList<>();
    /**
     * Built in onCreateView over the same payments list instance; showPayments reads only its
     * count, to pick a branch.
     */
    private PaymentsAdapter paymentsAdapter;
    /**
     * Holds the last parsed "PaymentsTable" JSON; showPayments overwrites it on every call.
     */
    JSONObject payments_json;
    /**
     * 1-based page sent in the URL; a button changes it first, then a response with a nonzero
     * max_page replaces it with the server's current_page.
     */
    private int currentPage;
    /**
     * Last page as reported by the server; it stays 0 until a response with a nonzero max_page
     * arrives.
     */
    private int maxPage;
    private int minPage;
    /**
     * Rows per page sent in the URL; it starts at 3 and afterwards follows the server's per_page.
     */
    private int perPage;
    /**
     * Either "next" or "previous", sent unchanged as the path segment right after /api/payments/;
     * First and Next set "next", Previous and Last set "previous".
     */
    private String orientation;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        currentPage = 1;
        orientation = "next";

        /**
         * Per page set to #3.
         */
        perPage = 3;

        // A fresh list each time the view is created, so rows from an earlier view don't carry
        // over.
        payments = new ArrayList<>();
        paymentsAdapter = new PaymentsAdapter(payments, this);
        ApiHelper.setupContext(getActivity());

        View view = inflater.inflate(R.layout.activity_payments, container, false);
        parentView = view;

        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The offline alert can't be cancelled, so OK is its only way out, and OK leaves this
        // screen; the request below is still sent either way.
        if (!isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialog);
            builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();

                    hideMenuItems();

                    redirectFragment(new DriverAccountActivity(), 200);
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.setTitle(getResources().getString(R.string.code_connection_error));
            dialog.setMessage(getResources().getString(R.string.code_need_internet_to_see_payments));
            dialog.setIcon(R.drawable.odobox_logo);
            dialog.setCancelable(false);
            dialog.show();
        }

        // Sent before the pagination views are looked up. This works because Volley delivers the
        // reply on the main thread, which can't happen until onCreateView has returned and the
        // fields below are set. A missing UserID is sent as "0".
        getPayments(view, SP.getString("UserID", "0"));

        currentPageTextView = view.findViewById(R.id.payments_pagination_current_page);
        firstButton = view.findViewById(R.id.payments_pagination_first_button);
        previousButton = view.findViewById(R.id.payments_pagination_previous_button);
        nextButton = view.findViewById(R.id.payments_pagination_next_button);
        lastButton = view.findViewById(R.id.payments_pagination_last_button);

        // Pagination buttons assignment
        previousButton.setText("<");
        nextButton.setText(">");

        // Current page
        currentPageTextView.setText(String.valueOf(currentPage));

        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                orientation = "next";
                currentPage = 1;
                getPayments(parentView, SP.getString("UserID", "0"));
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                orientation = "previous";

                // Keeps the page at 1 or above; at page 1 the same page is requested again.
                if (currentPage == 1) currentPage = 1;
                else currentPage--;

                getPayments(parentView, SP.getString("UserID", "0"));
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                orientation = "next";

                // Keeps the page at or below maxPage; on the last page the same page is requested
                // again.
                if (currentPage == maxPage) currentPage = maxPage;
                else currentPage++;

                getPayments(parentView, SP.getString("UserID", "0"));
            }
        });

        lastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                // Last pairs "previous" with maxPage, while First pairs "next" with page 1.
                orientation = "previous";
                currentPage = maxPage;

                getPayments(parentView, SP.getString("UserID", "0"));
            }
        });

        return view;
    }

    /**
     * Get payments.
     *
     * @param v
     * @param user_id
     */
    public void getPayments(final View v, String user_id) {
        // A new progress dialog per request; both the success and the error listener dismiss it.
        final ProgressDialog progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
        progress.setTitle(getResources().getString(R.string.code_loading));
        progress.setMessage(getResources().getString(R.string.code_please_wait));
        progress.show();

        // With orientation "next", user "42", page 2 and 3 per page, the path after api_url is
        // "/api/payments/next/42/2/3".
        String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/payments/" + orientation + "/" + user_id + "/" + currentPage + "/" + perPage;

        // An empty JSON object goes out as the request body.
        JSONObject json = new JSONObject();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                progress.dismiss();
                JSONObject parameters = null;
                try {
                    // A missing key or wrong type throws here and is only logged by the catch
                    // below, so the screen keeps its previous page.
                    parameters = response.getJSONObject("parameters");

                    int max_page = parameters.getInt("max_page");

                    // A max_page of 0 drops the response: the list, the page label and maxPage
                    // keep their old values, though currentPage keeps what the button set.
                    if (max_page != 0) {
                        // Only the "result" object is cached. apply updates the in-memory
                        // preferences at once, so the showPayments call below already sees it.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                        editor.putString("PaymentsTable", response.getJSONObject("result").toString());
                        editor.apply();

                        currentPage = parameters.getInt("current_page");
                        maxPage = parameters.getInt("max_page");
                        perPage = parameters.getInt("per_page");

                        currentPageTextView.setText(String.valueOf(currentPage));
                        // The Last button shows the last page number as its label.
                        lastButton.setText(String.valueOf(maxPage));

                        showPayments(v);
                    }
                } catch (Exception e) {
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
                return Helpers.getCommonHeaders();
            }
        };

        // Waits up to 20 seconds and makes no retry.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // A new request queue is created on every call.
        // The queue is stopped once its request is done, so that its threads end.
        RequestQueue queue = Volley.newRequestQueue(getContext());
        queue.addRequestFinishedListener(request -> queue.stop());
        queue.add(jsonObjectRequest);
    }


    /**
     * Show payments.
     *
     * @param view
     */
    public void showPayments(View view) {
        // Expects "PaymentsTable" to hold an object with "count" and a "payments" array at least
        // that long, each entry with id, created_at, order_id, amount and reference_id. Without
        // the key, the default "0" is not a JSON object, so the parse throws and only a stack
        // trace results.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String paymentsJSONString = preferences.getString("PaymentsTable", "0");
        try {
            // Emptied before parsing, so a failed parse leaves the list empty.
            payments.clear();
            payments_json = new JSONObject(paymentsJSONString);
            // count is read as a string and parsed on every pass. If it exceeds the array length,
            // getJSONObject throws, later rows are not added and no adapter is set.
            for (int i = 0; i < Integer.parseInt(payments_json.getString("count")); i++) {

                String id = payments_json.getJSONArray("payments").getJSONObject(i).getString("id");
                String created_at = payments_json.getJSONArray("payments").getJSONObject(i).getString("created_at");
                String order_id = payments_json.getJSONArray("payments").getJSONObject(i).getString("order_id");
                String amount = payments_json.getJSONArray("payments").getJSONObject(i).getString("amount");
                String reference_id = payments_json.getJSONArray("payments").getJSONObject(i).getString("reference_id");

                Payments payment = new Payments(id, created_at, order_id, amount, reference_id);

                payments.add(payment);
            }
            ListView listView = view.findViewById(R.id.payments_list_view);
            // Both branches end with an adapter over the same payments list; paymentsAdapter's
            // count only decides whether setData is also called on it.
            PaymentsAdapter adapter = new PaymentsAdapter(payments, this);
            if (paymentsAdapter.getCount() == 0) {
                adapter = new PaymentsAdapter(payments, this);
            } else {
                adapter.setData(payments);
            }
            listView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clears cached payments data.
        SharedPreferences.Editor editor = preferences.edit();
        // The removal runs even after a parse failure, and commit writes it synchronously, so each
        // stored response is read at most once.
        editor.remove("PaymentsTable");
        editor.commit();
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

    @Override
    public boolean isNetworkAvailable() {
        // True only when an active network exists and reports connected; no active network counts
        // as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
