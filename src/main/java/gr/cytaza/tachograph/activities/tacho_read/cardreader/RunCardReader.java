/*
 * Starts a driver card download from a USB card reader as soon as it is built, shows the progress
 * in the given view, keeps a local copy of the bytes read and uploads them to the server. The
 * constructor wraps a listener that updates the views inside a second listener that reposts each
 * callback to the main thread, and only then starts the download. Status callbacks rewrite the
 * status texts and icon. A non-null data callback starts an icon animation, writes the bytes to a
 * file and posts them with authentication, user and size headers. The server reply is saved to a
 * file and stops the animation through the shared counter.
 */
package gr.cytaza.tachograph.activities.tacho_read.cardreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import gr.cytaza.tachograph.ApiHelper;
import gr.cytaza.tachograph.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds the state one download shares between its callbacks. The constructor does all the work, so
 * building an instance is what starts a read.
 */
public class RunCardReader {
    private static String TAG = DownloadDriverCardUSB.class.getSimpleName();
    private Context context;
    private View view;
    public DownloadDriverCardUSB downloadDriverCardUSB = null;
    private String userID;
    /**
     * Index of the next animation frame, 0 to 4, or -1 once the server has answered. It is read
     * and written by the frame task and by the upload response, both on the main thread.
     */
    private int readingProgressStatus = 0;
    /**
     * Byte count of the last data received. It is set before the upload request is queued and
     * later sent as the Data-Size header.
     */
    private int dataSize;
    /**
     * Text shown in the main status view. It first holds the raw status name, and the branches
     * below may replace it with a localised string.
     */
    private String returnMessage;
    private ScheduledThreadPoolExecutor executor;

