/*
 * Shows a form for editing the signed-in driver's profile, prefilled from default shared
 * preferences, and posts the changes as JSON to the driver edit endpoint under the API base URL
 * kept in SecurePreferences. A picture picked through the system chooser comes back in
 * onActivityResult, where it is scaled, shown and Base64-encoded into theB64string, and the rotate
 * control re-encodes it on each turn. The submit listener reads theB64string when pressed, so only
 * an image already encoded by then is sent. A successful reply overwrites the stored driver
 * preferences and, when the mobile is verified, replaces the screen with UserActivity.
 */
package gr.cytaza.tachograph;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.hbb20.CountryCodePicker;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import gr.cytaza.tachograph.activities.UserActivity;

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

/**
 * A fragment, not an activity. Its fields carry state between three callbacks: the picker result,
 * the rotate listener and the submit listener.
 */
public class EditUserActivity extends MyFragment {
  
    /**
     * Content URI of the most recently picked image, set only in onActivityResult.
     */
    Uri filePath;
    ImageView edit_avatar;
    EditText imagename;
    /**
     * Current avatar bitmap after scaling. Each rotate click replaces it with a rotated copy, so
     * later clicks build on the previous turn.
     */
    private Bitmap bitmap;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ApiHelper.setupContext(getActivity());

        View view = inflater.inflate(R.layout.activity_edituser, container, false);

        SharedPreferences defaultValueSP = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Read once when the view is built, and the edit URL uses this value. "0" is the fallback
        // when no user id is stored.
        final String UserID = defaultValueSP.getString("UserID", "0");

        getDriver(view, defaultValueSP.getString("UserID", "0"));
        final EditText edit_firstname = view.findViewById(R.id.edit_firstname);
        final EditText edit_lastname = view.findViewById(R.id.edit_lastname);
        final CountryCodePicker edit_mobile_prefix = view.findViewById(R.id.edit_mobile_prefix);
        final EditText edit_mobile_main = view.findViewById(R.id.edit_mobile_main);
        final EditText edit_email = view.findViewById(R.id.edit_email);
        final EditText edit_password = view.findViewById(R.id.edit_password);
        final EditText edit_password_again = view.findViewById(R.id.edit_password_again);
        edit_avatar = view.findViewById(R.id.edit_avatar);
        imagename = view.findViewById(R.id.imagename);
        // Assigned here but made visible only after a picture is chosen in onActivityResult.
        rotate = view.findViewById(R.id.rotate);

