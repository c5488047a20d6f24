/*
 * Builds a sign-up form fragment that checks the entered user details, posts them as JSON to the
 * API's user-add endpoint, and on success passes the typed email and password to the inherited
 * loginAccount. The type field picks the mode and must be set before onCreateView runs. In mode 0
 * the company name field is hidden and a user icon is shown. In mode 1 company_name is also sent,
 * and in either mode the number goes out as user_group. The register button stays disabled until a
 * tap on the terms checkbox runs itemClicked, and a picked avatar is scaled, shown and kept as a
 * Base64 JPEG string that a rotate control can update.
 */
package gr.cytaza.tachograph;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.hbb20.CountryCodePicker;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import gr.cytaza.tachograph.activities.LoginActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends MyFragment {

    /**
     * Current avatar image. It is replaced by the scaled pick in onActivityResult and by each
     * 90-degree turn of the rotate control, so it matches the last encoded string.
     */
    private Bitmap bitmap;
    CheckBox terms_checkbox;
    Uri filePath;
    /**
     * Base64 JPEG of the avatar with line breaks removed. It is null until an image is picked and
     * is refreshed on each rotation together with ConvertImage.
     */
    String theB64string = null;
    String ConvertImage = null;
    ImageView edit_avatar,rotate;
    EditText imagename;
    Button registerButton;
    /**
     * Form mode. The int default 0 applies when setType is never called.
     */
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        ApiHelper.setupContext(getActivity());

        View view = inflater.inflate(R.layout.activity_register, container, false);

        terms_checkbox = view.findViewById(R.id.checkBox);
        registerButton = view.findViewById(R.id.btn_signup);

        // In mode 0 the company field is made invisible, given zero height and made unclickable,
        // so it takes no room in the layout. It is still looked up again further down.
        if(type == 0) {
            EditText company_name = view.findViewById(R.id.register_company_name);
            company_name.setVisibility(View.INVISIBLE);
            company_name.setHeight(0);
            company_name.setClickable(false);
        }


        int[] DisabledColors = new int[] {
                Color.parseColor("#d9d9d9"),
                Color.parseColor("#c8c8c8")
        };

        // The button starts disabled with the same gradient itemClicked uses for an unticked box.
        // Only a tap on the checkbox can enable it.
        GradientDrawable gd_disabled = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, DisabledColors);
        gd_disabled.setCornerRadius(60);

        registerButton.setEnabled(false);
        registerButton.setBackground(gd_disabled);

        // Re-evaluates the button state after every tap on the box.
        terms_checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClicked(v);
            }
        });

        // Shows the terms text in a dialog that is not cancelable, so only its OK button closes
        // it.
        view.findViewById(R.id.termslink).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.MyDialog);
                alertDialog.setPositiveButton(
                        getResources().getString(R.string.code_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert = alertDialog.create();
                alert.setTitle(getResources().getString(R.string.code_terms_capital));
                alert.setMessage(getString(R.string.the_terms));
                alert.setIcon(R.drawable.odobox_logo);
                alert.setCancelable(false);

                alert.show();
            }

        });


        // Hides the inherited menu items, then switches to the login fragment through the
        // inherited redirectFragment.
        view.findViewById(R.id.link_login).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideMenuItems();

                redirectFragment(new LoginActivity(), 0);
            }

        });


        EditText company_name = view.findViewById(R.id.register_company_name);

        if(SP.getString("UserGroup", "").equals("1")) {
        }

        final EditText input_first_name = view.findViewById(R.id.register_first_name);
        final EditText input_last_name = view.findViewById(R.id.register_last_name);
        final EditText input_email = view.findViewById(R.id.register_email);
        final EditText input_password = view.findViewById(R.id.register_password);
        final EditText input_reenter_password = view.findViewById(R.id.register_retype_password);

        CountryCodePicker input_mobile_prefix_cc = view.findViewById(R.id.register_mobile_prefix);
        // The picker starts on the "GR" country code. Its selected code with plus and its name
        // code are both sent along with the mobile number.
        input_mobile_prefix_cc.setCountryForNameCode("GR");
        final CountryCodePicker input_mobile_prefix = input_mobile_prefix_cc;

        final EditText input_mobile_main = view.findViewById(R.id.register_mobile_main);
        final EditText input_company_name = view.findViewById(R.id.register_company_name);

        edit_avatar = view.findViewById(R.id.edit_avatar);
        imagename = view.findViewById(R.id.imagename);
        rotate = view.findViewById(R.id.rotate);

        // Clearing the image resource first lets the background icon show until a picture is
        // picked. Mode 0 uses a user icon tinted with the main app color; any other mode uses a
        // company icon with another tint.
        if(type == 0) {
            edit_avatar.setImageResource(0);
            edit_avatar.setBackgroundResource(0);
            edit_avatar.setBackgroundResource(R.drawable.user_solid);
            edit_avatar.setColorFilter(ContextCompat.getColor(getContext(), R.color.appMainColor));
        }
        else
        {
            edit_avatar.setImageResource(0);
            edit_avatar.setBackgroundResource(0);
            edit_avatar.setBackgroundResource(R.drawable.company);
            edit_avatar.setColorFilter(ContextCompat.getColor(getContext(), R.color.color_8));
        }

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // Checks run in a fixed order and stop at the first failure. Each failure shows a
                // sign-up failure alert that closes itself after 4.5 seconds, and blank means
                // empty after trimming, so "  " counts as empty.
                if (isEditTextEmpty(input_first_name)) {
                    String code = getResources().getString(R.string.code_signup_failure);
                    String message = getResources().getString(R.string.firstname_not_filled);

                    showAlert(view, code, message);
                } else if (isEditTextEmpty(input_last_name)) {
                    String code = getResources().getString(R.string.code_signup_failure);
                    String message = getResources().getString(R.string.lastname_not_filled);

                    showAlert(view, code, message);
                } else if (isEditTextEmpty(input_email) || !isValidEmail(input_email.getText().toString())) {
                    String code = getResources().getString(R.string.code_signup_failure);
                    String message = getResources().getString(R.string.email_not_filled);

                    showAlert(view, code, message);
                } else if (!isValidPassword(input_password.getText().toString().trim())) {
                    String code = getResources().getString(R.string.code_signup_failure);
                    String message = getResources().getString(R.string.code_password_requirements);

                    showAlert(view, code, message);
                } else if (!Objects.equals(input_password.getText().toString(), input_reenter_password.getText().toString()) || isEditTextEmpty(input_password)) {
                    String code = getResources().getString(R.string.code_signup_failure);
                    String message = getResources().getString(R.string.code_update_passwords_missmatch);

                    showAlert(view, code, message);
                } else if (isEditTextEmpty(input_mobile_main)) {
                    String code = getResources().getString(R.string.code_signup_failure);
                    String message = getResources().getString(R.string.mobile_not_filled);

                    showAlert(view, code, message);
                } else {
                    // With no connected network, nothing is sent and no message appears.
                    if (isNetworkAvailable()) {

                        final ProgressDialog progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
                        progress.setTitle(getResources().getString(R.string.code_loading));
                        progress.setMessage(getResources().getString(R.string.code_please_wait));
                        progress.show();

                        // The endpoint is the stored api_url with "/api/user/add" appended.
                        String url_register = SecurePreferences.getStringValue(RegisterActivity.this.getContext(), "api_url", "") + "/api/user/add";
                        JSONObject jsonBody = new JSONObject();
                        // A JSONException here is only logged. The request still goes out with
                        // whatever fields were put before it.
                        try {
                            jsonBody.put("first_name", input_first_name.getText().toString());
                            jsonBody.put("last_name", input_last_name.getText().toString());

                            // company_name is sent only in mode 1, while user_group carries the
                            // numeric type in every mode.
                            if(type == 1) {
                                jsonBody.put("company_name", input_company_name.getText().toString());
                            }

                            jsonBody.put("email", input_email.getText().toString());
                            jsonBody.put("password", input_password.getText().toString());
                            jsonBody.put("mobile_main", input_mobile_main.getText().toString());
                            jsonBody.put("mobile_prefix", input_mobile_prefix.getSelectedCountryCodeWithPlus().toString());
                            jsonBody.put("mobile_name_code", input_mobile_prefix.getSelectedCountryNameCode().toString());
                            jsonBody.put("user_group", type);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The request is a POST with the JSON body built above, and Volley
                        // delivers both listeners on the main thread.
                        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url_register, jsonBody,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {

                                    // The progress dialog is dismissed first in both the success
                                    // and the error listener, so it does not stay up after the
                                    // reply.
                                    if (progress.isShowing()) {
                                        progress.dismiss();
                                    }

                                    try {
                                        // The reply must carry a "count" field, and any value
                                        // other than "0" counts as success. A "0" shows an
                                        // info-required alert for 2 seconds. A missing count
                                        // throws into the catch below, which shows a
                                        // connection-error alert for 2 seconds.
                                        if (!response.getString("count").equals("0")) {

                                            String UserID = SP.getString("UserID", "0");
                                            hideMenuItems();
                                            loginAccount(input_email.getText().toString(), input_password.getText().toString());

                                        } else {
                                            AlertDialog alert = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                                            alert.setTitle(getResources().getString(R.string.code_signup_failure));
                                            alert.setMessage(getResources().getString(R.string.code_info_required));
                                            alert.setIcon(R.drawable.odobox_logo);
                                            alert.show();

                                            final Handler handler = new Handler();
                                            final Runnable runnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    alert.dismiss();
                                                }
                                            };

                                            handler.postDelayed(runnable, 2000);
                                        }
                                    } catch (JSONException e) {
                                        AlertDialog alert = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                                        alert.setTitle(getResources().getString(R.string.code_signup_failure));
                                        alert.setMessage(getResources().getString(R.string.code_connection_error));
                                        alert.setIcon(R.drawable.odobox_logo);
                                        alert.show();

                                        final Handler handler = new Handler();
                                        final Runnable runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                alert.dismiss();
                                            }
                                        };

                                        handler.postDelayed(runnable, 2000);
                                        e.printStackTrace();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                    // Any Volley error, including the timeout set below, ends here
                                    // with a network-error alert shown for 3 seconds.
                                    if (progress.isShowing()) {
                                        progress.dismiss();
                                    }

                                    AlertDialog alert = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                                    alert.setTitle(getResources().getString(R.string.code_signup_failure));
                                    alert.setMessage(getResources().getString(R.string.code_error_network));
                                    alert.setIcon(R.drawable.odobox_logo);
                                    alert.show();

                                    final Handler handler = new Handler();
                                    final Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            alert.dismiss();
                                        }
                                    };

                                    handler.postDelayed(runnable, 3000);
                                    error.printStackTrace();
                                }
                            }) {

                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                HashMap<String, String> params = new HashMap<String, String>();

                                // Each request carries HTTP Basic auth built from ApiHelper's
                                // username and password. It is Base64 encoded with NO_WRAP so the
                                // header value has no line break.
                                String auth = "Basic " + Base64.encodeToString((ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password()).getBytes(), Base64.NO_WRAP);
                                params.put("Content-Type", "application/json");
                                params.put("Authorization", auth);

                                return params;
                            }
                        };

                        // The timeout is 10 * 2000 = 20000 ms with zero retries, so a slow server
                        // fails once after 20 seconds instead of the registration being sent
                        // again.
                        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 2000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        // A new request queue is built on every click.
                        // The queue is stopped once its request is done, so that its threads end.
                        RequestQueue queue = Volley.newRequestQueue(getContext());
                        queue.addRequestFinishedListener(request -> queue.stop());
                        queue.add(jsonRequest);
                    }
                }
            }

        });

        return view;

    }

    /**
     * Opens a chooser for images. Request code 1 is the one onActivityResult checks.
     */
    private void showFileChooser() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.putExtra("scale", true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick that returns a URI is handled. Cancels and other request codes
        // are ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            filePath = data.getData();
            try {
                // The image is scaled to fit 400x400 before display. It is then read back from the
                // ImageView's drawable for encoding, so the encoded bitmap is the one shown.
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), filePath);
                bitmap = scaleBitmap(bitmap, 400, 400);

                edit_avatar.setImageBitmap(bitmap);
                File file = new File(filePath.getPath());



                bitmap = ((BitmapDrawable) edit_avatar.getDrawable()).getBitmap();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The JPEG is saved at quality 100. Base64.DEFAULT wraps its output with newlines,
                // which the regex strips to leave one unbroken line.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                byte[] imageByte = baos.toByteArray();
                ConvertImage = Base64.encodeToString(imageByte, Base64.DEFAULT);
                ConvertImage = ConvertImage.replaceAll("(?:\\r\\n|\\n\\r|\\n|\\r)","");

                theB64string = ConvertImage;

                // The rotate control appears only after a pick. Each pick sets a new click
                // listener in place of the previous one.
                rotate.setVisibility(View.VISIBLE);
                rotate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The view's rotation and the bitmap are both turned by 90 degrees, so the
                        // preview and the encoded image stay in step. The view's rotation keeps
                        // growing by 90 with no wrap.
                        edit_avatar.setRotation(edit_avatar.getRotation() + 90);
                        bitmap = RotateBitmap(bitmap);

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        byte[] imageBytes = baos.toByteArray();
                        ConvertImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                        ConvertImage = ConvertImage.replaceAll("(?:\\r\\n|\\n\\r|\\n|\\r)","");

                        theB64string = ConvertImage;

                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a new bitmap turned 90 degrees clockwise with filtering. Width and height swap, so
     * 400x300 becomes 300x400.
     */
    public static Bitmap RotateBitmap(Bitmap source) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Fits the longer side to its maximum and scales the other side by the same ratio, truncating
     * it with the int cast. With max 400, 800x600 gives ratio 2.0 and 400x300, and 600x1200 gives
     * ratio 3.0 and 200x400. A square becomes maxWidth x maxHeight, and smaller images are
     * enlarged, so 200x100 becomes 400x200.
     */
    private Bitmap scaleBitmap(Bitmap bm, int maxWidth, int maxHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        if (width > height) {
            // landscape
            float ratio = (float) width / maxWidth;
            width = maxWidth;
            height = (int)(height / ratio);
        } else if (height > width) {
            // portrait
            float ratio = (float) height / maxHeight;
            height = maxHeight;
            width = (int)(width / ratio);
        } else {
            // square
            height = maxHeight;
            width = maxWidth;
        }

        bm = Bitmap.createScaledBitmap(bm, width, height, true);
        return bm;
    }
    /**
     * True for an empty or whitespace-only field.
     */
    private boolean isEditTextEmpty(EditText et) {
        return et.getText().toString().trim().length() <= 0;
    }

    /**
     * Uses Android's built-in email pattern. Null or empty input fails before the matcher runs.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * A password needs at least one digit, one lowercase and one uppercase letter, no whitespace
     * anywhere, and 4 or more characters. "Abc1" passes, "abc1" fails for lacking an uppercase
     * letter, and "Ab 1x" fails for its space.
     */
    public boolean isValidPassword(final String password) {
        Pattern pattern;
        Matcher matcher;
        final String PASSWORD_PATTERN = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{4,}$";
        pattern = Pattern.compile(PASSWORD_PATTERN);
        matcher = pattern.matcher(password);

        return matcher.matches();
    }

    /**
     * Shows a titled alert with the app icon and closes it after 4500 ms through a Handler.
     */
    public void showAlert(View view, String code, String message) {

        final AlertDialog alert = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
        alert.setTitle(code);
        alert.setMessage(message);
        alert.setIcon(R.drawable.odobox_logo);
        alert.show();

        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                alert.dismiss();
            }
        };

        handler.postDelayed(runnable, 4500);
    }


    /**
     * Sets the register button from the checkbox, each state with corner radius 60. Unticked
     * disables it with the disabled gradient; ticked enables it with the enabled gradient.
     */
    public void itemClicked(View view) {

    if(!terms_checkbox.isChecked()) {
        int[] DisabledColors = new int[] {
                Color.parseColor("#d9d9d9"),
                Color.parseColor("#c8c8c8")
        };

        GradientDrawable gd_disabled = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, DisabledColors);
        gd_disabled.setCornerRadius(60);

        registerButton.setEnabled(false);
        registerButton.setBackground(gd_disabled);
    }
    else {
        int[] OkColors = new int[] {
                Color.parseColor("#0098d2"),
                Color.parseColor("#00adef")
        };
        GradientDrawable gd_enabled = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, OkColors);

        gd_enabled.setCornerRadius(60);

        registerButton.setEnabled(true);
        registerButton.setBackground(gd_enabled);

    }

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
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * True only when an active network exists and is connected. No active network gives false.
     */
    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
