/*
 * A settings screen where a signed-in user edits their profile or deletes their account.
 * onCreateView fills the form from the default SharedPreferences and keeps the text_* fields
 * current through TextWatchers. When a network is available, it also fetches the mobile-code list
 * so it can set the country picker from the stored prefix. The save and delete buttons both open
 * createConfirmationPopup, whose confirm button reads the text_* fields at click time. It then
 * calls editUserSendRequest or deleteUserSendRequest, which POST JSON with Volley. A successful
 * edit writes the returned user back into preferences and opens DriverAccountActivity; a
 * successful delete resets the login defaults and opens LoginActivity.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.hbb20.CCPCountry;
import com.hbb20.CountryCodePicker;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import gr.cytaza.tachograph.ApiHelper;
import gr.cytaza.tachograph.Helpers;
import gr.cytaza.tachograph.MyFragment;
import gr.cytaza.tachograph.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The text_* fields are the only data the confirm popup sends. They start from preferences and are
 * then overwritten by every edit through the TextWatchers, so whatever is on screen at click time
 * is what gets posted.
 */
public class EditUserAccountInformation extends MyFragment {
    /**
     * Default SharedPreferences, assigned at the start of onCreateView. The popup reads UserID
     * from it, and the edit response listener writes the updated profile back into it, so it must
     * be set before any popup opens.
     */
    private SharedPreferences SP;
    private View view;
    /**
     * Set true when a confirmation popup is built and back to false by that popup's dismiss
     * listener.
     */
    private boolean popupIsOpen = false;

    // User inputs
    // Retrieved from SharedPreferences
    private String text_companyName;
    private String text_firstName;
    private String text_lastName;
    private String text_email;
    /**
     * Stays null until the password field is first edited; the mismatch check in the popup relies
     * on String.valueOf turning null into "null".
     */
    private String text_password;
    private String text_retype_password;
    /**
     * Starts as the stored prefix; once the mobile-code reply has applied the default country, it
     * is replaced by the picker's selected country code on every selection.
     */
    private String text_mobilePrefix;
    private String text_mobileMain;
    /**
     * Despite its name, it is filled with the default locale's display name, such as "English
     * (United States)".
     */
    private String text_timezone;

    /**
     * Its checked state decides whether the two password fields accept input and whether save
     * sends change_password "1" with new_password or just "0".
     */
    private CheckBox changePassword;
    private PopupWindow popupWindow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        SP = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        // The sizes are stored as strings that may carry a decimal, e.g. "1080.0" → 1080.0f →
        // 1080. A missing key yields "0", so the popup would get zero width and height.
        int width = (int)Float.parseFloat(SP.getString("DEVICE_WIDTH", "0"));
        int height = (int)Float.parseFloat(SP.getString("DEVICE_HEIGHT", "0"));
        this.view = inflater.inflate(R.layout.edit_user_information, container, false);
        changePassword = this.view.findViewById(R.id.edit_user_change_password);

