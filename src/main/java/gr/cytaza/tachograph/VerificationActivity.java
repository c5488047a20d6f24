/*
 * Runs the phone-number confirmation screen as a fragment. It reads the saved user id and mobile
 * number from the default shared preferences and shows the number. It offers three actions: a link
 * to the account editor, a link that asks the server to resend the code, and a button that submits
 * the typed code. Both network actions check connectivity first and then POST a small JSON body to
 * the base URL kept in secure preferences, using a Basic auth header and a Volley queue made for
 * that single request. A confirmed reply writes the verification flag and user id back to the same
 * default preferences, then swaps in a home screen chosen by the reply's user group.
 */
package gr.cytaza.tachograph;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import gr.cytaza.tachograph.activities.CompanyHome;
import gr.cytaza.tachograph.activities.EditUserAccountInformation;
import gr.cytaza.tachograph.activities.HomeActivityDriver;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only state kept between clicks is the resend progress dialog. Everything else lives in
 * locals captured by the listeners.
 */
public class VerificationActivity extends MyFragment {

    /**
     * Reassigned on every resend click and read through this field by that click's callbacks. The
     * verify flow uses its own local dialog instead.
     */
    private ProgressDialog progress;

    @Override
    public View onCreateView (LayoutInflater inflater , ViewGroup container, Bundle savedInstanceState) {
        // ApiHelper gets the hosting activity here, before any click can reach the credential
        // getters used in getHeaders.
        ApiHelper.setupContext(getActivity());

        View v = inflater.inflate(R.layout.activity_verification_old, container, false);

        EditText et_email = v.findViewById (R.id.input_email);
        EditText et_password = v.findViewById (R.id.input_password);

        TextView tv_phone_number = v.findViewById(R.id.phone_number);
        TextView tv_edit_account = v.findViewById(R.id.edit_account);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Both values fall back to "0" when the key is missing, so the screen still opens and any
        // request is sent with user id "0".
        final String UserID			= sharedPreferences.getString ("UserID" , "0");
        final String UserMobile		= sharedPreferences.getString ("UserMobile" , "0");

        // Writes the stored id to logcat at assert level, whether or not it was found.
        Log.wtf ("UserID" , UserID);

        tv_phone_number.setText(UserMobile.toString());

        // The captured pin field is cleared by the resend link and read by the verify button.
        final PinEntryEditText txt_pin_entry = v.findViewById(R.id.txt_pin_entry);
        txt_pin_entry.setTransformationMethod(new NumericKeyBoardTransformationMethod());

        tv_edit_account.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // The menu items are hidden before the account editor replaces this fragment, the
                // same order the verify success path uses.
                hideMenuItems();
                redirectFragment(new EditUserAccountInformation(), 0);
            }
        });

        View tv_link_sms = v.findViewById (R.id.link_sms);
        tv_link_sms.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // Clears any earlier code so the field is empty when the new code arrives.
                txt_pin_entry.setText(null);

                // Without an active connection the click does nothing at all, and no dialog or
                // message appears.
                if (isNetworkAvailable()) {

                    progress = new ProgressDialog (getContext(),R.style.MyProgressDialog);
                    progress.setTitle (getResources().getString(R.string.code_loading));
                    progress.setMessage(getResources().getString(R.string.code_please_wait));
                    progress.show();

                    // The endpoint path is appended straight to the stored base URL, so that URL
                    // must not end with a slash or the path gets a double one.
                    String api_url = SecurePreferences.getStringValue (getContext(),"api_url","");
                    String url = api_url+"/api/user/mobile_verification/resend";

                    // Only the user id is sent. If the put throws, the trace is printed and the
                    // request still goes out without that field.
                    JSONObject login_parameters = new JSONObject ();
                    try {
                        login_parameters.put("user_id", UserID.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JsonObjectRequest jsObjRequest = new JsonObjectRequest (Request.Method.POST, url, login_parameters, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            progress.dismiss();
                            // The progress dialog is dismissed first, so it never stays on screen
                            // even when the fragment has been detached and no result dialog can be
                            // built.
                            if (getContext() == null) return; // the screen was left before the reply
                            try {
                                // Success means users.id is anything but "0":
                                // {"users":{"id":"42"}} shows the success dialog, and
                                // {"users":{"id":"0"}} shows the failure one. A reply without
                                // users or id falls into the catch and looks the same as id "0".
                                if (!response.getJSONObject("users").getString("id").toString().equals("0")) {
                                    // The success dialog stays until OK is tapped, unlike the
                                    // failure dialogs, which close themselves.
                                    AlertDialog.Builder alert_builder = new AlertDialog.Builder (getActivity(),R.style.MyDialog);
                                    alert_builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            dialogInterface.dismiss();
                                        }
                                    });
                                    AlertDialog dialog = alert_builder.create();
                                    dialog.setTitle(getResources().getString(R.string.code_sms_success));
                                    dialog.setMessage(getResources().getString(R.string.code_insert_new_code));
                                    dialog.setIcon(R.drawable.odobox_logo);
                                    dialog.show();
                                } else {
                                    final AlertDialog dialog = new AlertDialog.Builder(getActivity(),R.style.MyDialog).create();
                                    dialog.setTitle (getResources().getString(R.string.code_sms_failure));
                                    dialog.setMessage(getResources().getString(R.string.code_try_again_later));
                                    dialog.setIcon(R.drawable.odobox_logo);
                                    dialog.show();
                                    // new Handler() binds to the calling thread's looper, which is
                                    // the main thread because Volley delivers responses there. The
                                    // dialog closes after 2000 ms.
                                    new Handler().postDelayed (new Runnable() {
                                        @Override
                                        public void run () {
                                            dialog.dismiss();
                                        }
                                    },2000);
                                }
                            } catch (JSONException e) {
                                // A malformed reply gets the same message and 2000 ms auto-close
                                // as an explicit id of "0".
                                final AlertDialog dialog = new AlertDialog.Builder(getActivity(),R.style.MyDialog).create();
                                dialog.setTitle (getResources().getString(R.string.code_sms_failure));
                                dialog.setMessage(getResources().getString(R.string.code_try_again_later));
                                dialog.setIcon(R.drawable.odobox_logo);
                                dialog.show();
                                new Handler().postDelayed (new Runnable() {
                                    @Override
                                    public void run () {
                                        dialog.dismiss();
                                    }
                                },2000);
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progress.dismiss();
                            if (getContext() == null) return; // the screen was left before the reply
                            final AlertDialog dialog = new AlertDialog.Builder(getActivity(),R.style.MyDialog).create();
                            dialog.setTitle (getResources().getString(R.string.code_sms_failure));
                            dialog.setMessage(getResources().getString(R.string.code_connection_error));
                            dialog.setIcon(R.drawable.odobox_logo);
                            dialog.show();
                            new Handler().postDelayed (new Runnable() {
                                @Override
                                public void run () {
                                    dialog.dismiss();
                                }
                            },3000);
                            error.printStackTrace();
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders () throws AuthFailureError {
                            HashMap<String, String> headers = new HashMap<String, String>();
                            String creds = String.format("%s:%s" , ApiHelper.getAPI_username() , ApiHelper.getAPI_password());
                            // creds.getBytes() uses the platform default charset, which is UTF-8
                            // on Android, so non-ASCII credentials are encoded as UTF-8.
                            String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                            headers.put("Content-Type", "application/json");
                            headers.put("Authorization", auth);
                            return headers;
                        }
                    };
                    // Sets a 20000 ms timeout with zero retries, so a slow server produces one
                    // error after about 20 s and the POST is never sent twice.
                    jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    // A new request queue is created on every click rather than reusing a shared
                    // one.
                    // The queue is stopped once its request is done, so that its threads end.
                    RequestQueue queue = Volley.newRequestQueue (getContext());
                    queue.addRequestFinishedListener(request -> queue.stop());
                    // Adding the request starts it at once, and the listener registered just above
                    // stops this private queue when the request finishes.
                    queue.add(jsObjRequest);
                }
            }
        });


        Button btn_verify = v.findViewById (R.id.btn_verify);
        btn_verify.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // Same connectivity gate as the resend link: offline clicks are ignored silently.
                if (isNetworkAvailable()) {

                    // This local dialog shadows the field, so the verify callbacks always dismiss
                    // the dialog opened by their own click.
                    final ProgressDialog progress = new ProgressDialog (getContext(),R.style.MyProgressDialog);
                    progress.setTitle (getResources().getString(R.string.code_loading));
                    progress.setMessage(getResources().getString(R.string.code_please_wait));
                    progress.show();

                    String api_url = SecurePreferences.getStringValue (getContext(),"api_url","");
                    String url = api_url+"/api/user/mobile_verification/verify";

                    JSONObject login_parameters = new JSONObject ();
                    try {
                        login_parameters.put("user_id", UserID.toString());
                        // The code is sent exactly as typed, including an empty or partial entry,
                        // and the server's reply decides the outcome.
                        login_parameters.put("verification", txt_pin_entry.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JsonObjectRequest jsObjRequest = new JsonObjectRequest (Request.Method.POST, url, login_parameters, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            progress.dismiss();
                            if (getContext() == null) return; // the screen was left before the reply
                            try {
                                // Both fields must be present, otherwise a JSONException is raised
                                response.getJSONObject("users").getString("id").toString();
                                response.getJSONObject("users").getString("mobile_verified").toString();
                                // Confirmation needs both a non-"0" id and mobile_verified equal
                                // to "1". For example, {"id":"7","mobile_verified":"0"} shows the
                                // failure dialog and leaves the preferences untouched.
                                if (response.getJSONObject("users").getString("id").toString().equals("0") || !response.getJSONObject("users").getString("mobile_verified").toString().equals("1")) {
                                    final AlertDialog dialog = new AlertDialog.Builder(getActivity(),R.style.MyDialog).create();
                                    dialog.setTitle(getResources().getString(R.string.code_confirmation_failure));
                                    dialog.setMessage(getResources().getString(R.string.code_insert_confirmation_code));
                                    dialog.setIcon(R.drawable.odobox_logo);
                                    dialog.show();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                        }
                                    }, 2000);
                                }
                                else {
                                    // Only a confirmed reply writes the preferences. The stored id
                                    // is replaced by the server's id, and apply() saves
                                    // asynchronously without waiting.
                                    SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                    sharedPreferencesEditor.putString("UserMobileVerified", response.getJSONObject("users").getString("mobile_verified").toString());
                                    sharedPreferencesEditor.putString("UserID", response.getJSONObject("users").getString("id").toString());
                                    sharedPreferencesEditor.apply();
                                    hideMenuItems();
                                    // Group "0" opens the driver home and "1" the company home.
                                    // Any other value leaves the preferences saved and the menu
                                    // hidden with no redirect. A missing user_group throws after
                                    // the preferences are already applied, so the failure dialog
                                    // appears even though the data was saved.
                                    if (response.getJSONObject("users").getString("user_group").toString().equals("0")) {
                                        redirectFragment(new HomeActivityDriver(), 0);
                                    }
                                    if (response.getJSONObject("users").getString("user_group").toString().equals("1")) {
                                        redirectFragment(new CompanyHome(), 0);
                                    }
                                }
                            } catch (JSONException e) {
                                // Also reached when the reply lacks users, id or mobile_verified,
                                // because the two lookups just above force the exception before
                                // any decision is made.
                                final AlertDialog dialog = new AlertDialog.Builder(getActivity(),R.style.MyDialog).create();
                                dialog.setTitle(getResources().getString(R.string.code_confirmation_failure));
                                dialog.setMessage(getResources().getString(R.string.code_insert_confirmation_code));
                                dialog.setIcon(R.drawable.odobox_logo);
                                dialog.show();
                                new Handler().postDelayed (new Runnable() {
                                    @Override
                                    public void run () {
                                        dialog.dismiss();
                                    }
                                },2000);
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // As in the resend flow, the dialog is dismissed before the detach
                            // check, and transport or HTTP errors show the connection-error text
                            // for 3000 ms.
                            progress.dismiss();
                            if (getContext() == null) return; // the screen was left before the reply
                            final AlertDialog dialog = new AlertDialog.Builder(getActivity(),R.style.MyDialog).create();
                            dialog.setTitle (getResources().getString(R.string.code_confirmation_failure));
                            dialog.setMessage(getResources().getString(R.string.code_connection_error));
                            dialog.setIcon(R.drawable.odobox_logo);
                            dialog.show();
                            new Handler().postDelayed (new Runnable() {
                                @Override
                                public void run () {
                                    dialog.dismiss();
                                }
                            },3000);
                            error.printStackTrace();
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders () throws AuthFailureError {
                            HashMap<String, String> headers = new HashMap<String, String>();
                            String creds = String.format("%s:%s" , ApiHelper.getAPI_username() , ApiHelper.getAPI_password());
                            String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                            headers.put("Content-Type", "application/json");
                            headers.put("Authorization", auth);
                            return headers;
                        }
                    };
                    // Same single-attempt, 20 s policy, so a submitted code is posted only once
                    // per click.
                    jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    // Each verify click gets its own queue, which stops itself once its one
                    // request completes, succeeds or fails.
                    RequestQueue queue = Volley.newRequestQueue (getContext());
                    queue.addRequestFinishedListener(request -> queue.stop());
                    queue.add(jsObjRequest);
                }
            }
        });

        return v;
    }


    /**
     * These lifecycle overrides only call through to the superclass and add no behaviour of their
     * own.
     */
    @Override
    public void onResume () {
        super.onResume();
    }


    @Override
    public void onPause () {
        super.onPause();
    }


    @Override
    public void onDestroy () {
        super.onDestroy();
    }


    @Override
    public void onLowMemory () {
        super.onLowMemory();
    }


    @Override
    public boolean isNetworkAvailable () {
        // getContext() must be non-null here, which holds while the fragment is attached, since
        // only its own click listeners call this.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService (Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network or it is not connected. A true result
        // reports a link only and does not mean the server is reachable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    // Shows the entered digits in clear text while keeping the numeric keyboard
    private class NumericKeyBoardTransformationMethod extends PasswordTransformationMethod {
        /**
         * Returning the source unchanged means every character, including the one just typed, is
         * drawn as entered instead of being masked.
         */
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return source;
        }
    }
}
