/*
 * Starts a tachograph download over a USB serial cable when the object is built and handles the
 * downloader's callbacks. Status callbacks log each state and store a short progress word that
 * callers read through getReadingProgressStatus. The data callback writes the received bytes to a
 * local .ddd file and, only if that write succeeds, POSTs the same bytes as a raw octet stream to
 * the configured API with Basic authentication and user headers. The callbacks share state through
 * fields: returnMessage and readingProgressStatus hold whichever callback ran last, and dataSize
 * is set before the upload so the request headers can read it.
 */
package gr.cytaza.tachograph.activities.tacho_read.usb_cable_reader;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import gr.cytaza.tachograph.ApiHelper;
import gr.cytaza.tachograph.Helpers;
import gr.cytaza.tachograph.R;
import gr.cytaza.tachograph.activities.tacho_read.cardreader.DownloadDriverCardUSB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Each instance runs one download, because the constructor starts it and no other method here
 * starts another.
 */
public class RunUsbCableReader {


    /**
     * The log tag is taken from the card-reader class, so this reader's Log.d lines appear under
     * that class's simple name.
     */
    private static String TAG = DownloadDriverCardUSB.class.getSimpleName();
        public DownloadTachoCableUSBCP210x downloadTachoCableUSBCP210x = null;
   private ScheduledThreadPoolExecutor executor;
    /**
     * Last progress word set by a status callback or by the upload error handler; null until the
     * first of these runs.
     */
    private String readingProgressStatus;
    public Context context;
    public View view;
    MutableLiveData<String> listen = new MutableLiveData<>();
    /**
     * Read once in the constructor and sent as the User-ID header of the upload.
     */
    private String userID;
    private FragmentManager fragmentManager;
    /**
     * Overwritten by every status callback, by the data callback and by the upload error handler,
     * so it holds the outcome of whichever ran last.
     */
    private String returnMessage;
    /**
     * Byte count of the last non-null buffer, read later by getHeaders for the Data-Size header.
     */
    private int dataSize;