        // Offline, none of the profile fields is filled or watched here, so the text_* strings
        // other than the passwords stay null until set elsewhere.
        if(isNetworkAvailable()) {
            // Shown before the request starts; both the success and error listeners dismiss it
            // first, so it never outlives the reply.
            final ProgressDialog progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
            progress.setTitle(getResources().getString(R.string.code_loading));
            progress.setMessage(getResources().getString(R.string.code_please_wait));
            progress.show();

            final String url = SecurePreferences.getStringValue(getContext(), "api_url", "") + "/api/mobilecodes";
            final EditText editText_company_name = this.view.findViewById(R.id.edit_user_company_name);
            // The watchers are attached before the setText calls below, so those calls also fire
            // afterTextChanged and store the shown value into the matching field.
            editText_company_name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    text_companyName = s.toString();
                }
            });

            final EditText editText_first_name = this.view.findViewById(R.id.edit_user_first_name);
            editText_first_name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    text_firstName = s.toString();
                }
            });
            final EditText editText_last_name = this.view.findViewById(R.id.edit_user_last_name);
            editText_last_name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    text_lastName = s.toString();
                }
            });
            final EditText editText_email = this.view.findViewById(R.id.edit_user_email);
            editText_email.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    text_email = s.toString();
                }
            });
            final EditText editText_mobile = this.view.findViewById(R.id.edit_user_mobile);
            editText_mobile.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    text_mobileMain = s.toString();
                }
            });
            // The group number decides whether the company-name field is kept; group 0 collapses
            // it below.
            final int userGroup = Integer.parseInt(SP.getString("UserGroup", ""));

            // Seed the member strings from the values cached at login or after the last successful
            // edit.
            this.text_companyName = SP.getString("UserCompanyName", "");
            this.text_firstName = SP.getString("UserFirstname", "");
            this.text_lastName = SP.getString("UserLastname", "");
            this.text_email = SP.getString("UserEmail", "");
            this.text_mobileMain = SP.getString("UserMobileMain", "");
            this.text_mobilePrefix = SP.getString("UserMobilePrefix", "");
            this.text_timezone = Locale.getDefault().getDisplayName();

            ((EditText)this.view.findViewById(R.id.edit_user_first_name)).setText(this.text_firstName);
            ((EditText)this.view.findViewById(R.id.edit_user_last_name)).setText(this.text_lastName);
            ((EditText)this.view.findViewById(R.id.edit_user_email)).setText(this.text_email);

            // Kept final so the mobile-code reply, which arrives later on the main thread, can set
            // its default country.
            final CountryCodePicker countryPicker = this.view.findViewById(R.id.edit_user_mobile_prefix);
            ((EditText)this.view.findViewById(R.id.edit_user_mobile)).setText(this.text_mobileMain);

            final EditText etext_password = this.view.findViewById(R.id.edit_user_password);
            final EditText etext_retype_password = this.view.findViewById(R.id.edit_user_retype_password);

            // A stored literal "null" is shown as empty. Because the company watcher is already
            // attached, setText("") also sets text_companyName to "", so a later save sends ""
            // instead of "null".
            String companyName = this.text_companyName;
            if (companyName.equals("") || companyName.equals("null"))
                companyName = "";
            final EditText company_name = this.view.findViewById(R.id.edit_user_company_name);
            company_name.setText(companyName);

            // INVISIBLE alone would keep the field's space in the layout; setHeight(0) also
            // removes that space for group 0.
            if (userGroup == 0) {
                company_name.setVisibility(View.INVISIBLE);
                company_name.setHeight(0);
            }

            etext_password.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    text_password = s.toString();
                }
            });
            etext_retype_password.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    text_retype_password = s.toString();
                }
            });

            // An empty JSON object passed as the body of the GET request.
            final JSONObject object = new JSONObject();
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, object,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            progress.dismiss();
                            if (getContext() == null) return; // the screen was left before the reply
                            try {
                                // The reply must hold a "mobilecodes" array of objects with
                                // "country" and "telephonecode". A missing key throws
                                // JSONException and ends in the catch block's dialog.
                                JSONArray mobileCodes = response.getJSONArray("mobilecodes");

                                String[] countries = new String[mobileCodes.length()];
                                String[] codes = new String[mobileCodes.length()];

                                for (int i = 0; i < mobileCodes.length(); i++) {
                                    TextView temp = new TextView(EditUserAccountInformation.this.getContext());

                                    JSONObject object = mobileCodes.getJSONObject(i);
                                    String country = object.getString("country");
                                    String code = object.getString("telephonecode");

                                    countries[i] = country;
                                    codes[i] = code;

                                }
                                List<CCPCountry> masterCountries = CCPCountry.getLibraryMasterCountriesEnglish();

                                // Normalises the stored prefix through an int, e.g. "0030" → 30 →
                                // "30" and "+30" → "30". A non-numeric or empty prefix throws
                                // NumberFormatException, which the catch below turns into the
                                // failure dialog.
                                String mobilePrefix = String.valueOf(Integer.parseInt(text_mobilePrefix));

                                // Looks the country up by its phone code in the library's English
                                // master list, then makes it the picker's default.
                                CCPCountry country = CCPCountry.getCountryForCode(EditUserAccountInformation.this.getContext(), CountryCodePicker.Language.ENGLISH, masterCountries, mobilePrefix);
                                countryPicker.setDefaultCountryUsingNameCode(country.getNameCode());
                                // Setting the default alone does not change the current selection;
                                // the reset makes the picker actually show it.
                                countryPicker.resetToDefaultCountry();

                                // Registered only after the reset, so the stored prefix is
                                // replaced only by the user's own later selections.
                                countryPicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
                                    @Override
                                    public void onCountrySelected() {
                                        text_mobilePrefix = countryPicker.getSelectedCountryCode();
                                    }
                                });

                            } catch (Exception e) {
                                // Any failure while reading the reply ends here. The dialog is
                                // closed by a Handler after 2000 ms; Volley delivers replies on
                                // the main thread, so new Handler() binds to the main looper.
                                final AlertDialog alertDialog = new AlertDialog.Builder(EditUserAccountInformation.this.getActivity(),R.style.MyDialog).create();
                                alertDialog.setTitle(getResources().getString(R.string.code_login_failure));
                                alertDialog.setMessage(getResources().getString(R.string.code_insert_correct_info));
                                alertDialog.setIcon(R.drawable.odobox_logo);
                                alertDialog.show();
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        alertDialog.dismiss();
                                    }
                                }, 2000);
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    progress.dismiss();
                    if (getContext() == null) return; // the screen was left before the reply
                    final AlertDialog alertDialog = new AlertDialog.Builder(EditUserAccountInformation.this.getActivity(),R.style.MyDialog).create();
                    alertDialog.setTitle(getResources().getString(R.string.code_login_failure));
                    alertDialog.setMessage(getResources().getString(R.string.code_error_network));
                    alertDialog.setIcon(R.drawable.odobox_logo);
                    alertDialog.show();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            alertDialog.dismiss();
                        }
                    }, 3000);
                    error.printStackTrace();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    String creds = String.format("%s:%s", ApiHelper.getAPI_username(), ApiHelper.getAPI_password());
                    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);
                    return headers;
                }
            };

            // A 20000 ms timeout with zero retries, so exactly one attempt is made and the error
            // listener runs after 20 s at most.
            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonObjectRequest.setRetryPolicy(retryPolicy);
            // The queue is stopped once its request is done, so that its threads end.
            RequestQueue queue = Volley.newRequestQueue(this.getContext());
            queue.addRequestFinishedListener(request -> queue.stop());
            queue.add(jsonObjectRequest);
        }
        LinearLayout driver_container = this.view.findViewById(R.id.edit_driver_container);

        int[] fieldIDs = {
                R.id.edit_user_first_name,
                R.id.edit_user_last_name,
                R.id.edit_user_email,
                R.id.edit_user_password};
        List<Integer> fieldList = Arrays.stream(fieldIDs).boxed().collect(Collectors.toList());

        // These look up the same password views as etext_password and etext_retype_password above,
        // so both pairs of watchers write to the same fields.
        final EditText typePassword = this.view.findViewById(R.id.edit_user_password);
        final EditText retypePassword = this.view.findViewById(R.id.edit_user_retype_password);
        final TextView passwordMatchMessage = this.view.findViewById(R.id.edit_user_password_match_message);

        final Button deleteButton = this.view.findViewById(R.id.edit_user_delete_account_button);

        // Both buttons open the same popup; the last argument chooses the action, 0 to save the
        // edits and 1 to delete the account.
        Button save_changes = view.findViewById(R.id.edit_user_save_button);
        save_changes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createConfirmationPopup(inflater, SP, width, height, 0);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createConfirmationPopup(inflater, SP, width, height, 1);
            }
        });


        // Runs only when the checkbox changes, so until the first toggle the password fields keep
        // the state set in the layout. Unchecking also sets TYPE_NULL so no keyboard is offered
        // for them.
        this.changePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    typePassword.setEnabled(true);
                    typePassword.setFocusable(true);
                    typePassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
                    retypePassword.setEnabled(true);
                    retypePassword.setFocusable(true);
                    retypePassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);

                } else {
                    typePassword.setFocusable(false);
                    typePassword.setEnabled(false);
                    typePassword.setInputType(InputType.TYPE_NULL);
                    retypePassword.setFocusable(false);
                    retypePassword.setEnabled(false);
                    retypePassword.setInputType(InputType.TYPE_NULL);
                }
            }
        });

        // Attached whether or not a network is available, so password tracking works even when the
        // block above was skipped.
        typePassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                text_password = s.toString();
            }
        });

        retypePassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                text_retype_password = s.toString();
            }
        });
        return this.view;
    }

    /**
     * POSTs params as JSON to /api/user/{userID}/edit. The popup is dismissed and the screen left
     * only when the reply's count is "1". Offline, nothing happens and the popup stays open.
     */
    private void editUserSendRequest(final PopupWindow popup, String userID, HashMap<String, String> params) {

        if(isNetworkAvailable()) {
            final ProgressDialog progress = new ProgressDialog(this.getContext(), R.style.MyProgressDialog);
            progress.setTitle(getResources().getString(R.string.code_loading));
            progress.setMessage(getResources().getString(R.string.code_please_wait));
            progress.show();

            final String base_url = SecurePreferences.getStringValue(this.getContext(), "api_url", "");
            String url = base_url + "/api/user/" + userID + "/edit";

            final JSONObject object = new JSONObject();
            try {
                // Every value is put as a string. JSONObject.put with a null value removes the
                // key, so an untouched null field is left out of the body.
                for(String key : params.keySet()) {
                    object.put(key, params.get(key));
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, object,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            progress.dismiss();
                            if (getContext() == null) return; // the screen was left before the reply
                            try {
                                // getString also turns a numeric 1 into "1". Any other count
                                // leaves the popup open and shows no message.
                                if(response.getString("count").equals("1")) {
                                    // Only the first entry of "users" is copied, and it refreshes
                                    // the same keys onCreateView reads at the next visit.
                                    SharedPreferences.Editor editor = SP.edit();
                                    editor.putString("UserEmail",
                                            response.getJSONArray("users").getJSONObject(0).getString("email"));
                                    editor.putString("UserFirstname",
                                            response.getJSONArray("users").getJSONObject(0).getString("first_name"));
                                    editor.putString("UserLastname",
                                            response.getJSONArray("users").getJSONObject(0).getString("last_name"));
                                    editor.putString("UserMobilePrefix",
                                            response.getJSONArray("users").getJSONObject(0).getString("mobile_prefix"));
                                    editor.putString("UserMobileMain",
                                            response.getJSONArray("users").getJSONObject(0).getString("mobile_main"));
                                    editor.putString("UserMobile",
                                            response.getJSONArray("users").getJSONObject(0).getString("mobile"));
                                    // The company name is taken from the reply's
                                    // "unique_identifier" value.
                                    editor.putString("UserCompanyName",
                                            response.getJSONArray("users").getJSONObject(0).getString("unique_identifier"));
                                    // commit writes synchronously, so the new values are stored
                                    // before the next screen reads them.
                                    editor.commit();
                                    popup.dismiss();
                                    redirectFragment(new DriverAccountActivity(), 100L);
                                }
                            }
                            catch (Exception e) {
                                final AlertDialog alertDialog = new AlertDialog.Builder(EditUserAccountInformation.this.getActivity(),R.style.MyDialog).create();
                                alertDialog.setTitle(getResources().getString(R.string.code_login_failure));
                                alertDialog.setMessage(getResources().getString(R.string.code_insert_correct_info));
                                alertDialog.setIcon(R.drawable.odobox_logo);
                                alertDialog.show();
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        alertDialog.dismiss();
                                    }
                                }, 2000);
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    progress.dismiss();
                    if (getContext() == null) return; // the screen was left before the reply
                    final AlertDialog alertDialog = new AlertDialog.Builder(EditUserAccountInformation.this.getActivity(),R.style.MyDialog).create();
                    alertDialog.setTitle(getResources().getString(R.string.code_login_failure));
                    alertDialog.setMessage(getResources().getString(R.string.code_error_network));
                    alertDialog.setIcon(R.drawable.odobox_logo);
                    alertDialog.show();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            alertDialog.dismiss();
                        }
                    }, 3000);
                    error.printStackTrace();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    String creds = String.format("%s:%s", ApiHelper.getAPI_username(), ApiHelper.getAPI_password());
                    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);
                    return headers;
                }
            };

            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonObjectRequest.setRetryPolicy(retryPolicy);
            RequestQueue queue = Volley.newRequestQueue(this.getContext());
            queue.addRequestFinishedListener(request -> queue.stop());
            queue.add(jsonObjectRequest);
        }
    }

    /**
     * Shows a focusable popup, full device width and one third of its height (e.g. height 1920 →
     * 640 px), so it receives keyboard input. redirectMode 0 hides the current-password field and
     * saves; 1 shows it and deletes. The confirm handler reads the member strings only when
     * clicked.
     */
    private void createConfirmationPopup(LayoutInflater inflater, SharedPreferences sharedPreferences, int width, int height, int redirectMode) {
        View popupView = inflater.inflate(R.layout.type_password_to_confirm, null);

        PopupWindow popupWindow = new PopupWindow(popupView, width, height/3, true);
        popupWindow.showAtLocation(this.view, Gravity.CENTER_HORIZONTAL, 0, 0);

        Button confirm = popupView.findViewById(R.id.edit_user_confirm_changes_button);
        final EditText password = popupView.findViewById(R.id.edit_user_current_password);

        TextView wrongPasswordWarning = popupView.findViewById(R.id.edit_user_wrong_password_warning);
        if(redirectMode == 0) { // save changes
            password.setEnabled(false);
            password.setVisibility(View.INVISIBLE);
            wrongPasswordWarning.setVisibility(View.INVISIBLE);
        }
        else { // delete account: ask for the current password
            password.setEnabled(true);
            password.setVisibility(View.VISIBLE);
            wrongPasswordWarning.setVisibility(View.INVISIBLE);
        }

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String firstName = text_firstName;

                if (redirectMode == 0) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("first_name", text_firstName);
                    params.put("last_name", text_lastName);
                    params.put("email", text_email);
                    params.put("company_name", text_companyName);

                    if (changePassword.isChecked()) {
                        // String.valueOf maps null to "null", so the comparison cannot throw. For
                        // example, "abc" against "abd" reveals the match message, closes the popup
                        // and sends nothing.
                        if (!String.valueOf(text_password).equals(String.valueOf(text_retype_password))) {
                            view.findViewById(R.id.edit_user_password_match_message).setVisibility(View.VISIBLE);
                            popupWindow.dismiss();
                            return;
                        }
                        // Both the flag and the new password go as strings; with the box unchecked
                        // no password is sent at all.
                        params.put("change_password", "1");
                        params.put("new_password", text_password);
                    } else
                        params.put("change_password", "0");

                    params.put("mobile_prefix", text_mobilePrefix);
                    params.put("mobile_main", text_mobileMain);
                    // A missing UserID falls back to "-1", which is built into the edit URL
                    // unchanged.
                    editUserSendRequest(popupWindow, sharedPreferences.getString("UserID", "-1"), params);
                } else {
                    HashMap<String, String> params = new HashMap<>();
                    // The current password is read from the popup's own field at click time; it is
                    // the only value sent for a delete.
                    params.put("password", password.getText().toString());
                    deleteUserSendRequest(popupWindow, sharedPreferences.getString("UserID", "-1"), params);
                }
            }
        });
        popupIsOpen = true;

        // Any way the popup closes, including a tap outside it since it is focusable, resets the
        // flag.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupIsOpen = false;
            }
        });
    }
    /**
     * POSTs {"password": …} to /api/user/{userID}/delete using the shared headers from Helpers. On
     * count "1" it resets the login defaults, navigates to LoginActivity and then closes the
     * popup. Any other count shows a wrong-password dialog and leaves the popup open for another
     * try.
     */
    private void deleteUserSendRequest(final PopupWindow popup, String userID, HashMap<String, String> params) {

        if(isNetworkAvailable()) {
            final ProgressDialog progress = new ProgressDialog(this.getContext(), R.style.MyProgressDialog);
            progress.setTitle(getResources().getString(R.string.code_loading));
            progress.setMessage(getResources().getString(R.string.code_please_wait));
            progress.show();

            final String base_url = SecurePreferences.getStringValue(this.getContext(), "api_url", "");
            String url = base_url + "/api/user/" + userID + "/delete";

            final JSONObject object = new JSONObject();
            try {
                object.put("password", params.get("password"));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, object,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            progress.dismiss();
                            if (getContext() == null) return; // the screen was left before the reply
                            try {
                                if(response.getString("count").equals("1")) {
                                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(EditUserAccountInformation.this.getContext());
                                    SP.edit();

                                    String storedUserID = SP.getString("UserID", "0");
                                    // The preferences are reset before the redirect, so the login
                                    // screen starts from the logged-out defaults.
                                    Helpers.logoutDefaults(SP);
                                    redirectFragment(new LoginActivity(), 100L);
                                    popup.dismiss();
                                }
                                else {
                                    // Unlike the catch-block dialog below, this one has no timed
                                    // dismissal and stays until the user closes it.
                                    final AlertDialog alertDialog = new AlertDialog.Builder(EditUserAccountInformation.this.getActivity(),R.style.MyDialog).create();
                                    alertDialog.setTitle("Wrong password");
                                    alertDialog.setMessage(getResources().getString(R.string.code_insert_correct_info));
                                    alertDialog.setIcon(R.drawable.odobox_logo);
                                    alertDialog.show();
                                }
                            }
                            catch (Exception e) {
                                final AlertDialog alertDialog = new AlertDialog.Builder(EditUserAccountInformation.this.getActivity(),R.style.MyDialog).create();
                                alertDialog.setTitle("Wrong password");
                                alertDialog.setMessage(getResources().getString(R.string.code_insert_correct_info));
                                alertDialog.setIcon(R.drawable.odobox_logo);
                                alertDialog.show();
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        alertDialog.dismiss();
                                    }
                                }, 2000);
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    progress.dismiss();
                    if (getContext() == null) return; // the screen was left before the reply
                    final AlertDialog alertDialog = new AlertDialog.Builder(EditUserAccountInformation.this.getActivity(),R.style.MyDialog).create();
                    alertDialog.setTitle(getResources().getString(R.string.code_login_failure));
                    alertDialog.setMessage(getResources().getString(R.string.code_error_network));
                    alertDialog.setIcon(R.drawable.odobox_logo);
                    alertDialog.show();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            alertDialog.dismiss();
                        }
                    }, 3000);
                    error.printStackTrace();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Unlike the other two requests, which build the Basic header inline, this one
                    // takes all its headers from the shared helper.
                    return Helpers.getCommonHeaders();
                }
            };

            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsonObjectRequest.setRetryPolicy(retryPolicy);
            // Each request gets its own queue, stopped by the finished listener once the reply has
            // been handled.
            RequestQueue queue = Volley.newRequestQueue(this.getContext());
            queue.addRequestFinishedListener(request -> queue.stop());
            queue.add(jsonObjectRequest);
        }
    }
}
