/*
 * Turns each Vehicles entry into a vehicles_adapter_item row showing make, model, an optional
 * version, plug, range and an image loaded by Picasso. Each row has a delete icon that asks for
 * confirmation. After confirmation, deleteVehicle sends a GET with Basic auth to that vehicle's
 * delete endpoint. A non-zero count in the reply replaces the content fragment with a new
 * VehiclesActivity2, which reloads the list from the server. A zero count, an unreadable reply or
 * a network error shows an alert instead. The owning fragment is held only so its FragmentManager
 * can be reached.
 */
package gr.cytaza.tachograph;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.squareup.picasso.Picasso;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VehiclesAdapter extends BaseAdapter {
    /**
     * After construction this points to the list passed in, not a copy, so changes the fragment
     * makes to that list reach the adapter.
     */
    private List<Vehicles> vehicles = new ArrayList<>();
    /**
     * Used only by deleteVehicle, to swap in a fresh VehiclesActivity2 after a successful delete.
     */
    private VehiclesActivity2 activity;

    public VehiclesAdapter(List<Vehicles> data, VehiclesActivity2 fragment) {
        this.vehicles = data;
        this.activity = fragment;
    }

    @Override
    public int getCount() {
        return vehicles.size();
    }

    @Override
    public Object getItem(int position) {
        return vehicles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, so ids carry no meaning beyond list order.
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on every call and the recycled view argument is not used. The
        // parent is passed so layout params apply, with attach false because the ListView adds the
        // row itself.
        View result = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.vehicles_adapter_item, viewGroup, false);
        // Gives ApiHelper this row's context before any delete request reads the API credentials
        // from ApiHelper.
        ApiHelper.setupContext(result.getContext());
        final Vehicles item = vehicles.get(i);

        //Set text
        ((TextView) result.findViewById(R.id.vehicle_make)).setText(item.getVehicleMake());
        ((TextView) result.findViewById(R.id.vehicle_model)).setText(item.getVehicleModel());
        ((TextView) result.findViewById(R.id.vehicle_model_version)).setText(item.getVehicleModelVersion());

        // The version line is hidden when the value is the text "null" or empty, which is what the
        // server JSON yields through getString for missing versions.
        if (item.getVehicleModelVersion().equals(null) || item.getVehicleModelVersion().equals("null") || item.getVehicleModelVersion().equals("") || TextUtils.isEmpty(item.getVehicleModelVersion())) {
            result.findViewById(R.id.vehicle_model_version).setVisibility(View.GONE);
        }

        ((TextView) result.findViewById(R.id.vehicle_type)).setText(item.getVehiclePlug());
        ((TextView) result.findViewById(R.id.vehicle_range)).setText(item.getVehicleRange());

        LinearLayout vehicle_type_area = result.findViewById(R.id.vehicle_type_area);
        LinearLayout vehicle_range_area = result.findViewById(R.id.vehicle_range_area);

        // The plug and range areas hide their labels as well as the values when the value is null
        // or the text "null".
        if (item.getVehiclePlug() == null || item.getVehiclePlug().equals("null")) {
            vehicle_type_area.setVisibility(View.GONE);
        }

        if (item.getVehicleRange() == null || item.getVehicleRange().equals("null")) {
            vehicle_range_area.setVisibility(View.GONE);
        }

        //Set image
        ImageView vehicle_image = result.findViewById(R.id.vehicle_image);
        // "-" marks a vehicle with no image, and the ImageView is then left unchanged.
        if (!item.getVehicleImage().equals("-")) {
            String vehicle_img_url = item.getVehicleImage();
            // Double quotes are stripped, so a URL stored as "\"...\"" is passed to Picasso
            // without the surrounding quote marks.
            vehicle_img_url = vehicle_img_url.replace("\"", "");
            Picasso.get().load(vehicle_img_url).into(vehicle_image);
        }

        // Deletion only runs from the dialog's OK button. Cancel just dismisses the dialog, and
        // the dialog cannot be closed any other way.
        ImageView delete_icon = result.findViewById(R.id.vehicle_delete);
        delete_icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Create alert
                AlertDialog.Builder builder = new AlertDialog.Builder(result.getContext(), R.style.MyDialog);
                builder.setPositiveButton(result.getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The row view is passed on so deleteVehicle can reach a Context and
                        // resources for its dialogs after this listener returns.
                        deleteVehicle(item.getVehicleID(), result);
                    }
                });
                builder.setNegativeButton(result.getResources().getString(R.string.code_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.setTitle(result.getResources().getString(R.string.delete_vehicle));
                alertDialog.setMessage(result.getResources().getString(R.string.delete_vehicle_text));
                alertDialog.setIcon(R.drawable.logo);
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        });

        return (result);
    }

    /**
     * Sends the delete request for vehicle_id and reports the outcome in the UI. The row view
     * supplies the Context for dialogs, preferences and the request queue.
     */
    public void deleteVehicle(String vehicle_id, final View result) {

        PreferenceManager.getDefaultSharedPreferences(result.getContext());

        final ProgressDialog progress = new ProgressDialog(result.getContext(), R.style.MyProgressDialog);
        progress.setTitle(result.getResources().getString(R.string.code_loading));
        progress.setMessage(result.getResources().getString(R.string.code_please_wait));
        progress.show();

        // The id is placed directly in the path, for example vehicle id 42 gives
        // {api_url}/api/my-vehicles/42/delete.
        String URL = SecurePreferences.getStringValue(result.getContext(), "api_url", "") + "/api/my-vehicles/" + vehicle_id + "/delete";

        // A GET with a null body, so everything the server needs is in the URL and headers.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        progress.dismiss();
                        try {

                            // Any count other than the text "0" counts as success. A missing count
                            // throws into the catch below and shows the generic retry alert.
                            if (!response.getString("count").toString().equals("0")) {

                                //Update list
                                FragmentManager fm = activity.getFragmentManager();
                                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                                fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                // Rather than removing the row locally, the list screen is
                                // replaced by a new instance, which fetches the vehicles from the
                                // server again.
                                fragmentTransaction.replace(R.id.content_fragment, new VehiclesActivity2()).addToBackStack(null);
                                fragmentTransaction.commit();


                            } else {
                                //Show error
                                AlertDialog.Builder builder = new AlertDialog.Builder(result.getContext(), R.style.MyDialog);
                                builder.setPositiveButton(result.getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                                AlertDialog alertDialog = builder.create();
                                alertDialog.setTitle(result.getResources().getString(R.string.delete_vehicle_failed));
                                // The server's own error text is shown. If the reply has no error
                                // field, getString throws and the generic alert in the catch is
                                // shown instead.
                                alertDialog.setMessage(response.getString("error"));
                                alertDialog.setIcon(R.drawable.logo);
                                alertDialog.setCancelable(false);
                                alertDialog.show();

                            }

                        } catch (Exception e) {
                            //Create alert
                            AlertDialog.Builder builder = new AlertDialog.Builder(result.getContext(), R.style.MyDialog);
                            builder.setPositiveButton(result.getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            // Reached when the reply lacks count or error, so the user gets a
                            // please-try-again message rather than server text.
                            AlertDialog alertDialog = builder.create();
                            alertDialog.setTitle(result.getResources().getString(R.string.delete_vehicle_failed));
                            alertDialog.setMessage(result.getResources().getString(R.string.code_please_try_again));
                            alertDialog.setIcon(R.drawable.logo);
                            alertDialog.setCancelable(false);
                            alertDialog.show();

                            e.printStackTrace();
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley errors, including timeouts and HTTP error codes, end up here and get the
                // network-error message.
                progress.dismiss();

                //Create alert
                AlertDialog.Builder builder = new AlertDialog.Builder(result.getContext(), R.style.MyDialog);
                builder.setPositiveButton(result.getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.setTitle(result.getResources().getString(R.string.delete_vehicle_failed));
                alertDialog.setMessage(result.getResources().getString(R.string.code_error_network));
                alertDialog.setIcon(R.drawable.logo);
                alertDialog.setCancelable(false);
                alertDialog.show();

                error.printStackTrace();
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                // Credentials are read from ApiHelper on each request, which is why getView sets
                // up ApiHelper before the delete icon can be used.
                String myAuth = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();

                String base64 = (Base64.encodeToString(myAuth.getBytes(), Base64.NO_WRAP));
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "Basic " + base64);
                return headers;
            }
        };
        // One attempt with a 20000 ms timeout. A timeout reaches onErrorResponse with no retry.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // A new request queue is created for each delete.
        // The queue is stopped once its request is done, so that its threads end.
        RequestQueue requestQueue = Volley.newRequestQueue(result.getContext());
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        requestQueue.add(jsonRequest);
    }

}
