/*
 * Presents the amount to pay, opens a payment web screen, and records the result on the backend.
 * onCreateView takes the amount from the constructor or from stored preferences, formats it, and
 * wires the card button to start PaymentWVActivity for a result. onActivityResult reads an order
 * id and a transaction id from one of two extra pairs, stores them in fields, and calls
 * updatePaymentsDB. That method posts the payment and, on success, marks the user as verified in
 * preferences and moves to the subscriptions screen. Every outcome ends in a dialog that later
 * moves to another fragment.
 */
package gr.cytaza.tachograph.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import gr.cytaza.tachograph.PaymentWVActivity;
import gr.cytaza.tachograph.R;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment screen fragment; amount must be known before onCreateView runs, and the id fields
 * must be set before updatePaymentsDB is called.
 */
public class PaymentActivity extends MyFragment {

    /**
     * This is the amount in cents as a string, such as "1250" for 12.50; it is sent to the payment
     * screen and posted to the backend unchanged.
     */
    private String amount;
    private String subscriptionPricingId;
    /**
     * These are filled by onActivityResult just before updatePaymentsDB reads them, and they stay
     * empty until then.
     */
    String orderId = "";
    String transactionId = "";
    /**
     * This request code passed to startActivityForResult is the value onActivityResult checks to
     * recognize the payment screen's reply.
     */
    int PAYMENT_CODE=2345;