    /**
     * The view must contain the status icon and the two status text views, because every callback
     * looks them up by id.
     */
    public RunCardReader(Context context, View view) {
        super();
        this.context = context;
        this.view = view;
        // Get UserID
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // When no UserID has been stored, the string "0" is used, and that value is later sent as
        // the User-ID header.
        this.userID = mSharedPreferences.getString("UserID", "0").toString();

        //  Read data from the USB card reader
        downloadDriverCardUSB = new DownloadDriverCardUSB(context);
        // This listener touches views directly, so it must only run on the main thread. The
        // wrapper below is what guarantees that.
        DownloadDriverCardUSB.MyCustomObjectListener onMain = new DownloadDriverCardUSB.MyCustomObjectListener() {
            @Override
            public void onStatusChange(DownloadDriverCardUSB.Status status, String message) {
                String out = "Status:" + status.toString() + " -Msg: " + message;
                returnMessage = status.toString();
                Log.d(TAG, out);


                if (status == DownloadDriverCardUSB.Status.INITIALISE || status == DownloadDriverCardUSB.Status.DOWNLOADING) {}
                if (status == DownloadDriverCardUSB.Status.WARNING) {}

                if (status == DownloadDriverCardUSB.Status.INITIALISE) {
                    Log.d("tr-initializing", "initializing");
                    // set texts on status & info_status
                    ((TextView) view.findViewById(R.id.read_tacho_result)).setText(R.string.tacho_status_downloading);
                    ((TextView) view.findViewById(R.id.read_tacho_result_info)).setText(R.string.tacho_status_device_not_found);
                }

                // The status name stored above is compared as well as the enum. Either match
                // replaces the raw name with the localised "device not found" text before it is
                // shown.
                if (status == DownloadDriverCardUSB.Status.DEVICENOTFOUND || returnMessage.equals("DEVICENOTFOUND")) {
                    returnMessage = context.getResources().getString(R.string.tacho_status_device_not_found);
                    ImageView imageView = view.findViewById(R.id.tachograph_status_icon);
                    imageView.setImageResource(R.drawable.usb);
                    ((TextView) view.findViewById(R.id.read_tacho_result_info)).setText(R.string.check_card_reader_connection);
                }
                // Show the current status message
                ((TextView) view.findViewById(R.id.read_tacho_result)).setText(returnMessage);
            }

            @Override
            public void onDataLoaded(final ArrayList<Byte> data) {
                ImageView imageView;
                // A null list is taken as a failed read. It gets the warning icon, and no file is
                // written and nothing is uploaded.
                if (data != null) {
                    // initial animation
                    executor = new ScheduledThreadPoolExecutor(1);
                    // Cycles the icon through progress_0 to progress_4, one frame every 500 ms
                    // starting immediately, so a full cycle takes 2.5 s. Each frame is drawn on the
                    // main thread, which alone also changes the counter.
                    Runnable frame = new Runnable() {
                        @Override
                        public void run() {
                            // Trace of the counter: at 4 it draws progress_4, then becomes 5 and
                            // is reset to 0. At -1, set by the upload response, each posted frame
                            // does nothing, so the database icon stays in place.
                            if (readingProgressStatus != -1){
                                ImageView imageView = view.findViewById(R.id.tachograph_status_icon);
                                if (readingProgressStatus == 0){
                                    imageView.setImageResource(R.drawable.progress_0);
                                }
                                if (readingProgressStatus == 1){
                                    imageView.setImageResource(R.drawable.progress_1);
                                }
                                if (readingProgressStatus == 2){
                                    imageView.setImageResource(R.drawable.progress_2);
                                }
                                if (readingProgressStatus == 3){
                                    imageView.setImageResource(R.drawable.progress_3);
                                }
                                if (readingProgressStatus == 4){
                                    imageView.setImageResource(R.drawable.progress_4);
                                }
                                readingProgressStatus++;
                                if (readingProgressStatus == 5){
                                    readingProgressStatus = 0;
                                }
                            }
                        }
                    };
                    // The executor thread cannot touch views, so each tick only posts the frame to
                    // the view's queue. The first tick runs at once, and later ticks follow every
                    // 500 ms.
                    executor.scheduleAtFixedRate(() -> view.post(frame),0,500,TimeUnit.MILLISECONDS);
                    if (readingProgressStatus == -1){
                        executor.shutdown();
                        Log.d("tr-initializing", "Initializing completed - shutdown executor");
                    }

                    // This is stored in the field because the request headers are built later, on
                    // Volley's own thread.
                    dataSize = data.size();
                    Log.d(TAG, "Bytes received:" + data.size());
                    returnMessage = context.getResources().getString(R.string.tacho_status_downloaded) + data.size();
                    ((TextView) view.findViewById(R.id.read_tacho_result_info)).setText(R.string.tacho_status_go_dashboard_to_view_data);
                    imageView = view.findViewById(R.id.tachograph_status_icon);
                    imageView.setImageResource(R.drawable.progress_2);

                    imageView.setImageResource(R.drawable.tick);
                    // Create a file object in application's external files directory
                    File file = new File(context.getExternalFilesDir(null), "DemoFile.ddd");
                    // Write content to the file
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        fos.write(DownloadDriverCardUSB.toByteArray(data));
                    } catch (Exception e) {
                        // A local copy that cannot be written does not stop the status text or
                        // the upload.
                    }
                }else{
                    Log.d(TAG, "ERROR: receiving data");
                    imageView = view.findViewById(R.id.tachograph_status_icon);
                    imageView.setImageResource(R.drawable.warning);
                    returnMessage = context.getResources().getString(R.string.tacho_status_warning);
                    ((TextView) view.findViewById(R.id.read_tacho_result_info)).setText(R.string.check_card_reader_connection);
                }
                ((TextView) view.findViewById(R.id.read_tacho_result)).setText(returnMessage);

                if (data != null) {
                    // get the endpoint for the binary data upload
                    String url = SecurePreferences.getStringValue(context,"api_url","") + "/api/user/backups/post_binary";

                    StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // Setting -1 freezes the animation, so the frames stop
                                    // overwriting the database icon set just below.
                                    readingProgressStatus = -1;
                                    ((TextView) view.findViewById(R.id.read_tacho_result)).setText(context.getResources().getString(R.string.tacho_status_data_saved));
                                    ((TextView) view.findViewById(R.id.read_tacho_result_info)).setText(context.getResources().getString(R.string.tacho_status_go_dashboard_to_view_data));
                                    ImageView imageView = view.findViewById(R.id.tachograph_status_icon);
                                    imageView.setImageResource(R.drawable.database);

                                    //Get the text file & paste data from server
                                    File myFile = new File(context.getExternalFilesDir(null), "OutputJSON.json");

                                    try {
                                        FileWriter writer = new FileWriter(myFile);
                                        writer.write(response);
                                        writer.close();
                                    }catch (IOException e){
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ((TextView) view.findViewById(R.id.read_tacho_result)).setText("ERROR!");
                        }
                    }) {
                        /* passing the file to be uploaded in the body of the request*/
                        @Override
                        public byte[] getBody() throws AuthFailureError {
                        /*
                        Return 'data' object as an array of Java primitive byte.
                         */
                            int icount = 0;
                            // Unboxes each element into the array in list order. For example, a
                            // list of 3 bytes yields a 3-byte body with the same values.
                            byte[] output = new byte[data.size()];
                            // iterate through data and copy the contents to the array
                            for (Byte byt : data ) {
                                output[icount++] = byt.byteValue();
                            }
                            return output;
                        }

                        /* How to authenticate and identify the request sent */
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> params = new HashMap<>();

                            // The header value is "Basic " plus Base64 of "user:password". NO_WRAP
                            // keeps it on one line. For example, user "u" and password "p" give
                            // "u:p", which becomes "Basic dTpw".
                            String authKey = ApiHelper.getAPI_username() + ":" + ApiHelper.getAPI_password();
                            String auth = "Basic "
                                    + Base64.encodeToString(authKey.getBytes(), Base64.NO_WRAP);

                            params.put("Authorization", auth);
                            // Marks the body as raw bytes, matching the array returned by getBody.
                            params.put("Content-Type", "application/octet-stream");
                            params.put("User-ID", userID);
                            params.put("Data-Size", String.valueOf(dataSize));
                            return params;
                        }
                    };
                    // Instantiate the RequestQueue.
                    // The queue is stopped once its request is done, so that its threads end.
                    RequestQueue requestQueue = Volley.newRequestQueue(context);
                    requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

