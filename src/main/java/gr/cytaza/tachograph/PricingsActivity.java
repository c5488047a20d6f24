/*
 * Builds pricing tables at runtime from a JSON string cached in default shared preferences under
 * "ProjectPricings". Each "subscription_pricings" entry becomes a three-column row of label,
 * duration and fee. Each "pricings" entry becomes a four-column row of connector image, label,
 * initial fee and cost per step, placed in the subscriber list or the regular list according to
 * driver_type. One try block covers both loops, so the first bad entry stops all remaining rows
 * while the rows already added stay on screen. On every start, onStart passes the cached
 * mobile-verified flag to checkIfUserIsVerified.
 */
package gr.cytaza.tachograph;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

public class PricingsActivity extends MyFragment {

    public PricingsActivity() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_pricings, container, false);

        //get pricings from local storage
        String prefPricings = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("ProjectPricings", "0");

        //show pricings
        try {
            // The default "0" is not a JSON object, so with nothing cached this throws at once and
            // only the inflated layout is shown.
            JSONObject jsonObject = new JSONObject(prefPricings);
            //show subscriptions pricings
            JSONArray subscriptionPricings = jsonObject.getJSONArray("subscription_pricings");
            // Each entry needs label, days and fee. days must parse as an int and fee as a float,
            // or the exception ends both loops.
            for(int i=0; i<subscriptionPricings.length(); i++){
                String label = subscriptionPricings.getJSONObject(i).getString("label");
                String days = subscriptionPricings.getJSONObject(i).getString("days");
                String fee = subscriptionPricings.getJSONObject(i).getString("fee");

                LinearLayout subscription_pricings_list = rootView.findViewById(R.id.subscription_pricings_list);
                LinearLayout row = new LinearLayout(getContext());
                setMargins(row, 0, 0, 0, 0);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                row.setLayoutParams(rowParams);
                row.setOrientation(LinearLayout.HORIZONTAL);
                // getColor returns an ARGB int, and the hex round trip through parseColor gives
                // back the same opaque colour: 0xFF1A2B3C becomes "ff1a2b3c", then "#ff1a2b3c".
                String color = Integer.toHexString(ContextCompat.getColor(getContext(), R.color.color_2));
                row.setBackgroundColor(Color.parseColor("#"+color));
                subscription_pricings_list.addView(row);

                TextView tv_label = new TextView(getContext());
                // A width of 0 with weight 1.0 gives each cell an equal share of the row width.
                LinearLayout.LayoutParams tv_label_Params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                tv_label.setText(label);
                tv_label.setGravity(Gravity.CENTER);
                int asColorInt = Color.parseColor("#"+Integer.toHexString(ContextCompat.getColor(getContext(), R.color.color_6)));
                tv_label.setTextColor(asColorInt);
                tv_label.setLayoutParams(tv_label_Params);
                tv_label.setPadding(10,10,10,10);
                tv_label.setTextSize(14);
                row.addView(tv_label);

                TextView tv_days = new TextView(getContext());
                LinearLayout.LayoutParams tv_days_Params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                // days is parsed as an int here, so a value such as "30.5" throws
                // NumberFormatException and stops both loops.
                tv_days.setText(daysToText(Integer.parseInt(days)));
                tv_days.setGravity(Gravity.CENTER);
                asColorInt = Color.parseColor("#"+Integer.toHexString(ContextCompat.getColor(getContext(), R.color.color_6)));
                tv_days.setTextColor(asColorInt);
                tv_days.setLayoutParams(tv_days_Params);
                tv_days.setPadding(10,10,10,10);
                tv_days.setTextSize(14);
                row.addView(tv_days);

                // Fees are stored in cents: "1250" becomes 12.5, then "12.50" plus "€".
                // String.format uses the device's default locale, so the decimal separator may be
                // a comma.
                String initialFeeText = String.format("%.2f", Float.parseFloat(fee)/100);
                initialFeeText = initialFeeText + "€";
                TextView tv_fee = new TextView(getContext());
                LinearLayout.LayoutParams tv_fee_Params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                tv_fee.setText(initialFeeText);
                tv_fee.setGravity(Gravity.CENTER);
                asColorInt = Color.parseColor("#"+Integer.toHexString(ContextCompat.getColor(getContext(), R.color.color_6)));
                tv_fee.setTextColor(asColorInt);
                tv_fee.setLayoutParams(tv_fee_Params);
                tv_fee.setPadding(10,10,10,10);
                tv_fee.setTextSize(14);
                row.addView(tv_fee);
            }
            //show connectors pricings
            JSONArray pricings = jsonObject.getJSONArray("pricings");
            for(int j=0; j<pricings.length(); j++) {
                // Entries whose connector_type is "0" are skipped; any other value produces a row.
                if (!pricings.getJSONObject(j).getString("connector_type").equals("0")){
                    String image_url = pricings.getJSONObject(j).getString("connector_type_image_url");
                    String label = pricings.getJSONObject(j).getString("connector_type_label");
                    String driver_type = pricings.getJSONObject(j).getString("driver_type");
                    String initial_fee = pricings.getJSONObject(j).getString("initial_fee");
                    String cost = pricings.getJSONObject(j).getString("cost");
                    String step = pricings.getJSONObject(j).getString("step");

                    LinearLayout connector_pricings_list = rootView.findViewById(R.id.connector_pricings_list);
                    LinearLayout subscriber_connector_pricings_list = rootView.findViewById(R.id.subscriber_connector_pricings_list);
                    LinearLayout row = new LinearLayout(getContext());
                    setMargins(row, 0, 0, 0, 0);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    row.setLayoutParams(rowParams);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setBackground(ContextCompat.getDrawable(getContext(),R.drawable.square_border));
                    // driver_type "1" puts the row in the subscriber list; any other value puts it
                    // in the general connector list.
                    if (driver_type.equals("1")) subscriber_connector_pricings_list.addView(row);
                    else connector_pricings_list.addView(row);

                    ImageView iv = new ImageView(getContext());
                    // The image cell is 100 pixels tall and shares the row width equally with the
                    // three text cells.
                    iv.setLayoutParams(new LinearLayout.LayoutParams(0, 100, 1.0f));
                    iv.setPadding(0, 0, 0, 0);
                    row.addView(iv);
                    // Double quotes are removed from the URL before Picasso loads the image into
                    // the cell asynchronously.
                    Picasso.get().load(image_url.replace("\"","")).into(iv);

                    TextView tv_label = new TextView(getContext());
                    LinearLayout.LayoutParams tv_label_Params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    tv_label.setText(label);
                    tv_label.setGravity(Gravity.CENTER);
                    // Both branches set color_1, so subscriber rows and regular rows get the same
                    // text colour.
                    if (driver_type.equals("1")){
                        int asColorInt = Color.parseColor("#"+Integer.toHexString(ContextCompat.getColor(getContext(), R.color.color_1)));
                        tv_label.setTextColor(asColorInt);
                    }else {
                        int asColorInt = Color.parseColor("#"+Integer.toHexString(ContextCompat.getColor(getContext(), R.color.color_1)));
                        tv_label.setTextColor(asColorInt);
                    }
                    tv_label.setLayoutParams(tv_label_Params);
                    tv_label.setPadding(10,10,10,10);
                    tv_label.setTextSize(14);
                    row.addView(tv_label);

                    // Uses the same cents conversion as the subscription fee, so an initial_fee of
                    // "50" shows as "0.50€".
                    String initialFeeText = String.format("%.2f", Float.parseFloat(initial_fee)/100);
                    initialFeeText = initialFeeText + "€";
                    TextView tv_initial_fee = new TextView(getContext());
                    LinearLayout.LayoutParams tv_initial_fee_Params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    tv_initial_fee.setText(initialFeeText);
                    tv_initial_fee.setGravity(Gravity.CENTER);
                    if (driver_type.equals("1")){
                        int asColorInt = Color.parseColor("#"+Integer.toHexString(ContextCompat.getColor(getContext(), R.color.color_1)));
                        tv_initial_fee.setTextColor(asColorInt);
                    }else {
                        int asColorInt = Color.parseColor("#"+Integer.toHexString(ContextCompat.getColor(getContext(), R.color.color_1)));
                        tv_initial_fee.setTextColor(asColorInt);
                    }
                    tv_initial_fee.setLayoutParams(tv_initial_fee_Params);
                    tv_initial_fee.setPadding(10,10,10,10);
                    tv_initial_fee.setTextSize(14);
                    row.addView(tv_initial_fee);

                    String costText = String.format("%.2f", Float.parseFloat(cost)/100);
                    costText = costText + "€";
                    // step must parse as an int. calcTime produces the text after the slash,
                    // giving a cell such as "0.30€ / " followed by that text.
                    String stepText = calcTime(Integer.parseInt(step));
                    TextView tv_cost = new TextView(getContext());
                    LinearLayout.LayoutParams tv_cost_Params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    tv_cost.setText(costText + " / " + stepText);
                    tv_cost.setGravity(Gravity.CENTER);
                    if (driver_type.equals("1")){
                        int asColorInt = Color.parseColor("#"+Integer.toHexString(ContextCompat.getColor(getContext(), R.color.color_1)));
                        tv_cost.setTextColor(asColorInt);
                    }else {
                        int asColorInt = Color.parseColor("#"+Integer.toHexString(ContextCompat.getColor(getContext(), R.color.color_1)));
                        tv_cost.setTextColor(asColorInt);
                    }
                    tv_cost.setLayoutParams(tv_cost_Params);
                    tv_cost.setPadding(10,10,10,10);
                    tv_cost.setTextSize(14);
                    row.addView(tv_cost);
                }
            }
        } catch (Exception e) {
            // Any JSON, lookup or number-format error is printed and swallowed, so the fragment
            // still returns its view.
            e.printStackTrace();
        }

        return rootView;
    }

    /**
     * Sets the margins only when the view already holds MarginLayoutParams; otherwise, including
     * when it has no layout params at all, it does nothing.
     */
    private void setMargins (View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    /**
     * These lifecycle overrides only delegate to MyFragment.
     */
    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

    @Override
    public void onStart(){
        super.onStart();

        //check if phone is verified
        String prefUserMobileVerified = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("UserMobileVerified", "0");
        // The flag defaults to "0" when nothing is cached and is read again on each start, so a
        // change made elsewhere is picked up when the screen returns.
        checkIfUserIsVerified(prefUserMobileVerified);
    }

    @Override
    public boolean isNetworkAvailable() {
        // Returns true only when an active network exists and reports itself connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

}