    /**
     * Returns the source text unchanged, so a field that uses it shows its characters as typed
     * instead of masked.
     */
    private class NumericKeyBoardTransformationMethod extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source,
                                              View view) {
            return source;
        }
    }

    private int mYear, mMonth, mDay;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        container.clearDisappearingChildren();
        View view = inflater.inflate(R.layout.activity_payment, container, false);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

        Button cashPayment =  (Button) view.findViewById(R.id.btn_payment_card);
        // Passes the raw cents string under the "amount" key; the result comes back through
        // onActivityResult tagged with PAYMENT_CODE.
        cashPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("amount", amount);
                Intent intent = new Intent(getActivity(), PaymentWVActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, PAYMENT_CODE);
            }
        });
        // A non-empty stored PaymentAmount overrides the constructor amount and switches the label
        // to the account-update text.
        String amnt = sharedPref.getString("PaymentAmount", "");
        String label = getResources().getString(R.string.code_signup_amount);
        if(!amnt.equals("")) {
            amount = amnt;
            label = getResources().getString(R.string.code_update_account_with_amount);
        }
        TextView amountText = (TextView ) view.findViewById(R.id.amountText);
        amountText.setText(label);

        TextView amount_view = (TextView ) view.findViewById(R.id.amount);
        // Precondition: amount must be set here, either through the two-argument constructor or
        // through PaymentAmount, because a null amount makes parseFloat throw and the view is
        // never created.
        float f = Float.parseFloat(this.amount);
        float f2 = f/ 100;
        // Converts cents to a two-decimal figure, so "1250" becomes 12.5 and then "12.50"; the
        // default locale may render the decimal mark as a comma.
        String amountString = String.format("%.2f", f2);
        amount_view.setText(getResources().getString(R.string.code_amount)+amountString+"€");

        return view;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == PAYMENT_CODE) {
            if (resultCode == getActivity().RESULT_OK) {
                String orderIdViva=data.getStringExtra("viva_s");
                String trIdViva=data.getStringExtra("viva_t");
                String orderIdCardLink=data.getStringExtra("cardlink_orderid");
                String trIdCardLink=data.getStringExtra("cardlink_txId");

                if(orderIdViva != null && trIdViva != null && !orderIdViva.equals("null") && !trIdViva.equals("null")) {

                    this.orderId = orderIdViva;
                    this.transactionId = trIdViva;
                    updatePaymentsDB();

                }else if(orderIdCardLink != null && trIdCardLink != null && !orderIdCardLink.equals("null") && !trIdCardLink.equals("null")){
                    this.orderId = orderIdCardLink;
                    this.transactionId = trIdCardLink;
                    updatePaymentsDB();
                }else {
                    final AlertDialog errordialog = new AlertDialog.Builder(getActivity()).create();
                    errordialog.setTitle(getResources().getString(R.string.code_payment_success));
                    errordialog.setMessage(getResources().getString(R.string.code_payment_success_amount_added));
                    errordialog.setIcon(R.drawable.odobox_logo);
                    errordialog.show();
                    final Handler handler = new Handler();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            errordialog.dismiss();
                            redirectFragment(new SubscriptionsActivity(), 100);
                        }
                    };
                    handler.postDelayed(runnable, 4000);
                }
            }else{
                    final AlertDialog errordialog = new AlertDialog.Builder(getActivity()).create();
                    errordialog.setTitle(getResources().getString(R.string.code_updating_payment_failure));
                    errordialog.setMessage(getResources().getString(R.string.code_contact_admin_for_payment));
                    errordialog.setIcon(R.drawable.odobox_logo);
                    errordialog.show();
                    final Handler handler = new Handler();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            errordialog.dismiss();
                            redirectFragment(new SubscriptionPricingsActivity(), 100);
                        }
                    };
                    handler.postDelayed(runnable, 4000);
                }
        }
    }

    /**
     * Posts the payment record using the current amount, subscriptionPricingId, orderId and
     * transactionId; nothing is sent when no network is connected.
     */
    public void updatePaymentsDB()
    {
        if (isNetworkAvailable()) {

            final ProgressDialog progress;
            // The blocking progress dialog stays up until one of the two listeners dismisses it.
            progress= ProgressDialog.show(getContext(), getResources().getString(R.string.code_updating_payment), getResources().getString(R.string.code_please_wait));
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            String userid = sharedPref.getString("UserID","");
            String url = SecurePreferences.getStringValue(getContext(),"api_url","")+ "/api/payment/add";
            Configuration config = getResources().getConfiguration();
            Locale locale = config.locale;
            JSONObject jsonBody = new JSONObject();
            try {
                // Produces text of the form {spID:12}, which is sent as a plain string value
                // rather than as a nested object.
                String vars="{spID:"+subscriptionPricingId+"}";
                // A JSONException while filling the body is only logged, and the request is still
                // sent with whatever fields were set.
                jsonBody.put("user_id", userid.toString());
                jsonBody.put("amount", amount.toString());
                jsonBody.put("locale", locale.toString());
                jsonBody.put("response", "");
                jsonBody.put("vars", vars);
                jsonBody.put("reference_id", orderId.toString());
                jsonBody.put("order_id", orderId.toString());
                jsonBody.put("transaction_id", transactionId.toString());
                jsonBody.put("completed", "1");
                jsonBody.put("success", "1");
                jsonBody.put("gateway", "viva");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    progress.dismiss();
                    try {
                        // Only the first element of payments is examined; an empty array or a
                        // missing key throws JSONException and goes to the failure path.
                        JSONArray paymentsJsonArray = response.getJSONArray("payments");
                        JSONObject o = paymentsJsonArray.getJSONObject(0);
                        // An id of "0" matches neither branch: the progress dialog closes and the
                        // screen stays where it is, with no message.
                        if (!o.getString("id").toString().equals("0")) {
                                //Store Payment Info
                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                                SharedPreferences.Editor ed = sharedPref.edit();
                                ed.putString("UserPaymentVerified", "1");
                                ed.remove("PaymentOrderCode");
                                ed.remove("PaymentToken");
                                ed.remove("PaymentTransactionId");
                                ed.remove("PaymentTable");
                                // commit writes synchronously, so the verified flag and the
                                // removal of the pending-payment keys are saved before the
                                // fragment is replaced.
                                ed.commit();
                                final AlertDialog errordialog = new AlertDialog.Builder(getActivity()).create();
                                errordialog.setTitle(getResources().getString(R.string.code_payment_success));
                                errordialog.setMessage(getResources().getString(R.string.code_payment_success_amount_added));
                                errordialog.setIcon(R.drawable.odobox_logo);
                                errordialog.show();
                                updateExpirationInformation();
                                final Handler handler = new Handler();
                                final Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        errordialog.dismiss();
                                        redirectFragment(new SubscriptionsActivity(), 100);
                                    }
                                };
                                // Only 100 ms pass before the redirect, so the success dialog is
                                // closed almost at once.
                                handler.postDelayed(runnable, 100);
                        }
                    } catch (JSONException e) {
                        // A malformed reply leads to the failure dialog and then the payments list
                        // after 4 seconds, even though the server may already have stored the
                        // payment.
                        final AlertDialog errordialog = new AlertDialog.Builder(getActivity()).create();
                        errordialog.setTitle(getResources().getString(R.string.code_updating_payment_failure));
                        errordialog.setMessage(getResources().getString(R.string.code_contact_admin_for_payment));
                        errordialog.setIcon(R.drawable.odobox_logo);
                        errordialog.show();
                        final Handler handler = new Handler();
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                errordialog.dismiss();
                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                                String UserPaymentVerified = sharedPref.getString("UserPaymentVerified", "");
                                redirectFragment(new PaymentsActivity(), 100);
                            }
                        };
                        handler.postDelayed(runnable, 4000);
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and HTTP errors follow the same path as a malformed reply: the
                    // failure dialog, then the payments list after 4 seconds.
                    progress.dismiss();
                    final AlertDialog errordialog = new AlertDialog.Builder(getActivity()).create();
                    errordialog.setTitle(getResources().getString(R.string.code_updating_payment_failure));
                    errordialog.setMessage(getResources().getString(R.string.code_contact_admin_for_payment));
                    errordialog.setIcon(R.drawable.odobox_logo);
                    errordialog.show();
                    final Handler handler = new Handler();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            errordialog.dismiss();
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                            String UserPaymentVerified = sharedPref.getString("UserPaymentVerified", "");
                            redirectFragment(new PaymentsActivity(), 100);
                        }
                    };
                    handler.postDelayed(runnable, 4000);
                    error.printStackTrace();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Unlike the admin dashboard, the headers here come from the shared
                    // Helpers.getCommonHeaders.
                    return Helpers.getCommonHeaders();
                }
            };
            // A 20 second timeout with zero retries sends the payment post only once, so a timeout
            // is not followed by a second attempt.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The queue is stopped once its request is done, so that its threads end.
            RequestQueue requestQueue = Volley.newRequestQueue(getContext());
            requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Builds "REF", then the epoch time in seconds, then a six-digit random number.
     */
    public String randomReference() {
        Date date= new Date();
        long time = date.getTime();
        Timestamp ts = new Timestamp(time);
        // Milliseconds divided by 1000 gives whole seconds, so a getTime() of 5000 gives "5"; the
        // int cast keeps the value within the int range.
        String timestamp = Integer.toString((int) (ts.getTime() / 1000));

        Random r = new Random();
        int max = 999999;
        int min = 100000;
        // nextInt(899999) returns 0 to 899998, so the suffix lies between 100000 and 999998 and
        // always has six digits.
        String random = Integer.toString(r.nextInt(max - min) + min);

        return "REF"+timestamp+random;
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
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * A fragment re-created by the framework goes through this no-argument constructor, which
     * leaves amount null unless PaymentAmount is stored.
     */
    public PaymentActivity(){

    }
    /**
     * Sets the values that onCreateView displays and that updatePaymentsDB later posts.
     */
    public PaymentActivity(String amount, String subscriptionPricingId){
        this.amount = amount;
        this.subscriptionPricingId = subscriptionPricingId;
    }
    /**
     * On every start the stored UserMobileVerified flag, which defaults to "0", is passed to
     * checkIfUserIsVerified.
     */
    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String UserMobileVerified = sharedPref.getString("UserMobileVerified","0");
        checkIfUserIsVerified(UserMobileVerified);
    }

}
