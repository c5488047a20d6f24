/*
 * Builds the profile-editing screen for the logged-in user. It fills the name, email and mobile
 * fields from the default SharedPreferences and fetches the country dialling codes from the server
 * to fill the prefix spinner. Text watchers copy every field into instance strings as the user
 * types. The save and delete buttons both open a password-confirmation popup, and its mode
 * argument sends the collected strings to either the edit or the delete request. Each request is a
 * Volley JsonObjectRequest with Basic auth headers, sent on a new queue that stops once the
 * request finishes. Success replaces the fragment; failure shows an error dialog that closes
 * itself after a delay.
 */
package gr.cytaza.tachograph.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the form's current values in instance strings, because the request builders read these
 * strings rather than the views. The strings therefore hold whatever the watchers, the spinner
 * listener or the seeding from preferences wrote last.
 */
public class EditDriverInformationActivity extends MyFragment {

    /**
     * The name, email and main mobile strings are seeded from preferences only when the network
     * check passes. Without network they stay null until the user edits the matching field.
     */
    private String text_firstName;
    private String text_lastName;
    /**
     * Stays null until the password field is first edited, and the save check treats null
     * differently from an empty string.
     */
    private String text_password;
    /**
     * Mirrors the retype field. It is compared with text_password before the save popup may open.
     */
    private String text_retype_password;
    /**
     * Starts as the stored UserMobilePrefix value. Once the spinner reports a selection, it
     * becomes the dialling code at the selected position.
     */
    private String text_mobilePrefix;
    private String text_mobileMain;
    private String text_email;
    private PopupWindow popupWindow;
    /**
     * Set to true after the confirmation popup is shown and back to false by the popup's dismiss
     * listener.
     */
    private boolean popupIsOpen=false;

