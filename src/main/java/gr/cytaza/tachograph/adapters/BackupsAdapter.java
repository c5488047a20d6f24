/*
 * Shows a user's backups as rows with size and creation time, and downloads a backup's file from
 * the server when the download button is tapped. downloadBackupFile2 builds the URL from the
 * securely stored API base, sends a POST with Basic authentication and writes the returned bytes
 * into the public Downloads folder. The file name comes from the response's "filename" header. A
 * progress dialog stays up while the request runs, and a toast reports the result. setData swaps
 * in a copy of new items and redraws the list.
 */
package gr.cytaza.tachograph.adapters;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import gr.cytaza.tachograph.ApiHelper;
import gr.cytaza.tachograph.DownloadBackupFileRequest;
import gr.cytaza.tachograph.Helpers;
import gr.cytaza.tachograph.R;
import gr.cytaza.tachograph.activities.BackupsActivity;
import gr.cytaza.tachograph.models.Backup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BackupsAdapter extends BaseAdapter {

    /**
     * Holds the constructor's list by reference; after setData it holds the adapter's own copy.
     */
    private List<Backup> backups = new ArrayList<>();
    private int open = 0;
    /**
     * Supplies the context at construction and, through getActivity(), the owner of the popup
     * dialog.
     */
    private BackupsActivity activity;
    /**
     * Taken from the activity once, at construction; used for preferences, resources, dialogs,
     * toasts and the request queue.
     */
    private Context context;
    private LayoutInflater layoutInflater;

    // ctor
    public BackupsAdapter(List<Backup> _backups, BackupsActivity _activity, LayoutInflater _layoutInflater) {
        backups = _backups;
        activity = _activity;
        context = _activity.getContext();
        layoutInflater = _layoutInflater;
    }

    /**
     * Copies the items into a new list, so later edits to the caller's list do not reach the rows
     * until setData is called again; notifyDataSetChanged then makes the list view ask for rows
     * again.
     */
    public void setData(List<Backup> items){
        backups = new ArrayList<>();
        backups.addAll(items);
        notifyDataSetChanged();
    }


    @Override
    public int getCount(){
        return backups.size();
    }

    @Override
    public Object getItem(int position){
        return backups.get(position);
    }

    /**
     * Opens a title-less, cancelable dialog that reuses the row layout for a single backup; its
     * download button starts the same download that a row's button does. The width comes from the
     * DEVICE_WIDTH preference, stored as text, parsed as a float and truncated (for example
     * "1080.0" becomes 1080), and the height wraps the content.
     */
    private void showBackupPopup(LayoutInflater inflater, final Backup backup){
        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        Dialog dialogBuilder = new Dialog(activity.getActivity());

        // Stored text that is not a number throws NumberFormatException; a missing key falls back
        // to "0", which gives width 0.
        int deviceWidth = (int) Float.parseFloat(SP.getString("DEVICE_WIDTH", "0"));
        float deviceHeight = Float.parseFloat(SP.getString("DEVICE_HEIGHT", "0"));

        dialogBuilder.requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Starts from the window's current attributes so that only width and height differ; they
        // are applied just before show.
        lp.copyFrom(dialogBuilder.getWindow().getAttributes());
        lp.width = deviceWidth - deviceWidth * 0;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogBuilder.setCancelable(true);
        dialogBuilder.setCanceledOnTouchOutside(true);
        // The content has to be set before the findViewById calls below, because until then the
        // dialog has no views to find.
        dialogBuilder.setContentView(R.layout.backup_adapter_item);

        final TextView backup_size = dialogBuilder.findViewById(R.id.backup_size);
        final TextView backup_created_at = dialogBuilder.findViewById(R.id.backup_created_at);

        backup_size.setText(Helpers.bytesConverter(backup.getSize(), "KB"));
        // Unlike a row, the popup converts the creation time from UTC to local time and formats it
        // with Helpers.
        backup_created_at.setText(Helpers.greekDateFormat(Helpers.convertUTCToLocal(backup.getCreated_at(), "yyyy-MM-dd HH:mm:ss")));

        dialogBuilder.findViewById(R.id.download_backup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user id is read from preferences at tap time; the download URL itself uses
                // the backup's own user id.
                downloadBackupFile2(SP.getString("UserID", ""), backup);
            }
        });

        dialogBuilder.getWindow().setAttributes(lp);
        dialogBuilder.show();

    }



    @Override
    public long getItemId(int pos){
        return pos;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent){
        // A row is inflated fresh on each call; the recycled view is ignored.
        final View backupAdapterView = LayoutInflater.from(parent.getContext()).inflate(R.layout.backup_adapter_item, parent, false);
        final Backup item = backups.get(position);

        final TextView backup_size = backupAdapterView.findViewById(R.id.backup_size);
        final TextView backup_created_at = backupAdapterView.findViewById(R.id.backup_created_at);

        backup_size.setText(Helpers.bytesConverter(item.getSize(), "KB"));
        // The row shows the raw created_at text with no time zone conversion.
        backup_created_at.setText(item.getCreated_at());

        final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
                
        backupAdapterView.findViewById(R.id.download_backup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadBackupFile2(SP.getString("UserID", ""), item);
            }
        });

        return backupAdapterView;
    }


    /**
     * Downloads one backup's file. With base B, backup user 7 and backup id 12, the URL is
     * B/api/backups/download/7/12.
     */
    private void downloadBackupFile2(String user_id, final Backup backup) {
        // The dialog is shown before the request is queued; each listener dismisses it, so it
        // stays up until Volley reports success or failure.
        final ProgressDialog progress = new ProgressDialog(context, R.style.MyProgressDialog);
        progress.setTitle(context.getResources().getString(R.string.code_loading));
        progress.setMessage(context.getResources().getString(R.string.code_please_wait));
        progress.show();

        String full_url = SecurePreferences.getStringValue(context, "api_url", "");
        full_url += "/api/backups/download/" + backup.getUser_id() + "/" + backup.getId();

        HashMap<String,String> headersMap = new HashMap<>();
        // set basic authentication
        String authStr = ApiHelper.getAPI_username() + ":" +ApiHelper.getAPI_password();
        // NO_WRAP keeps the Base64 output on one line, because a line break inside a header value
        // would split the header.
        String auth = "Basic " + android.util.Base64.encodeToString(authStr.getBytes(), Base64.NO_WRAP);
        headersMap.put("Authorization", auth);

        // Constructor argument order is method, URL, error listener, success listener (which
        // receives the raw NetworkResponse), then the headers.
        DownloadBackupFileRequest downloadBackupFileRequest = new DownloadBackupFileRequest(Request.Method.POST, full_url,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        progress.dismiss();
                        Toast.makeText(context, R.string.file_download_error, Toast.LENGTH_LONG).show();
                    }
                },
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {

                        progress.dismiss();
                        File file;
                        FileOutputStream outputStream;
                        String filename = response.headers.get("filename");
                        // Spaces and colons become underscores; for example "a b:c.zip" becomes
                        // "a_b_c.zip".
                        filename = filename.replaceAll(" ", "_");
                        filename = filename.replaceAll(":", "_");
                        // getName keeps only the part after the last path separator, so a header
                        // of "x/y.bin" writes "y.bin" directly inside Downloads.
                        filename = new File(filename).getName();
                        String path = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + filename;
                        file = new File(path);
                        // If a file with the same name already exists it is left untouched and
                        // nothing is written.
                        if(!file.exists()) {
                            try {
                                // The boolean result of createNewFile is not checked;
                                // FileOutputStream opens the file either way.
                                file.createNewFile();
                                outputStream = new FileOutputStream(file);
                                outputStream.write(response.data);
                                outputStream.close();
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                // A part-written file is removed, so a later try writes it anew.
                                file.delete();
                                Toast.makeText(context, R.string.file_download_error, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // This toast is shown also when the file already existed.
                        Toast.makeText(context, R.string.download_completed, Toast.LENGTH_LONG).show();

                    }
                }, headersMap);
        // Each download builds its own request queue on the application context.
        // The queue is stopped once its request is done, so that its threads end.
        RequestQueue requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        requestQueue.add(downloadBackupFileRequest);

    }

    /**
     * Builds the same download URL but sends a GET through JsonObjectRequest with an empty JSON
     * body, a JSON content type and Basic authentication added in getHeaders.
     */
    private void downloadBackupFile(String user_id, final Backup backup) {
        final ProgressDialog progress = new ProgressDialog(context, R.style.MyProgressDialog);
        progress.setTitle(context.getResources().getString(R.string.code_loading));
        progress.setMessage(context.getResources().getString(R.string.code_please_wait));
        progress.show();

        String full_url = SecurePreferences.getStringValue(context, "api_url", "");
        full_url += "/api/backups/download/" + backup.getUser_id() + "/" + backup.getId();
        
        JSONObject jsonBody = new JSONObject();

        JsonObjectRequest downloadRequest = new JsonObjectRequest(Request.Method.GET, full_url, jsonBody, new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response){

            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error){
                progress.dismiss();
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // set basic authentication
                String authStr = ApiHelper.getAPI_username() + ":" +ApiHelper.getAPI_password();
                String auth = "Basic " + android.util.Base64.encodeToString(authStr.getBytes(), Base64.NO_WRAP);
                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);
                return params;
            }
        };

        // Sets a 20-second timeout with zero retries and the default backoff multiplier.
        downloadRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // This queue is built on the given context directly, whereas downloadBackupFile2 uses the
        // application context.
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        requestQueue.add(downloadRequest);

    }
}