        edit_firstname.setText(defaultValueSP.getString("UserFirstname", ""));
        edit_lastname.setText(defaultValueSP.getString("UserLastname",""));
        edit_mobile_main.setText(defaultValueSP.getString("UserMobileMain", ""));
        // "-" is the default for a missing value, so when no country was saved the picker falls
        // back to GR.
        String user_mobile_name_code = defaultValueSP.getString("UserMobileNameCode", "-");
        if(!user_mobile_name_code.equals("-")){
        	Log.wtf("UserMobileNameCode", user_mobile_name_code);
            edit_mobile_prefix.setCountryForNameCode(user_mobile_name_code);
        } else {
            edit_mobile_prefix.setCountryForNameCode("GR");
        }
        edit_email.setText(defaultValueSP.getString("UserEmail", ""));
        String user_avatar = defaultValueSP.getString("UserAvatar", "");
        // Any stored name containing avatar.png shows the bundled placeholder drawable instead of
        // a network image.
        if(user_avatar.contains("avatar.png")){
        	edit_avatar.setBackgroundResource(R.drawable.avatar_edit);
        } else {
            String baseStorageURL = SecurePreferences.getStringValue(getContext(), "api_url", "");
            // NO_CACHE on both the network and the memory policy makes each load skip cached
            // copies, so a replaced avatar stored under the same file name is fetched again.
            Picasso
                .get()
                .load(baseStorageURL + "/images/" + user_avatar)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(edit_avatar);
        }
        // Opens the chooser. The result arrives in onActivityResult under request code 1.
        edit_avatar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFileChooser();
            }
        });
        Button btn_edit_user = view.findViewById(R.id.btn_edit_user);

        btn_edit_user.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The pattern check runs on the trimmed text. A blank password passes and only the
                // other fields change, a valid one goes on to the match check, and a non-blank
                // invalid one falls through to the requirements dialog at the end.
                if (isValidPassword(edit_password.getText().toString().trim()) || isEditTextEmpty(edit_password)) {
                    // Example: password blank and confirmation "Ab12" gives a mismatch dialog. If
                    // both fields are blank after trimming, the request is sent even when their
                    // raw texts differ, for instance "" and " ".
                    if (!Objects.equals(edit_password.getText().toString(), edit_password_again.getText().toString())
                            && (!isEditTextEmpty(edit_password) || !isEditTextEmpty(edit_password_again))) {
                        /**Notification Dialog here */
                        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                        dialog.setTitle(getResources().getString(R.string.code_update_info_fail));
                        dialog.setMessage(getResources().getString(R.string.code_update_passwords_missmatch));
                        dialog.setIcon(R.drawable.odobox_logo);
                        dialog.show();
                        // The dialog dismisses itself after 1.6 seconds, and the form keeps its
                        // contents.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                dialog.dismiss();
                            }
                        }, 1600);
                    } else {
                        // Without an active connected network the click does nothing, not even a
                        // message.
                        if (isNetworkAvailable()) {

                            final ProgressDialog progress = new ProgressDialog(getContext(), R.style.MyProgressDialog);
                            progress.setTitle(getResources().getString(R.string.code_loading));
                            progress.setMessage(getResources().getString(R.string.code_please_wait));
                            progress.show();

                            String baseAPIURL = SecurePreferences.getStringValue(getContext(), "api_url", "");
                            // For a stored UserID of 42 this gives base URL +
                            // "/api/driver/42/edit".
                            String url = baseAPIURL+"/api/driver/" + UserID + "/edit";
                            JSONObject body = new JSONObject();

                            try {
                                body.put("first_name", edit_firstname.getText().toString());
                                body.put("last_name", edit_lastname.getText().toString());
                                // The text is sent as typed, untrimmed. A blank field goes out as
                                // an empty string.
                                body.put("password", edit_password.getText().toString());
                                body.put("mobile_main", edit_mobile_main.getText().toString());
                                body.put("mobile_prefix", edit_mobile_prefix.getSelectedCountryCodeWithPlus().toString());
                                body.put("mobile_name_code", edit_mobile_prefix.getSelectedCountryNameCode().toString());
                                body.put("email", edit_email.getText().toString());
                                // The avatar key is left out of the body until a picture has been
                                // picked and encoded.
                                if(theB64string != null) {
                                    body.put("avatar", theB64string.toString());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Request a JSON response from the provided URL.
                            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                                    (Request.Method.POST, url, body, new Response.Listener<JSONObject>() {

                                        @Override
                                        public void onResponse(JSONObject response) {
                                            // The progress dialog is closed before the attachment
                                            // check, so it goes away even when the fragment has
                                            // been detached.
                                            progress.dismiss();
                                            if (getContext() == null) return; // the screen was left before the reply
                                            Log.wtf("response", response.toString());

                                            /* Save things to preferences at local device */
                                         try {
                                             // An id of "0" in the first driver entry leaves
                                             // preferences and screen untouched. A missing drivers
                                             // array, an empty array or a missing key throws
                                             // JSONException and shows the failure dialog below.
                                             if (!response.getJSONArray("drivers").getJSONObject(0).getString("id").toString().equals("0")) {

                                                 // Every value comes from the same first driver
                                                 // entry. apply updates the in-memory preferences at
                                                 // once and writes to disk in the background.
                                                 SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                                 editor.putString("UserID", response.getJSONArray("drivers").getJSONObject(0).getString("id").toString());
                                                 editor.putString("UserFirstname", response.getJSONArray("drivers").getJSONObject(0).getString("first_name"));
                                                 editor.putString("UserLastname", response.getJSONArray("drivers").getJSONObject(0).getString("last_name"));
                                                 editor.putString("UserEmail", response.getJSONArray("drivers").getJSONObject(0).getString("email"));
                                                 editor.putString("UserMobile", response.getJSONArray("drivers").getJSONObject(0).getString("mobile"));

                                                /* Mobile Verification Params */
                                                 editor.putString("UserMobileMain", response.getJSONArray("drivers").getJSONObject(0).getString("mobile_main"));
                                                 editor.putString("UserMobilePrefix", response.getJSONArray("drivers").getJSONObject(0).getString("mobile_prefix"));
                                                 editor.putString("UserMobileNameCode", response.getJSONArray("drivers").getJSONObject(0).getString("mobile_name_code"));
                                                 editor.putString("UserMobileVerified", response.getJSONArray("drivers").getJSONObject(0).getString("mobile_verified").toString());


                                                /* Payment Verification Param */
                                                 editor.putString("UserPaymentVerified", "1");


                                                /* License Verification Params */
                                                 editor.putString("UserLicenceVerified", response.getJSONArray("drivers").getJSONObject(0).getString("licence_verified").toString());
                                                 editor.putString("UserAvatar", response.getJSONArray("drivers").getJSONObject(0).getString("avatar").toString());
                                                 editor.putString("UserLicenceImages", response.getJSONArray("drivers").getJSONObject(0).getString("licence_images").toString());




                                                /* Subscription Expiry Parameter */
                                                 editor.putString("UserType", response.getJSONArray("drivers").getJSONObject(0).getString("type").toString());
                                                 editor.putString("UserVIP", response.getJSONArray("drivers").getJSONObject(0).getString("vip").toString());
                                                 editor.putString("UserSubscriptionExpiry", response.getJSONArray("drivers").getJSONObject(0).getString("subscription_expiry").toString());
                                                 editor.putString("UserNotifications", response.getJSONArray("drivers").getJSONObject(0).getString("notifications").toString());
                                                 // The balance arrives as a string and is stored as a
                                                 // float, for example "12.50" becomes 12.5f.
                                                 editor.putFloat("UserBalance", Float.parseFloat(response.getJSONArray("drivers").getJSONObject(0).getString("balance")));
                                                 editor.apply();

                                                 // A mobile_verified value other than "0" moves on to
                                                 // the user screen.
                                                 if (!response.getJSONArray("drivers").getJSONObject(0).getString("mobile_verified").toString().equals("0")) {
                                                     hideMenuItems();
                                                     FragmentManager managerz = getFragmentManager();
                                                     FragmentTransaction transactionz = managerz.beginTransaction();
                                                     transactionz.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                     Fragment fragz = new UserActivity();
                                                     // Added to the back stack, so Back returns to this
                                                     // form.
                                                     transactionz.replace(R.id.content_fragment, fragz).addToBackStack(null);
                                                     transactionz.commit();
                                                 } else {
                                                     // With an unverified mobile the menu items are
                                                     // hidden and this screen stays in place.
                                                     hideMenuItems();
                                                     getFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                 }
                                             }
                                             } catch (JSONException e) {
                                             // Shown when the reply lacks the expected driver
                                             // fields, and closed after 1.6 seconds.
                                             final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                                             dialog.setTitle(getResources().getString(R.string.code_update_info_fail));
                                             dialog.setMessage(getResources().getString(R.string.code_info_required));
                                             dialog.setIcon(R.drawable.odobox_logo);
                                             dialog.show();
                                             new Handler().postDelayed(new Runnable() {
                                                    public void run() {
                                                        dialog.dismiss();
                                                    }
                                                }, 1600);
                                                e.printStackTrace();
                                            }
                                        }
                                    },
                                            new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            progress.dismiss();
                                            if (getContext() == null) return; // the screen was left before the reply
                                            // Any Volley failure, including a timeout or an HTTP
                                            // error status, lands here. The dialog stays for 3
                                            // seconds.
                                            final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                                            dialog.setTitle(getResources().getString(R.string.code_update_info_fail));
                                            dialog.setMessage(getResources().getString(R.string.code_error_network));
                                            dialog.setIcon(R.drawable.odobox_logo);
                                            dialog.show();
                                            new Handler().postDelayed(new Runnable() {
                                                public void run() {
                                                    dialog.dismiss();
                                                }
                                            }, 3000);
                                            error.printStackTrace();

                                        }
                                    }) {
                                @Override
                                public Map<String, String> getHeaders() throws AuthFailureError {

                                    Map<String, String> params = new HashMap<>();
                                    // Basic authentication: "username:password" from ApiHelper is
                                    // Base64-encoded. NO_WRAP keeps the header value on a single
                                    // line.
                                    String creds = String.format("%s:%s", ApiHelper.getAPI_username(), ApiHelper.getAPI_password());
                                    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                                    params.put("Content-Type", "application/json");
                                    params.put("Authorization", auth);
                                    return params;
                                }
                                };
                            // A 20-second timeout with zero retries, so a slow server yields one
                            // error callback rather than a repeated POST.
                            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                                    20000,
                                    0,
                                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                            // A new request queue is created on every submit.
                            // The queue is stopped once its request is done, so that its threads end.
                            RequestQueue queue = Volley.newRequestQueue(getContext());
                            queue.addRequestFinishedListener(request -> queue.stop());
                            queue.add(jsonObjectRequest);
                        }

                    }

                } else if(!isEditTextEmpty(edit_password)){
                    final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.MyDialog).create();
                    dialog.setTitle(getResources().getString(R.string.code_signup_failure));
                    dialog.setMessage(getResources().getString(R.string.code_password_requirements));
                    dialog.setIcon(R.drawable.odobox_logo);
                    dialog.show();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 2600);

                }
            }

        });
        return view;
    }

    /*Password Edited Checking Function*/
    private boolean isEditTextEmpty(EditText etText) {
        // Text made only of whitespace counts as empty.
        if (etText.getText().toString().trim().length() > 0)
            return false;

        return true;
    }
    private void showFileChooser() {

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.putExtra("scale", true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 1 is the value onActivityResult checks to recognise this pick.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }
    /**
     * Null until a picture is picked. ConvertImage is working space that ends up holding the same
     * text after each encode.
     */
    String theB64string = null;
    String ConvertImage = null;
    ImageView rotate;
        @Override
       public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
            {
            super.onActivityResult(requestCode, resultCode, data);

            // A cancelled pick, another request code or a result without a URI leaves the current
            // avatar and encoding unchanged.
            if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {

                filePath = data.getData();
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(
                            getActivity().getContentResolver(),
                            filePath
                    );
                    // Fits the picture into 400 by 400 before it is shown and encoded, which
                    // bounds the size of the Base64 body.
                    bitmap = scaleBitmap(bitmap, 400, 400);
                    edit_avatar.setImageBitmap(bitmap);
                    File sourceFile = new File(filePath.getPath());
                    // setImageBitmap wraps the bitmap in a BitmapDrawable, so this cast holds and
                    // yields the scaled bitmap just set.
                    bitmap = ((BitmapDrawable) edit_avatar.getDrawable()).getBitmap();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] imageBytes = baos.toByteArray();
                    // Base64.DEFAULT breaks its output into lines. The next line strips every line
                    // ending so the JSON value is one continuous string.
                    ConvertImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                    ConvertImage = ConvertImage.replaceAll("(?:\\r\\n|\\n\\r|\\n|\\r)", "");
                    theB64string = ConvertImage;

                    // The rotate control appears only once there is a bitmap to turn.
                    rotate.setVisibility(View.VISIBLE);

                    // Setting the listener again on each pick replaces the previous one. It works
                    // on the shared bitmap field.
                    rotate.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick (View v){
                            // The view rotation and the encoded bitmap both advance by 90 degrees
                            // per click, so what is shown matches what would be uploaded.
                            edit_avatar.setRotation(edit_avatar.getRotation() + 90);
                            bitmap = RotateBitmap(bitmap);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            byte[] imageBytes = baos.toByteArray();
                            ConvertImage = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                            ConvertImage = ConvertImage.replaceAll("(?:\\r\\n|\\n\\r|\\n|\\r)", "");
                            theB64string = ConvertImage;
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        /**
         * Returns a new bitmap turned 90 degrees clockwise, with filtering on. Width and height
         * swap, for example 400x266 becomes 266x400.
         */
        public static Bitmap RotateBitmap(Bitmap source)
        {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }

        /**
         * Scales the longer side to its bound and the other side in proportion. Examples: 1200x800
         * gives ratio 3.0 and 400x266, while 600x900 gives ratio 2.25 and 266x400. Smaller images
         * are scaled up as well: 200x100 gives ratio 0.5 and 400x200.
         */
        private Bitmap scaleBitmap(Bitmap bm, int maxWidth, int maxHeight) {
            int width = bm.getWidth();
            int height = bm.getHeight();

        if (width > height) {
            // landscape
            float ratio = (float) width / maxWidth;
            // The int cast truncates, so 800 / 3.0 = 266.67 becomes 266.
            height = (int) (height / ratio);
            width = maxWidth;
            } else if (height > width) {
            // portrait
            float ratio = (float) height / maxHeight;
            width = (int) (width / ratio);
            height = maxHeight;
            } else {
            // square
            height = maxHeight;
            width = maxWidth;
            }

            bm = Bitmap.createScaledBitmap(bm, width, height, true);
            return bm;
        }


    /**
     * Checks the whole string against the pattern below. An empty string fails because at least
     * four characters are required.
     */
    public boolean isValidPassword(final String password) {

        // The lookaheads require a digit, a lowercase and an uppercase ASCII letter and no
        // whitespace anywhere, with at least four characters. "Ab1x" passes, "abc1" fails for lack
        // of an uppercase letter, and "Ab1" is too short.
        String PASSWORD_PATTERN = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{4,}$";

        Pattern pattern = Pattern.compile(PASSWORD_PATTERN);
        Matcher matcher = pattern.matcher(password);

        return matcher.matches();
        }

    /**
     * These lifecycle overrides only call the superclass.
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
            ConnectivityManager connectivityManager = (ConnectivityManager) getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
}
