/*
 * Shows the stored user's account and the state of their latest subscription. onCreateView fills
 * in the name, picks the picture and company row by UserGroup, and wires buttons that move to the
 * pricing, subscription history and edit screens. It also shows a progress dialog that only the
 * reply or error of getLatestSubscriptionInfo dismisses. That reply sets the warning text, the
 * date and the renew button through fields captured in onCreateView, so those fields must be
 * assigned before the request is sent. onStart passes the stored mobile-verification flag to
 * checkIfUserIsVerified each time the screen starts.
 */
package gr.cytaza.tachograph.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DriverAccountActivity extends MyFragment {

    /**
     * Created and shown in onCreateView. Both request callbacks dismiss it, but only if it is
     * still showing.
     */
    private ProgressDialog progress;
    /**
     * Found by position: child 0 of the warning wrapper holds the status text.
     */
    private TextView subscriptionDisplayText;
    /**
     * Child 1 of the same wrapper. It is cleared, or filled with the text from Helpers.dateAfter.
     */
    private TextView subscriptionDisplayDate;
    private LinearLayout subscriptionInfo;
    private LinearLayout backupInfo;
    /**
     * First child of the wrapper's button row; its state changes only through
     * toggleGetNewSubscription.
     */
    private Button subscriptionRenewButton;
    /**
     * Kept so the failure paths can look up the warning wrapper and collapse it.
     */
    private View rootView;
    private String nextSubscriptionDateDisplay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Missing keys give "-1". With UserGroup "-1" neither group branch below runs, and with
        // UserID "-1" the request path ends in /-1.
        String user_group = SP.getString("UserGroup", "-1");
        String userID     = SP.getString("UserID", "-1");

        View rootView = inflater.inflate(R.layout.driver_account, container, false);
        this.rootView = rootView;

        this.progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
        this.progress.setTitle(getResources().getString(R.string.code_loading));
        this.progress.setMessage(getResources().getString(R.string.code_please_wait));
        this.progress.show();

        TextView full_name_label = rootView.findViewById(R.id.full_name_label);
        // If both names are missing, the label shows a single space, since both defaults are
        // empty.
        String fullName = SP.getString("UserFirstname","") + " " + SP.getString("UserLastname","");

        full_name_label.setText(fullName);

        ImageView img = rootView.findViewById(R.id.account_display_image);
        img.setColorFilter(ContextCompat.getColor(getContext(), R.color.appMainColor));

        final LinearLayout next_subscription_info_wrapper = rootView.findViewById(R.id.next_subscription_display_warning);
        // These casts depend on the child order in the layout. Reordering the wrapper's children
        // would throw ClassCastException or bind the wrong views.
        subscriptionDisplayText = (TextView) next_subscription_info_wrapper.getChildAt(0);
        subscriptionDisplayDate = (TextView) next_subscription_info_wrapper.getChildAt(1);

        LinearLayout next_subscription_info_wrapper_sub_buttons = (LinearLayout) next_subscription_info_wrapper.getChildAt(2);
        subscriptionRenewButton = (Button) next_subscription_info_wrapper_sub_buttons.getChildAt(0);

        Button next_subscription_info_button = (Button) next_subscription_info_wrapper_sub_buttons.getChildAt(1);
        // Height 0 with weight 0 leaves the button row no space inside the wrapper.
        next_subscription_info_wrapper_sub_buttons.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                0f
        ));

        subscriptionRenewButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the same screen as the renew button further down, but passes 0 to
                        // redirectFragment instead of 200.
                        redirectFragment(new SubscriptionPricingsActivity(), 0);
                    }
                }
        );

        next_subscription_info_button.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                0f
        ));

        next_subscription_info_button.setClickable(false);

        // see if there is any currently paid subscription active
        getLatestSubscriptionInfo(getContext(), userID);

        Button editDriverButton = rootView.findViewById(R.id.driver_account_edit_button);

        editDriverButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startEditDriverActivity();
                    }
                }
        );

        Button btn_renew_subscription = rootView.findViewById(R.id.renew_subscription_button);

        btn_renew_subscription.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        redirectFragment(new SubscriptionPricingsActivity(), 200);
                    }
                }
        );

        Button btn_get_payments_history = rootView.findViewById(R.id.payments_history_button);

        btn_get_payments_history.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        redirectFragment(new SubscriptionsActivity(), 200);
                    }
                }
        );

        // UserGroup 0 hides the company row and shrinks it to 0 by 0 with no weight, because
        // INVISIBLE alone would still keep its space. parseInt throws if the stored group is not a
        // number.
        if (Integer.parseInt(user_group) == 0) {

            rootView.getLayoutParams();

            Float.parseFloat(SP.getString("DEVICE_WIDTH" ,"0"));
            Float.parseFloat(SP.getString("DEVICE_HEIGHT","0"));

            LinearLayout user_company_name_container = rootView.findViewById(R.id.user_company_name_layout);
            user_company_name_container.setVisibility(View.INVISIBLE);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            params.weight = 0;
            user_company_name_container.setLayoutParams(params);

            img.setImageResource(R.drawable.user_solid);
        }
        else if (Integer.parseInt(user_group) == 1) {
            TextView user_display_company = rootView.findViewById(R.id.user_display_company_name);

            String str_company_name = SP.getString("UserCompanyName", "");

            // The literal text "null" is shown as an empty company name, the same as a missing
            // one.
            if (str_company_name.equals("") || str_company_name.equals("null"))
                str_company_name = "";

            user_display_company.setText(str_company_name);

            img.setImageResource(R.drawable.company);
        }

        View expire_info_container = rootView.findViewById(R.id.expiration_info_container);

        expire_info_container.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SP.getString("BackupDaysLeft", "");
                        SP.getString("NextBackupDate", "");
                    }
                });

        SP.getAll();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen repeats the check with the current
        // flag. "0" is used when the flag was never stored.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        String isVerified = sp.getString("UserMobileVerified", "0");
        checkIfUserIsVerified(isVerified);
    }

    private void startEditDriverActivity() {
        redirectFragment(new EditUserAccountInformation(), 100);
    }

    /**
     * Asks the server for userID's latest subscription and updates the warning area from the
     * reply's info, days, hours and minutes fields. Helpers decides what each info value means.
     * The checks below are separate ifs, so if more than one matched, the later ones would
     * overwrite the text, colour and renew button. Any exception while reading the reply, and any
     * network error, dismisses the progress dialog and collapses the whole warning area instead.
     */
    protected void getLatestSubscriptionInfo(final Context context, String userID) {

        String api_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

        // remember when the subscription was last checked
        Date currentDate       = new Date();
        // The timestamp is written before the request is sent, so it marks the attempt even when
        // the request fails. HH gives 24-hour time in the device's default time zone.
        SimpleDateFormat ob_sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDateTime = ob_sd.format(currentDate);

        SP.edit().putString("CheckSubTimestamp", currentDateTime).apply();

        // With userID "12" the path is api_url + "/api/user/latest_subscription/12".
        String str_request = api_url + "/api/user/latest_subscription/" + userID;

        JsonObjectRequest webServiceRequest = new JsonObjectRequest(
                Request.Method.GET,
                str_request,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                    try {

                        // The dialog is dismissed before parsing, so it closes even when a field
                        // below is missing.
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }

                        // getString throws JSONException if info is absent, which sends control to
                        // the catch block.
                        String status = response.getString("info").toString();

                        // No subscription: red warning text, no date and the renew button shown.
                        // The day, hour and minute fields are not read in this case.
                        if (Helpers.hasNoSubscription(status)) {

                            String subscription_string = getString(R.string.no_subscription);
                            subscriptionDisplayText.setText(subscription_string);
                            subscriptionDisplayText.setTextColor(ContextCompat.getColor(getContext(), R.color.red_warning));

                            subscriptionDisplayDate.setText("");
                            toggleGetNewSubscription(true);
                        }
                        else {
                            // Days, hours and minutes are parsed as integers, so a value such as
                            // "2.5" or an empty string throws NumberFormatException and the catch
                            // collapses the warning area. Helpers.dateAfter turns the three
                            // numbers into the text shown as the date.
                            String str_num_of_days    = response.getString("days").toString();
                            String str_num_of_hours   = response.getString("hours").toString();
                            String str_num_of_minutes = response.getString("minutes").toString();
                            int int_num_of_days       = Integer.parseInt(str_num_of_days);
                            int int_num_of_hours      = Integer.parseInt(str_num_of_hours);
                            int int_num_of_minutes    = Integer.parseInt(str_num_of_minutes);

                            nextSubscriptionDateDisplay = Helpers.dateAfter(int_num_of_days, int_num_of_hours, int_num_of_minutes);
                            subscriptionDisplayDate.setText(nextSubscriptionDateDisplay);

                            // Expiring soon: red text, the same date recomputed from the same
                            // three fields, the date made visible and renewal offered.
                            if (Helpers.subscriptionExpiringSoon(status)) {

                                String subscription_string = getString(R.string.subscription_expiring);
                                subscriptionDisplayText.setText(subscription_string);
                                subscriptionDisplayText.setTextColor(ContextCompat.getColor(getContext(), R.color.red_warning));

                                subscriptionDisplayDate.setText("");

                                String str_num_of_days_dt   = response.getString("days").toString();
                                String str_num_of_hours_dt  = response.getString("hours").toString();
                                String str_num_of_minute_dt = response.getString("minutes").toString();

                                int int_num_of_days_dt   = Integer.parseInt(str_num_of_days_dt);
                                int int_num_of_hours_dt  = Integer.parseInt(str_num_of_hours_dt);
                                int int_num_of_minute_dt = Integer.parseInt(str_num_of_minute_dt);

                                String expiration_date_display = Helpers.dateAfter(int_num_of_days_dt, int_num_of_hours_dt, int_num_of_minute_dt);

                                subscriptionDisplayDate.setText(expiration_date_display);
                                subscriptionDisplayDate.setVisibility(View.VISIBLE);

                                toggleGetNewSubscription(true);
                            }

                            // Expired: the date set just above is blanked and renewal is offered.
                            if (Helpers.subscriptionExpired(status)) {
                                String subscription_string = getString(R.string.subscription_expired);
                                subscriptionDisplayText.setText(subscription_string);

                                subscriptionDisplayDate.setText("");
                                subscriptionDisplayText.setTextColor(ContextCompat.getColor(getContext(), R.color.red_warning));

                                toggleGetNewSubscription(true);
                            }

                            // A valid subscription gets black text, a visible date and a hidden
                            // renew button.
                            if (Helpers.subscriptionIsOK(status)) {
                                String subscription_string = getString(R.string.next_subscription_warning_text);


                                String str_num_of_days_dt   = response.getString("days").toString();
                                String str_num_of_hours_dt  = response.getString("hours").toString();
                                String str_num_of_minute_dt = response.getString("minutes").toString();

                                subscriptionDisplayText.setText(subscription_string);
                                subscriptionDisplayText.setTextColor(ContextCompat.getColor(getContext(), R.color.black));


                                int int_num_of_days_dt   = Integer.parseInt(str_num_of_days_dt);
                                int int_num_of_hours_dt  = Integer.parseInt(str_num_of_hours_dt);
                                int int_num_of_minute_dt = Integer.parseInt(str_num_of_minute_dt);

                                String expiration_date_display = Helpers.dateAfter(int_num_of_days_dt, int_num_of_hours_dt, int_num_of_minute_dt);

                                subscriptionDisplayDate.setText(expiration_date_display);
                                toggleGetNewSubscription(false);

                                subscriptionDisplayDate.setVisibility(View.VISIBLE);
                            }
                        }

                        // commit writes synchronously, so the read on the next line sees the
                        // status just stored.
                        SP.edit().putString("status", status).commit();
                        String subStatus = SP.getString("status", "");

                        if (subStatus.equals("-1") || subStatus.equals("1") || subStatus.equals("2")) {
                            SP.getString("SubDialogOpen", "");
                        }
                    }
                    catch (Exception getStatusException) {
                        // Reached on a missing field or a bad number in the reply, and on any
                        // failure in the view updates above. The warning area is collapsed rather
                        // than left partly filled.
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }

                        LinearLayout next_subscription_info_wrapper = rootView.findViewById(R.id.next_subscription_display_warning);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                0,
                                0f
                        );

                        next_subscription_info_wrapper.setLayoutParams(params);
                        getStatusException.printStackTrace();
                    }
                }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    // A network failure or an error status from the server collapses the warning
                    // area, just as a bad reply does.
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }

                    LinearLayout next_subscription_info_wrapper = rootView.findViewById(R.id.next_subscription_display_warning);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            0,
                            0f
                    );
                    next_subscription_info_wrapper.setLayoutParams(params);

                    error.printStackTrace();
                }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();
                        String auth_pass_base64 = Base64.encodeToString(
                                        (ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(),
                                        Base64.NO_WRAP
                        );
                        String credentials = "Basic " + auth_pass_base64;

                        headers.put("Content-Type", "application/json");
                        headers.put("Authorization", credentials);

                        return headers;
            }
        };

        // The queue is stopped once its request is done, so that its threads end.
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        requestQueue.add(webServiceRequest);
    }

    /**
     * Shows or hides the renew button, setting its clickable flag together with its visibility.
     * INVISIBLE keeps the button's space in the row, and invalidate asks for a redraw.
     */
    private void toggleGetNewSubscription(boolean show_it) {

        if (show_it) {
            subscriptionRenewButton.setVisibility(View.VISIBLE);
            subscriptionRenewButton.setClickable(true);

            // The label is reset to renew each time the button is shown.
            subscriptionRenewButton.setText(getString(R.string.renew));
            subscriptionRenewButton.invalidate();
        }
        else {
            subscriptionRenewButton.setVisibility(View.INVISIBLE);
            subscriptionRenewButton.setClickable(false);

            subscriptionRenewButton.invalidate();
        }
    }

    private void getSubscriptionInfo() {

    }

    private void fadeBackground(View rootView) {

    }
}