    /**
     * Everything that needs the server (seeding, the first set of watchers, the spinner fetch)
     * runs only when isNetworkAvailable is true. The buttons, the checkbox and the second set of
     * password watchers are wired in every case.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater,container,savedInstanceState);

        SharedPreferences SP= PreferenceManager.getDefaultSharedPreferences(getContext());

        // The stored size is a float written as a string and is truncated to int, so "1080.0"
        // gives 1080. If the key was never stored, the default "0" gives 0, and the popup built
        // from it has no size.
        final int width = (int) Float.parseFloat(SP.getString("DEVICE_WIDTH", "0"));
        final int height = (int) Float.parseFloat(SP.getString("DEVICE_HEIGHT", "0"));

        final View rootView = inflater.inflate(R.layout.edit_user_information, container, false);

        // When this is false, the fields are left empty, the spinner has no adapter and the text_
        // strings stay null. Saving then sends only the values the user types.
        if (isNetworkAvailable()) {

            // Dismissed first thing in both the success and error listeners, so it never outlives
            // the request.
            final ProgressDialog progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
            progress.setTitle(getResources().getString(R.string.code_loading));
            progress.setMessage(getResources().getString(R.string.code_please_wait));
            progress.show();

            // The base address comes from SecurePreferences. An empty stored value leaves the
            // relative path "/api/mobilecodes" as the whole URL.
            String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/mobilecodes";

            EditText firstName=rootView.findViewById(R.id.edit_driver_first_name);
            // Each watcher copies the whole field text in afterTextChanged. The matching string
            // then equals the field after every keystroke, deletion or setText.
            firstName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    text_firstName=editable.toString();
                }
            });

            EditText lastName=rootView.findViewById(R.id.edit_driver_last_name);
            lastName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    text_lastName=editable.toString();
                }
            });

            EditText email=rootView.findViewById(R.id.edit_driver_email);
            email.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    text_email=editable.toString();
                }
            });

            EditText mobile=rootView.findViewById(R.id.edit_driver_mobile);
            mobile.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    text_mobileMain=editable.toString();
                }
            });

            // The watchers are already attached, so the setText calls below fire them again with
            // the same values. The prefix has no field or watcher and comes only from this read.
            text_firstName=SP.getString("UserFirstname","");
            text_lastName=SP.getString("UserLastname","");
            text_email=SP.getString("UserEmail","");
            text_mobileMain=SP.getString("UserMobileMain","");
            text_mobilePrefix=SP.getString("UserMobilePrefix","");

            firstName.setText(text_firstName);
            lastName.setText(text_lastName);
            email.setText(text_email);
            // Captures the stored prefix before the spinner listener can change text_mobilePrefix.
            // It is used to preselect the spinner entry and as the fallback when nothing is
            // selected.
            final String userMobilePrefix=text_mobilePrefix;
            mobile.setText(text_mobileMain);

            final EditText password=rootView.findViewById(R.id.edit_driver_password);
            final EditText retype_password=rootView.findViewById(R.id.edit_driver_retype_password);

            // Records the new password. The string stays null until the user types here, which the
            // save check relies on.
            password.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    text_password=editable.toString();
                }
            });

            // Feeds the match check on the save button. Nothing compares the two passwords while
            // the user is typing.
            retype_password.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    text_retype_password=editable.toString();
                }
            });


            // The spinner stays without an adapter until the mobile-codes reply arrives, so it is
            // empty while the request is pending.
            final Spinner spinner=rootView.findViewById(R.id.edit_driver_mobile_prefix);

            // An empty JSON object is passed as the body of this GET request.
            JSONObject data = new JSONObject();

            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, url, data,

                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject resp) {

                            progress.dismiss();
                            if (getContext() == null) return; // the screen was left before the reply

                            try {
                                // Expects an array "mobilecodes" of objects that each have
                                // "country" and "telephonecode". A missing array or key throws
                                // JSONException, which the catch below turns into the error
                                // dialog.
                                JSONArray jsonresults=resp.getJSONArray("mobilecodes");

                                // These are parallel arrays: result holds the country names shown
                                // in the spinner, and mobilecode holds the dialling code at the
                                // same index. A spinner position therefore maps straight to its
                                // code.
                                String[] result = new String[jsonresults.length()];
                                String[] mobilecode = new String[jsonresults.length()];

                                for (int i = 0; i < jsonresults.length(); i++) {
                                    TextView text = new TextView(getContext());
                                    JSONObject jobj = jsonresults.getJSONObject(i);
                                    String country=jobj.getString("country");
                                    String telephonecode=jobj.getString("telephonecode");
                                    result[i]=country;
                                    mobilecode[i]=telephonecode;
                                }

                                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, result);

                                spinner.setAdapter(spinnerArrayAdapter);

                                // Finds the position of the stored prefix. For example, codes
                                // ["+30","+357"] with "+357" stored give 1. A prefix that is not
                                // in the list, including an empty one, gives -1.
                                int pos=Arrays.asList(mobilecode).indexOf(userMobilePrefix);

                                spinner.setSelection(pos);

                                // The listener is attached after the adapter and the preselection.
                                // text_mobilePrefix changes only through the selection callbacks
                                // below.
                                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                        // Converts the chosen position into its dialling code
                                        // through the parallel array. The display name is never
                                        // stored.
                                        text_mobilePrefix=mobilecode[i];
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> adapterView) {

                                        // With nothing selected, the prefix falls back to the
                                        // value read from preferences when the screen was built.
                                        text_mobilePrefix=userMobilePrefix;

                                    }
                                });

                            } catch (Exception exc) {

                                // Parse failures, including missing keys, show this dialog. A
                                // Handler created on the current thread dismisses it 2000 ms
                                // later, so the user does not have to close it.
                                final AlertDialog errorDialog = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                                errorDialog.setTitle(getResources().getString(R.string.code_login_failure));
                                errorDialog.setMessage(getResources().getString(R.string.code_insert_correct_info));
                                errorDialog.setIcon(R.drawable.odobox_logo);

                                errorDialog.show();
                                final Handler handler = new Handler();
                                final Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        errorDialog.dismiss();
                                    }
                                };
                                handler.postDelayed(runnable, 2000);
                                exc.printStackTrace();
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // Connection failures, timeouts and responses that Volley treats as
                            // errors arrive here. This dialog stays for 3000 ms, longer than the
                            // parse-error one.
                            progress.dismiss();
                            if (getContext() == null) return; // the screen was left before the reply

                            final AlertDialog errorDialog = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                            errorDialog.setTitle(getResources().getString(R.string.code_login_failure));
                            errorDialog.setMessage(getResources().getString(R.string.code_error_network));
                            errorDialog.setIcon(R.drawable.odobox_logo);

                            errorDialog.show();
                            final Handler handler = new Handler();
                            final Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    errorDialog.dismiss();
                                }
                            };
                            handler.postDelayed(runnable, 3000);

                            error.printStackTrace();

                        }
                    }) {

                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    // Sends Basic auth built from the ApiHelper credentials. NO_WRAP keeps Base64
                    // from adding a newline inside the header value. For example, "u:p" becomes
                    // "Basic dTpw".
                    Map<String, String> headers = new HashMap<>();

                    String credentials = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                    String encodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    String auth = "Basic " + encodedCredentials;

                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);

                    return headers;
                }

            };

            // Adding request to request queue
            postRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // The queue is stopped once its request is done, so that its threads end.
            RequestQueue queue = Volley.newRequestQueue(getContext());
            queue.addRequestFinishedListener(request -> queue.stop());

            // The retry policy set above gives a 20 s timeout with zero retries, so one slow reply
            // goes straight to the error listener.
            queue.add(postRequest);

        }

        // Its background is turned black when a valid save opens the confirmation popup.
        LinearLayout contentLayout=rootView.findViewById(R.id.edit_driver_container);

        ArrayList layoutElementsIDs=new ArrayList<>();

        layoutElementsIDs.addAll(Arrays.stream(new int[]{R.id.edit_driver_first_name, R.id.edit_driver_last_name, R.id.edit_driver_email, R.id.edit_driver_password}).boxed().collect(Collectors.toList()));

        // Turns editing of both password fields on or off. It does not change text_password or
        // text_retype_password.
        CheckBox changePassword=rootView.findViewById(R.id.edit_driver_change_password);

        // These lookups return the same views as the password fields found inside the network
        // branch. They are looked up again here so the code below works without network.
        EditText password=rootView.findViewById(R.id.edit_driver_password);
        EditText retypePassword=rootView.findViewById(R.id.edit_driver_retype_password);

        // Made visible when the passwords do not match. Nothing in this class hides it again.
        final TextView password_match_message=rootView.findViewById(R.id.edit_driver_password_match_message);

        Button deleteBtn=rootView.findViewById(R.id.edit_driver_delete_account_button);

        Button saveBtn=rootView.findViewById(R.id.edit_driver_save_button);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Passes when both strings are set and equal, or when neither field has ever been
                // edited. For example, "abc" with the retype field untouched (null) fails and
                // shows the message. Clearing both fields gives "" and "", which passes and sends
                // an empty new_password.
                if((text_password!=null && text_retype_password!=null && text_password.equals(text_retype_password)) || (text_password==null && text_retype_password==null)){

                    // Darkens the form behind the popup, then opens the popup in mode 0, the edit
                    // path.
                    int backgroundColor = ContextCompat.getColor(getContext(), R.color.black);
                    contentLayout.setBackgroundColor(backgroundColor);

                    createConfirmationPopup(inflater, SP, width, height, 0);

                }

                else{

                    password_match_message.setVisibility(View.VISIBLE);

                }

            }
        });

        // Deletion skips the password-match check. The current-password field inside the popup is
        // the only password sent.
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                System.out.println("A2#");

                // mode 1 sends the delete request
                createConfirmationPopup(inflater, SP, width, height, 1);

            }
        });

        // When unchecked, the fields are disabled, made unfocusable and set to TYPE_NULL so no
        // keyboard input reaches them. Text typed before unchecking stays in text_password and
        // still counts in the save check.
        changePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked){

                    password.setEnabled(true);
                    password.setFocusable(true);
                    // The web-password variation masks the typed characters while the fields are
                    // enabled.
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);

                    retypePassword.setEnabled(true);
                    retypePassword.setFocusable(true);
                    retypePassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);

                }

                else{

                    password.setFocusable(false);
                    password.setEnabled(false);
                    password.setInputType(InputType.TYPE_NULL);

                    retypePassword.setFocusable(false);
                    retypePassword.setEnabled(false);
                    retypePassword.setInputType(InputType.TYPE_NULL);

                }

            }
        });

        // These watchers are attached whether or not the network branch ran, so the save check
        // sees password edits in both cases. With network, each field has two watchers writing the
        // same value.
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                text_password=editable.toString();
            }
        });

        retypePassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                text_retype_password=editable.toString();
            }
        });


        // The returned view holds the fields. Any spinner data is filled in later by the
        // asynchronous reply.
        return rootView;

    }

    /**
     * Shows a focusable popup, horizontally centred with zero offsets over view, that asks for
     * confirmation. It is as wide as the stored device width and one third as tall: 1080 by 1920
     * gives 1080 by 640. The confirm button sends either the edit (mode 0) or the delete (any
     * other mode) request.
     */
    private void createConfirmationPopup(final LayoutInflater inflater, final SharedPreferences SP, int width, int height, final int mode){

        // inflate the layout of the popup window
        View popupView = inflater.inflate(R.layout.type_password_to_confirm, null);

        // Focusable true lets the popup take input focus, so its current-password field can be
        // typed into.
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height / 3, true);