    public RunUsbCableReader(Context context, View view, FragmentManager fragmentManager) {
        this.context = context;
        this.view = view;
        this.fragmentManager = fragmentManager;
        // Falls back to "0" when no user id has been stored.
        userID = PreferenceManager.getDefaultSharedPreferences(context).getString("UserID", "0").toString();

            downloadTachoCableUSBCP210x = new DownloadTachoCableUSBCP210x(context);
            // The listener is registered before the download is started at the end of the
            // constructor, so the callbacks are in place when the downloader begins reporting.
            downloadTachoCableUSBCP210x.setCustomObjectListener(new DownloadTachoCableUSBCP210x.MyCustomObjectListener() {
                @Override
                public void onStatusChange(DownloadTachoCableUSBCP210x.Status downloadStatus, String downloadMessage) {
                    // The full text, which includes the downloader's own message, goes only to the
                    // debug log; returnMessage keeps just the enum name.
                    String message = "Status:" + downloadStatus.toString() + " -Msg: " + downloadMessage;
                returnMessage = downloadStatus.toString();
                    Log.d(TAG, message);

                    // Only INITIALISE, DOWNLOADING and DOWNLOADED change the progress word; the
                    // error states only print, so the previous progress value stays in place.
                    if(downloadStatus == DownloadTachoCableUSBCP210x.Status.INITIALISE){
                        System.out.println("cable :Initialize");

                        Helpers.writeLogToFile("initializing", context);
                        setReadingProgressStatus("initializing");
                    }
                    if(downloadStatus == DownloadTachoCableUSBCP210x.Status.DOWNLOADING){
                        Helpers.writeLogToFile("downloading", context);
                        setReadingProgressStatus("downloading");

                        System.out.println("cable :Downloading");
                    }
                    if(downloadStatus == DownloadTachoCableUSBCP210x.Status.DOWNLOADED){
                        Helpers.writeLogToFile("downloaded", context);
                        setReadingProgressStatus("downloaded");

                        System.out.println("cable :Downloaded");
                    }
                    if(downloadStatus == DownloadTachoCableUSBCP210x.Status.DEVICENOTFOUND){

                        System.out.println("cable :Device not found");
                    }
                    if(downloadStatus == DownloadTachoCableUSBCP210x.Status.PERMISSIONERROR){

                        System.out.println("cable :Permission Error");
                    }
                    if(downloadStatus == DownloadTachoCableUSBCP210x.Status.NOCARD){

                        System.out.println("cable :No card");
                    }
                    if(downloadStatus == DownloadTachoCableUSBCP210x.Status.WARNING){

                        System.out.println("cable :Warning");
                    }

                }

                // Receives the downloaded bytes, or null when receiving failed; with a buffer, the
                // bytes are saved to a file first and are uploaded only if that write does not
                // throw.
                @Override
                public void onDataLoaded(final ArrayList<Byte> buffer) {
                    Helpers.writeLogToFile("DATA LOADED", context);
                    if (buffer != null) {
                        dataSize = buffer.size();
                        Log.d(TAG, "Bytes received:" + buffer.size());
                        Helpers.writeLogToFile("Bytes received:" + buffer.size(), context);
                        // The resource text has the byte count appended, so a 2048-byte buffer
                        // gives the downloaded text followed by 2048.
                        returnMessage = context.getResources().getString(R.string.tacho_status_downloaded) + buffer.size();

                        // Uses a fixed name in the app's external files directory, and the stream
                        // is opened without append, so each save replaces the previous file.
                        File ddd = new File(context.getExternalFilesDir(null), "DemoFile.ddd");

                        try(FileOutputStream stream = new FileOutputStream(ddd)){


                            // The boxed bytes are turned into a primitive array by the card-reader
                            // helper before they are written.
                            stream.write(DownloadDriverCardUSB.toByteArray(buffer));

                                        } catch (Exception e) {
                            // Skip the upload when the local copy could not be written
                            return;
                        }
                    } else {
                        // With a null buffer nothing is saved or uploaded; only the warning text
                        // is stored.
                        Log.d(TAG, "ERROR: receiving data");
                        Helpers.writeLogToFile("ERROR RECEIVING DATA", context);
                        returnMessage = context.getResources().getString(R.string.tacho_status_warning);
                    }


                    //Send Data to server
                    if ( buffer != null ) {

                        //////////////////////////////////////////////////////////////////////
                        //SEND DATA TO SERVER
                        //////////////////////////////////////////////////////////////////////

                        final String APICall = SecurePreferences.getStringValue(context, "api_url", "") + "/api/user/backups/post_binary";

                        // A StringRequest delivers the server reply as text; getBody and
                        // getHeaders below are overridden so that raw bytes are sent instead of
                        // form parameters.
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, APICall,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        //Success
                                        Helpers.writeLogToFile("SERVER RESPONSE RECEIVED", context);

                                        try {
                                            // The server reply replaces any earlier
                                            // OutputJSON.json; a write error is only printed, and
                                            // the progress word is left as it was.
                                            FileWriter fileWriter = new FileWriter(new File(context.getExternalFilesDir(null), "OutputJSON.json"));
                                            fileWriter.write(response);
                                            fileWriter.close();
                                        } catch (IOException ioException) {
                                            ioException.printStackTrace();
                                        }

                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On failure the progress word becomes "upload failed", replacing
                                // whatever value the status callbacks had set.
                                Helpers.writeLogToFile("SERVER ERROR: " + error, context);
                                setReadingProgressStatus("upload failed");
                                returnMessage = context.getResources().getString(R.string.tacho_status_json_receive_error);
                            }
                        }) {

                            @Override
                            public byte[] getBody() throws AuthFailureError {
                                // The body is rebuilt from the captured list each time Volley asks
                                // for it, and its length equals buffer.size(); for example, three
                                // boxed bytes give a three-byte array.
                                byte[] body = new byte[buffer.size()];
                                int i = 0;
                                for(Byte b: buffer)
                                    body[i++] = b; // Auto-unboxing
                                return body;
                            }


                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                Map<String, String> params = new HashMap<String, String>();

                                // Credentials from ApiHelper are joined as user:password and
                                // Base64-encoded without line breaks, which gives the single-line
                                // value that HTTP Basic authentication expects.
                                String creds = String.format("%s:%s",ApiHelper.getAPI_username(),ApiHelper.getAPI_password());
                                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

                                params.put("Authorization", auth);
                                params.put("Content-Type", "application/octet-stream");
                                params.put("User-ID", userID);
                                // dataSize was set from this same buffer before the request was
                                // built, so it matches the body length.
                                params.put("Data-Size", String.valueOf(dataSize));

                                return params;
                            }
                        };
                        // A new request queue is created for every upload.
                        // The queue is stopped once its request is done, so that its threads end.
                        RequestQueue requestQueue = Volley.newRequestQueue(context);
                        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

                        requestQueue.add(stringRequest);
                    }


                }
            });
            // The download begins here, so building the object is enough to start reading; results
            // arrive only through the listener above.
            downloadTachoCableUSBCP210x.StartDownloadDriverCard();
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns initializing, downloading, downloaded or upload failed when set by this class, or
     * null before any of these.
     */
    public String getReadingProgressStatus() {
        return readingProgressStatus;
    }

    public void setReadingProgressStatus(String readingProgressStatus) {
        this.readingProgressStatus = readingProgressStatus;
    }

    /**
     * Maps a downloader message to a status code by prefix, testing the prefixes in order; any
     * other text gives UNKNOWN. For example, a message starting "No data response..." yields
     * NO_DATA.
     */
    private String getStatusByMessage(String message){
        String ret = "UNKNOWN";
        if (message.startsWith("Downloading driver card data...")){
            ret =  "DOWNLOADING";
        }else if(message.startsWith("Invalid response...")){
            ret = "INVALID_RESPONSE";
        }else if(message.startsWith("No data response...")){
            ret = "NO_DATA";
        }else if(message.startsWith("Initialising...")){
            ret = "INITIALIZATION";
        }else if(message.startsWith("Permission denied for device")){
            ret = "PERMISSION_DENIED";
        }

        return ret;
    }



}