                    // Queuing starts the upload. Volley delivers the response and error callbacks
                    // back on the main thread.
                    requestQueue.add(stringRequest);

                }
            }
        };
        // The downloader calls its listener from its reading thread, so each call is passed to the
        // main thread, which the views need.
        downloadDriverCardUSB.setCustomObjectListener(new DownloadDriverCardUSB.MyCustomObjectListener() {
            @Override
            public void onStatusChange(DownloadDriverCardUSB.Status status, String message) {
                view.post(() -> onMain.onStatusChange(status, message));
            }

            @Override
            public void onDataLoaded(ArrayList<Byte> data) {
                view.post(() -> onMain.onDataLoaded(data));
            }
        });
        // The download starts only after the forwarding listener is set, so its callbacks reach
        // that listener.
        downloadDriverCardUSB.StartDownloadDriverCard();
    }


    /**
     * Maps a status message to a status name by its leading text and checks the prefixes in order.
     * Any message matching none of them gives "UNKNOWN".
     */
    private String getStatusByMessage(String message) {
        if (message.startsWith("Downloading driver card data...")) {
            return "DOWNLOADING";
        }
        if (message.startsWith("Invalid response...")) {
            return "INVALID_RESPONSE";
        }
        if (message.startsWith("No data response...")) {
            return "NO_DATA";
        }
        if (message.startsWith("Initialising...")) {
            return "INITIALIZATION";
        }
        if (message.startsWith("Permission denied for device")) {
            return "PERMISSION_DENIED";
        }
        return "UNKNOWN";
    }

}
