/*
 * Shows the administrator dashboard as two charts filled from one authenticated GET request.
 * onCreateView inflates the layout and, only when a network is connected, shows a progress dialog
 * and sends the request. The success listener parses the reply and hands the layout view to
 * showPieChart (user and company counts) and showBarChart (recent payments). Failures are reported
 * with a short dialog that closes itself. Each request gets its own Volley queue, which is stopped
 * once the request finishes.
 */
package gr.cytaza.tachograph.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import gr.cytaza.tachograph.ApiHelper;
import gr.cytaza.tachograph.MyFragment;
import gr.cytaza.tachograph.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dashboard fragment; all of its work happens in onCreateView and the two chart builders it calls
 * back into.
 */
public class HomeActivityAdmin extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        View v = inflater.inflate(R.layout.administrator_home, container, false);
        // With no connected network the bare layout is returned: no request is sent, the charts
        // stay empty and no message is shown.
        if (isNetworkAvailable()) {
            final ProgressDialog progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
            progress.setTitle(getResources().getString(R.string.code_loading));
            progress.setMessage(getResources().getString(R.string.code_please_wait));
            progress.show();
            // The base URL comes from secure storage and the user id from default preferences;
            // either may fall back to an empty string, which yields a relative or id-less path.
            String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/administrator/dashboard/" + sharedPref.getString("UserID","");
            JSONObject jsonBody = new JSONObject();
            // The response and error listeners run on the main thread and close over v, so the
            // charts are drawn into the view this call returned.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, jsonBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    progress.dismiss();
                    if (getActivity() == null) return; // the screen was left before the reply
                    try {
                        if(response.getString("users").toString() != null) {
                            // The counts arrive as strings or numbers and are parsed with
                            // Integer.parseInt, so a non-integer value throws
                            // NumberFormatException and lands in the catch below.
                            int users = Integer.parseInt(response.getString("users").toString());
                            int companies = Integer.parseInt(response.getString("companies").toString());
                            showPieChart(v,users,companies);
                            JSONArray paymentsArray=response.getJSONArray("payments");
                            response.getJSONArray("dates");
                            // Both arrays are sized from payments, so a reply with an empty
                            // payments array still draws an empty bar chart.
                            int[] payments=new int[paymentsArray.length()];
                            String[] dates=new String[paymentsArray.length()];
                            for(int i = 0; i< paymentsArray.length(); i++){
                                // Each element must already be an Integer; a Double or String
                                // element throws ClassCastException, and the generic catch turns
                                // that into the error dialog.
                                payments[i] = (int) paymentsArray.get(i);
                            }
                            showBarChart(v,payments,dates);
                        }
                    } catch (Exception e) {
                            // Any parse or cast failure shows this dialog, which the handler below
                            // dismisses after 2 seconds.
                            final AlertDialog errordialog = new AlertDialog.Builder(HomeActivityAdmin.this.getActivity(), R.style.MyDialog).create();
                            errordialog.setTitle(HomeActivityAdmin.this.getResources().getString(R.string.code_login_failure));
                            errordialog.setMessage(HomeActivityAdmin.this.getResources().getString(R.string.code_insert_correct_info));
                            errordialog.setIcon(R.drawable.logo);
                            errordialog.show();

                            final Handler handler = new Handler();
                            final Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    errordialog.dismiss();
                                }
                            };
                            handler.postDelayed(runnable, 2000);
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progress.dismiss();
                    if (getActivity() == null) return; // the screen was left before the reply
                    // Transport failures such as a timeout, no connection or an HTTP error status
                    // end up here, with a dialog that is dismissed after 3 seconds.
                    final AlertDialog errordialog = new AlertDialog.Builder(HomeActivityAdmin.this.getActivity(),R.style.MyDialog).create();
                    errordialog.setTitle(HomeActivityAdmin.this.getResources().getString(R.string.code_login_failure));
                    errordialog.setMessage(HomeActivityAdmin.this.getResources().getString(R.string.code_error_network));
                    errordialog.setIcon(R.drawable.logo);
                    errordialog.show();
                    final Handler handler = new Handler();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            errordialog.dismiss();
                        }
                    };
                    handler.postDelayed(runnable, 3000);
                    error.printStackTrace();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    // Builds a Basic authorization value from the API credentials; NO_WRAP keeps
                    // the Base64 text on one line, because a trailing newline would break the
                    // header.
                    String auth = "Basic "
                            + Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(),
                            Base64.NO_WRAP);
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);
                    return headers;
                }
            };
            // A 20 second timeout with zero retries means the request is sent exactly once.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The queue is stopped once its request is done, so that its threads end.
            RequestQueue requestQueue = Volley.newRequestQueue(getContext());
            requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
            requestQueue.add(jsonObjectRequest);
        }
        return v;
    }

    public void showBarChart(View v,int[] payments, String[] dates) {

        BarChart chart = v.findViewById(R.id.latest_payments_barchart);

        // Shadows are drawn behind each bar up to the full height of the value axis.
        chart.setDrawBarShadow(true);


        BarData data = new BarData();

        ArrayList<BarEntry> paymentEntries = new ArrayList<>();
        try {
            int i;
            for (i = 0; i < payments.length; i++) {
                // Bars are numbered from 1, and each amount is integer-divided by 100, so 1999
                // becomes a bar of height 19 and any remainder below 100 is dropped.
                paymentEntries.add(new BarEntry(i + 1, payments[i] / 100));
            }
            BarDataSet payments_statistics = new BarDataSet(paymentEntries, "Latest payments");
            payments_statistics.setColor(getResources().getColor(R.color.color_5));
            payments_statistics.setValueTextSize(14.0F);
            payments_statistics.setColor(getResources().getColor(R.color.appMainColor));
            // The chart holds a single data set, so only the payments series appears in its
            // legend.
            data.addDataSet(payments_statistics);

            chart.setData(data);
            chart.invalidate();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }
    public void showPieChart(View v,int users, int companies) {

        PieChart chart = v.findViewById(R.id.user_statistics_pie);
        // Limiting the sweep to 180 degrees and starting it at 180 degrees (the left edge) draws a
        // half donut over the upper half of the circle.
        chart.setMaxAngle(180); // HALF CHART
        chart.setDrawMarkers(false);
        chart.setClickable(false);
        chart.setRotationAngle(180);
        chart.setDrawHoleEnabled(true);
        chart.setDrawEntryLabels(false);
        chart.setRotationEnabled(false);
        // With the hole at 60 percent of the radius, only a ring of the outer 40 percent is drawn.
        chart.setHoleRadius(60f);

        PieData data = new PieData();
        ArrayList<PieEntry> userEntity = new ArrayList<>();
        try {
            // Slice sizes are proportional to the two counts; with users 30 and companies 10 the
            // users slice covers 135 of the 180 degrees.
            PieEntry users_s = new PieEntry(users,"Users");
            PieEntry companies_s = new PieEntry(companies,"Companies");
            userEntity.add(users_s);
            userEntity.add(companies_s);
            PieDataSet users_statistics = new PieDataSet(userEntity, "User Statistics");
            // Colors are applied in entry order, so users use appMainColor and companies use
            // color_8.
            users_statistics.setColors(new int[]{getResources().getColor(R.color.appMainColor), getResources().getColor(R.color.color_8)});
            users_statistics.setValueTextSize(14.0F);
            data.setDataSet(users_statistics);
            data.setDrawValues(true);

            chart.setData(data);
            chart.invalidate();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * These lifecycle overrides only delegate to the superclass and add no behavior.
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
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