        popupWindow.showAtLocation(view, Gravity.CENTER_HORIZONTAL, 0, 0);

        Button confirm_button=popupView.findViewById(R.id.edit_user_confirm_changes_button);
        // The inputs map is built when the button is clicked, not when the popup opens. It holds
        // whatever the instance strings contain at that moment, including nulls for fields that
        // were never seeded or edited.
        confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String pass=text_firstName;

                    HashMap<String,String> inputs=new HashMap<>();

                    inputs.put("first_name",text_firstName);
                    inputs.put("last_name",text_lastName);
                    inputs.put("email",text_email);
                    inputs.put("new_password",text_password);
                    inputs.put("mobile_prefix",text_mobilePrefix);
                    inputs.put("mobile_main",text_mobileMain);

                    // Mode 0 edits the profile; any other value deletes the account.
                    if(mode==0){

                        // The user ID from preferences goes into the URL path. A missing ID gives
                        // "-1", so the path becomes "/api/user/-1/edit".
                        editUserSendRequest(popupWindow, SP.getString("UserID", "-1"), inputs);

                    }

                    else{

                        // Only the delete path reads the popup's current-password field. The edit
                        // request carries no current password.
                        inputs.put("password", ((EditText) popupView.findViewById(R.id.edit_user_current_password)).getText().toString());
                        deleteUserSendRequest(popupWindow, SP.getString("UserID", "-1"), inputs);

                    }

            }
        });

        // Set after the listeners are wired and reset only by the dismiss listener. The edit path
        // dismisses the popup as soon as it sends.
        popupIsOpen= true;

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupIsOpen= false;
            }
        });

    }

    /**
     * POSTs only the current password to the delete endpoint. When the reply's count is "1", it
     * wipes the cached user keys and shows the LoginActivity fragment. The popup is dismissed only
     * on that success path, so it stays open after a failure or an unconfirmed reply. Without
     * network, nothing is sent and the popup stays open.
     */
    private void deleteUserSendRequest(PopupWindow popupWindow, String userID, HashMap<String, String> parameters){

        if (isNetworkAvailable()) {

            final ProgressDialog progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
            progress.setTitle(getResources().getString(R.string.code_loading));
            progress.setMessage(getResources().getString(R.string.code_please_wait));
            progress.show();

            String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/user/"+userID+"/delete";

            JSONObject data = new JSONObject();
            // If JSONException is caught here, the request still goes out, with whatever the body
            // holds.
            try {
                data.put("password", parameters.get("password"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, data,

                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject resp) {

                            progress.dismiss();
                            if (getContext() == null) return; // the screen was left before the reply

                            try {

                                // getString also returns a numeric 1 as "1", so both forms count
                                // as success. Any other count does nothing at all. A missing key
                                // throws and leads to the error dialog.
                                if(resp.getString("count").equals("1")){

                                    SharedPreferences PM = PreferenceManager.getDefaultSharedPreferences(getContext());

                                    SharedPreferences.Editor editor = PM.edit();

                                    String RID = PM.getString("UserID", "0");

                                    // At commit, an Editor applies removals before puts, so this
                                    // put survives the later remove of the same key. PaymentAmount
                                    // ends up as an empty string rather than absent.
                                    editor.putString("PaymentAmount", "");

                                    // Removes every cached user key shown here, so screens that
                                    // read them find no logged-in user.
                                    editor.remove("UserID");
                                    editor.remove("UserFirstname");
                                    editor.remove("UserLastname");
                                    editor.remove("UserEmail");

                                    editor.remove("UserMobile");
                                    editor.remove("UserMobileMain");
                                    editor.remove("UserMobilePrefix");
                                    editor.remove("UserMobileNameCode");

                                    editor.remove("UserMobileVerified");
                                    editor.remove("UserPaymentVerified");
                                    editor.remove("UserLicenceVerified");

                                    editor.remove("UserBalance");

                                    editor.remove("UserType");
                                    editor.remove("UserVIP");

                                    editor.remove("UserAvatar");

                                    editor.remove("UserLicenceImages");

                                    editor.remove("RentalsTable");
                                    editor.remove("PaymentsTable");

                                    editor.remove("PaymentAmount");

                                    editor.remove("UserDisability");

                                    editor.remove("ViewedInfo");

                                    editor.remove("UserSubscriptionExpiry");

                                    editor.remove("UserNotifications");

                                    // commit writes synchronously, so the removals are stored
                                    // before the login fragment is created.
                                    editor.commit();

                                    RID = PM.getString("UserID", "0");

                                    String mobileStatus=PM.getString("UserMobileVerified", "0");
                                    String paymentStatus=PM.getString("UserPaymentVerified", "0");
                                    String licenceStatus=PM.getString("UserLicenceVerified", "0");

                                    // Replaces the content area with LoginActivity and adds the
                                    // transaction to the back stack with the standard enter and
                                    // exit animations.
                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    transaction.replace(R.id.content_fragment, new LoginActivity()).addToBackStack(null);
                                    transaction.commit();

                                    popupWindow.dismiss();

                                }

                            } catch (Exception exc) {

                                // Reached when the reply cannot be read, for example when it lacks
                                // "count". The popup stays open so the password can be retried.
                                final AlertDialog errorDialog = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                                errorDialog.setTitle(getResources().getString(R.string.code_login_failure));
                                errorDialog.setMessage(getResources().getString(R.string.code_insert_correct_info));
                                errorDialog.setIcon(R.drawable.odobox_logo);

                                errorDialog.show();
                                final Handler handler = new Handler();
                                final Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        errorDialog.dismiss();
                                    }
                                };
                                handler.postDelayed(runnable, 2000);
                                exc.printStackTrace();
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // Network errors and timeouts leave the popup open, because only the
                            // success branch dismisses it.
                            progress.dismiss();
                            if (getContext() == null) return; // the screen was left before the reply

                            final AlertDialog errorDialog = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                            errorDialog.setTitle(getResources().getString(R.string.code_login_failure));
                            errorDialog.setMessage(getResources().getString(R.string.code_error_network));
                            errorDialog.setIcon(R.drawable.odobox_logo);

                            errorDialog.show();
                            final Handler handler = new Handler();
                            final Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    errorDialog.dismiss();
                                }
                            };
                            handler.postDelayed(runnable, 3000);

                            error.printStackTrace();

                        }
                    }) {

                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    // Builds the same Basic auth and JSON content-type headers as the mobile-codes
                    // request.
                    Map<String, String> headers = new HashMap<>();

                    String credentials = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                    String encodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    String auth = "Basic " + encodedCredentials;

                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);

                    return headers;
                }

            };

            // Adding request to request queue
            postRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Each call creates its own queue, and the listener stops it after the single request
            // finishes.
            RequestQueue queue = Volley.newRequestQueue(getContext());
            queue.addRequestFinishedListener(request -> queue.stop());

            queue.add(postRequest);

        }

    }

    /**
     * Unlike delete, this closes the popup before sending, so it is gone whatever the outcome.
     * When the reply's count is "1", it shows DriverAccountActivity. Without network, nothing is
     * sent and the popup stays open.
     */
    private void editUserSendRequest(PopupWindow popupWindow, String userID, HashMap<String, String> parameters){

        if (isNetworkAvailable()) {

            popupWindow.dismiss();

            final ProgressDialog progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
            progress.setTitle(getResources().getString(R.string.code_loading));
            progress.setMessage(getResources().getString(R.string.code_please_wait));
            progress.show();

            // The user ID from preferences goes into the path, for example "/api/user/42/edit".
            String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/user/"+userID+"/edit";

            JSONObject data = new JSONObject();

            // JSONObject.put with a null value removes the key, so a field that was never set is
            // left out of the body. An untouched password sends no new_password at all.
            try {
                data.put("email", parameters.get("email"));
                data.put("new_password", parameters.get("new_password"));
                data.put("first_name", parameters.get("first_name"));
                data.put("last_name", parameters.get("last_name"));
                data.put("mobile_prefix", parameters.get("mobile_prefix"));
                data.put("mobile_main", parameters.get("mobile_main"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, data,

                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject resp) {

                            progress.dismiss();
                            if (getContext() == null) return; // the screen was left before the reply

                            try {

                                // Success needs count "1". Other counts leave the screen as it is,
                                // with no message, because the popup is already closed.
                                if(resp.getString("count").equals("1")){

                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                    transaction.replace(R.id.content_fragment, new DriverAccountActivity()).addToBackStack(null);
                                    transaction.commit();

                                    popupWindow.dismiss();

                                }

                            } catch (Exception exc) {

                                // Shown when the reply cannot be read. The form keeps the user's
                                // values, so saving again resends them.
                                final AlertDialog errorDialog = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                                errorDialog.setTitle(getResources().getString(R.string.code_login_failure));
                                errorDialog.setMessage(getResources().getString(R.string.code_insert_correct_info));
                                errorDialog.setIcon(R.drawable.odobox_logo);

                                errorDialog.show();
                                final Handler handler = new Handler();
                                final Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        errorDialog.dismiss();
                                    }
                                };
                                handler.postDelayed(runnable, 2000);
                                exc.printStackTrace();
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // The progress dialog is closed before the context check, so it never
                            // stays on screen after this screen is left.
                            progress.dismiss();
                            if (getContext() == null) return; // the screen was left before the reply

                            final AlertDialog errorDialog = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                            errorDialog.setTitle(getResources().getString(R.string.code_login_failure));
                            errorDialog.setMessage(getResources().getString(R.string.code_error_network));
                            errorDialog.setIcon(R.drawable.odobox_logo);

                            errorDialog.show();
                            final Handler handler = new Handler();
                            final Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    errorDialog.dismiss();
                                }
                            };
                            handler.postDelayed(runnable, 3000);

                            error.printStackTrace();

                        }
                    }) {

                /**
                 * Passing some request headers
                 * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    // Same Basic auth and content-type headers as the other two requests.
                    Map<String, String> headers = new HashMap<>();

                    String credentials = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                    String encodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    String auth = "Basic " + encodedCredentials;

                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);

                    return headers;
                }

            };

            // Adding request to request queue
            postRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // This new queue is stopped by its finished listener once the edit request completes.
            RequestQueue queue = Volley.newRequestQueue(getContext());
            queue.addRequestFinishedListener(request -> queue.stop());

            queue.add(postRequest);

        }

    }

}
